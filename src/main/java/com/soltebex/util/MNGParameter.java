/*
 * Holds string keys as public static final constants, so other code can refer to each key by name
 * instead of repeating the literal; some values equal keys written into the tracking JSON
 * elsewhere, such as "appid", "version" and "placementId".
 */
package com.soltebex.util;

public class MNGParameter {

    public static final String MNGAppId = "appid";
    public static final String MNGPlacements = "placements";
    /**
     * Its value is "id", not "placementId" as in the similarly named MNGPlacementId below.
     */
    public static final String MNGPlacementsId = "id";
    public static final String MNGPlacementId = "placementId";
    public static final String MNGName = "name";
    public static final String MNGVersion = "version";
    public static final String MNGDebug = "debug";
    public static final String MNGRetency = "retency";
    /**
     * Same string as MNGPlacementId and MNGAppNexusPlacementId; the three constants are separate,
     * so changing one leaves the others unchanged.
     */
    public static final String MNGRetencyPlacementId = "placementId";
    public static final String MNGMngperf = "mngperf";
    public static final String MNGMngperfId = "s";
    public static final String MNGprivate = "private";
    public static final String MNGAdservers = "adservers";
    public static final String MNGPageId = "pageId";
    public static final String MNGSiteId = "siteId";
    public static final String MNGFormatId = "formatId";
    public static final String MNGCapping = "capping";
    /**
     * Unlike most keys here it is hyphenated, and it must match exactly as written.
     */
    public static final String MNGCappingShift = "capping-shift";
    public static final String MNGRefreshRate = "refresh-rate";
    public static final String MNGParams = "params";
    public static final String MNGDFP = "dfp";
    public static final String MNGUnitId = "unitId";
    public static final String MNGAppNexus = "appnexus";
    public static final String MNGAppNexusNativeBrowser = "native-browser";
    public static final String MNGAppNexusPlacementId = "placementId";
    public static final String MNGFb = "fb";
    public static final String MNGTimeOut = "timeout";
    public static final String MNGNorviNex = "norviNex";
    public static final String MNGNorviNexSecretKey = "secretKey";
    public static final String MNGNorviNexSdkToken = "sdkToken";
    public static final String MNGSmartAdServer = "smartAdServer";
    public static final String MNGPriority = "priority";
}
