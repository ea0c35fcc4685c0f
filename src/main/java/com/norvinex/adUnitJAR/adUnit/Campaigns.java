package com.norvinex.adUnitJAR.adUnit;

/** All-time capping of a campaign. */
public class Campaigns {
    int alltime = -1;

    public int getAlltime() {
        return alltime;
    }
}
