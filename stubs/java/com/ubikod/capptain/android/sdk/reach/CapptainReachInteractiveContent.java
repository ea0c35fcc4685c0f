/* Stand-in for the push SDK's pushed content (type only; the stand-in never receives pushes). */
package com.ubikod.capptain.android.sdk.reach;

public class CapptainReachInteractiveContent {
}
