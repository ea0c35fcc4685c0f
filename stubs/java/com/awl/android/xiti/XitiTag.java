/* Stand-in for the page-tag analytics SDK (not served on a reachable registry): tags nothing. */
package com.awl.android.xiti;

import android.content.Context;

public class XitiTag {
    public static void init(Context context, int subdomainResId, int siteIdResId) {
    }

    public static void tagPage(String page) {
    }

    public static void terminate() {
    }
}
