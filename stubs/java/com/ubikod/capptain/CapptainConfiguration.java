/* Stand-in for the push/engagement SDK's configuration (not served on a reachable registry). */
package com.ubikod.capptain;

public class CapptainConfiguration {
    public void setAppId(String appId) {
    }
}
