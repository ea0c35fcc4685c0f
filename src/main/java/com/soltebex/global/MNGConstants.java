/*
 * Holds the constants shared across the SDK. They cover sentinel values such as -1 for unset
 * capping, refresh rate and variables, default and maximum ad sizes, timeouts, HTTP status codes
 * and separators, plus three nested groups for log messages, dispatcher web-service addresses and
 * tracking field names. Every field is static final except DEBUG_MODE, which can be reassigned at
 * runtime and is then seen by every reader in the process. The Retency adapter reads
 * VARIABLE_NOT_SET and the default width and height from here, and its "placementId" parameter key
 * matches Tracking.PLACEMENT_ID.
 */
package com.soltebex.global;

/**
 * MNGConstants global constants
 * define global variable status, base urls
 */

public class MNGConstants {
    //-- constant
    public static final String MODE_DEBUG_OFF = "0";
    public static final String BASE_URL = "http://mobile.example-sdk.example";
    /**
     * Also used as a path segment by each WebService URL builder, so changing it changes every
     * dispatcher request path.
     */
    public static final String MNG_SDK_VERSION = "v1.3.1";
    public static final String PACK_NAME = "http://schemas.android.com/apk/lib/com.soltebex";

    /**
     * File names only; the directory they are stored in is chosen by whatever code reads them.
     */
    public static final String TRACKING_REQUEST_TXT = "tracking_request.txt";
    public static final String TRACKING_EVENT_TXT = "tracking_event.txt";

    public static final String APPS_FIRE_BADGE_LIGHT = "adbadgelight.png";
    public static final String APPS_FIRE_BADGE_DARK = "adbadgedark.png";

    //-- CAPPING
    public static final int CAPPING_NOT_SET = -1;
    /**
     * CAPPING_INIT and CAPPING_SHIFT_INIT are the starting values, while the matching -1 constants
     * mean the capping or its shift has not been set.
     */
    public static final int CAPPING_INIT = 1;
    public static final int CAPPING_SHIFT_NOT_SET = -1;
    public static final int CAPPING_SHIFT_INIT = 0;

    //-- refresh rate
    public static final int REFRESH_RATE_NOT_SET = -1;

    //-- variable not set
    public static final int VARIABLE_NOT_SET = -1;

    /**
     * SimpleDateFormat-style pattern giving weekday, day, month name, year, time and zone, kept
     * apart from Tracking.TIME_FORMAT, which has a different layout.
     */
    public static final String DATE_FORMAT_KEY = "EEE, dd MMM yyyy HH:mm:ss z";

    //-- WebView Height and width
    public static final int DEFAULT_HEIGHT = 50;
    /**
     * With DEFAULT_HEIGHT this gives the 320x50 ad space the Retency adapter uses when no frame is
     * supplied.
     */
    public static final int DEFAULT_WIDTH = 320;
    /**
     * The only field here without final; code that flips it affects every later check in the
     * process.
     */
    public static boolean DEBUG_MODE = false;// is in debug mode

    //-- MAX AD SIZE
    public static final int AD_MAX_HEIGHT = 250;
    /**
     * With AD_MAX_HEIGHT this bounds an ad at 300x250, which is larger than the 320x50 default in
     * height but narrower in width.
     */
    public static final int AD_MAX_WIDTH = 300;

    //-- Default time out exemple 1000 = 1 second.
    public static final int DEFAULT_TIME_OUT = 1000;

    // Active Variable

    public static final String MNG_CREATE_BANNER = "createBanner";
    /**
     * Name strings for the three creation actions, matching the createBanner and
     * createInterstitial method names on the adapters.
     */
    public static final String MNG_CREATE_INTERSTITIAL = "createInterstitial";
    public static final String MNG_CREATE_NATIVE = "createNative";


    //-- priority
    public static final int PRIORITY_START = 0;
    /**
     * Both start indices are 0, so priority and collection counting begin at the first element.
     */
    public static final int COLLECTION_START = 0;


    //-- Status code
    public static final int STATUS_INTERNAL_ERROR = 500;

    /**
     * Standard HTTP codes: 200 success, 400 bad request and 500 internal error.
     */
    public static final int STATUS_CODE_OK = 200;
    //-- KEYWORD SEPARATO
    public static final String KEYWORD_SPLIT_CHAR = ";";
    /**
     * Pairs with KEYWORD_SPLIT_CHAR, so "a=1;b=2" splits first on ';' into pairs and then on '='
     * into key and value; the Retency adapter splits keywords on a literal ';' that matches it.
     */
    public static final String KEY_VALUE_SPLIT_CHAR = "=";

    //-- timeout
    public static final String TIME_OUT_ERROR = "TimeoutException";
    /**
     * TIME_OUT_ERROR equals the simple class name of java.util.concurrent.TimeoutException, the
     * exception the adapters report on timeout.
     */
    public static final int TIMEOUT_DELAY = 750;
    public static final int MEMORY_MIN_SIZE = 10;
    //--
    public static final int STATUS_BAD_REQUEST = 400;


    /**
     * Fixed log message texts; some end with a space or colon because a value is appended after
     * them.
     */
    public static class Log{
        /**
         * Names the initialization call the SDK expects before any request.
         */
        public static final String MNG_LOG_NOT_INITIALIZE = "you must call SolteBexFactory.initialize(YOUR_APP_ID)";
        public static final String MNG_LOG_SORT = "Sort ads servers by priority";
        public static final String MNG_LOG_ADAPTER_NOT_FOUND = "Adapter not found ";
        public static final String MNG_LOG_DISPATCHER_FAIL_TO_LOAD = "Dispatcher did fail";
        public static final String MNG_LOG_ADAPTER_EMPTY = " Current Adapter is empty";
        public static final String MNG_LOG_PRIORTY = "Current adapter priority is ";
        public static final String MNG_LOG_DISPATCHER_DID_LOAD = "Dispatcher did load";
        public static final String MNG_LOG_RESET = "Reset parameter";
        public static final String MNG_LOG_REQUEST_CAPPED = "Your request has been capped _ current capping is :";
        public static final String MNG_LOG_OPERATION_CANCLLED = "This operation has been canceld";
        public static final String MNG_LOG_ERROR_DISPATCHER_LISTENER = "Erreur Example SDK Factory Listener did fail";
        public static final String MNG_LOG_NO_CONNECTION = "Check your internet connection ";
        public static final String MNG_LOG_NO_ADS = "No ads";
        public static final String MNG_LOG_WRONG_PLACEMENT = "Wrong placement Id";
        public static final String MNG_LOG_LOCKED_PLACEMENT = "Placement Id is locked";
    }
    public static class WebService{

        /**
         * Shadows the outer BASE_URL inside this class; the URL builders below repeat the same
         * literal instead of reading this field, so editing the field alone leaves them unchanged.
         */
        public static final String BASE_URL = "http://dispatcher.example-sdk.example/";
        public static String initUrl(String appId){
            // Built as base, version and app id: for app id "42" the path ends in the version
            // segment followed by "/42".
            return "http://dispatcher.example-sdk.example/" + MNG_SDK_VERSION + "/" + appId;
        }
        public static String eventUrl(String appId){
            // Same layout with an "event" segment, so app id "42" ends in "/event/42".
            return "http://dispatcher.example-sdk.example/" + MNG_SDK_VERSION +"/event/" + appId;
        }
        public static String adrequestUrl(String appId){
            // Same layout with an "adrequest" segment; no encoding is applied, so an app id
            // containing '/' would add path segments.
            return "http://dispatcher.example-sdk.example/" + MNG_SDK_VERSION + "/adrequest/" + appId;
        }

        //-- Rsync interval
        public static final String AD_REQUEST_RSY_INTERVAL = "Adrequest-Rsync-Interval";
        /**
         * Header names whose values give the resync interval for ad requests and events;
         * EXPIRES_KEY below is the matching expiry header.
         */
        public static final String AD_EVENT_RSY_INTERVAL = "Event-Rsync-Interval";

        //-- Rsync Key
        public static final String EXPIRES_KEY = "Expires";

        //-- adrequest user data
        public static final String AD_REQUEST_DATA_KEY = "adrequest";

        // -- Network request Timeout constnat SEND_REQUEST_TIME_OUT
        public static final int SEND_REQUEST_TIME_OUT = 15000;

        /**
         * Key name under which the advertising id is sent.
         */
        public static final String ADVERTISING_ID = "android-id";
    }

    /**
     * Column and key names for tracking records, grouped by the kind of data they carry.
     */
    public static class Tracking{

        /**
         * -1 marks a send delay that has not been set yet.
         */
        public static final int SEND_DELAY_INIT = -1;
        /**
         * SimpleDateFormat-style timestamp pattern with a literal 'T' between date and time and a
         * numeric zone at the end.
         */
        public static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ";

        ////-- ====================================================================================
        ////--
        ////-- requests variable name in column
        ////--
        ////-- ====================================================================================

        //-- user data
        public static final String GENDER                   = "gender";
        /**
         * User data keys; these, like all values in this class, are plain strings that must match
         * what the receiving side expects.
         */
        public static final String AGE                      = "age";
        public static final String LOCATION                 = "location";
        public static final String LON                      = "lon";
        public static final String LAT                      = "lat";
        public static final String PREFERENCES              = "preferences";
        public static final String KEYWORD                  = "keyword";

        /**
         * One-letter gender codes, with "U" for unknown.
         */
        public static final String GENDER_MALE              = "M";
        public static final String GENDER_FEMALE            = "F";
        public static final String GENDER_UNKONOWN          = "U";

        //-- meta data request
        public static final String PACKAGE                  = "bundleId";
        /**
         * Keys for app and device metadata sent with each request.
         */
        public static final String APP_NAME                 = "appName";
        public static final String VERSION                  = "version";
        public static final String IP                       = "ip_v4";
        public static final String DEVEICE_ID               = "deviceId";
        public static final String LANGUAGE                 = "language";
        public static final String LOCALE                   = "locale";
        public static final String OS                       = "os";
        public static final String OS_VERSION               = "osVersion";
        public static final String USER_AGENT               = "ua";
        public static final String APP_ID                   = "appid";
        /**
         * Same text as the "placementId" key the Retency adapter reads from its parameters.
         */
        public static final String PLACEMENT_ID             = "placementId";
        /**
         * Value for the OS key, not a key itself.
         */
        public static final String ANDROID                  = "Android";

        //-- request
        public static final String START                    = "start";
        /**
         * Keys describing one ad request: its timing, outcome, chosen ad server and the capping
         * and timeout in force.
         */
        public static final String END                      = "end";
        public static final String STATUS                   = "status";
        public static final String DURATION                 = "duration";
        public static final String METHODE                  = "method";
        public static final String CONNEXION                = "connexion";
        public static final String AD_SERVER                = "adserver";
        public static final String PRIORITY                 = "priority";
        public static final String MAX_CAPPING              = "maxCapping";
        public static final String CURRENT_CAPPING          = "currentCapping";
        public static final String TIME_OUT                 = "timeout";
        public static final String STACK                    = "stack";
        public static final String CARRIER_NAME             = "carrier_name";


        //-- event
        public static final String EVENT                        = "event";
        /**
         * One-letter keys for the request count and placement.
         */
        public static final String RRQUEST_NUMBER               = "n";
        public static final String RRQUEST_PLACEMNT             = "p";

        //-- status as int
        public static final String STATUS_NO_AD                 = "2";

        /**
         * Per-request outcomes stored as strings: "1" success, "2" no ad, "3" timeout.
         */
        public static final String STATUS_TIMEOUT               = "3";
        public static final String STATUS_SUCCESS               = "1";


        //-- Mng status
        public static final String EVENT_STATUS_OK                  = "1";
        /**
         * Dispatcher-level outcomes, numbered separately, so "3" means capped here but timeout in
         * STATUS_TIMEOUT.
         */
        public static final String EVENT_STATUS_WRONG_PLACMENT_ID   = "2";
        public static final String EVENT_STATUS_CAPPED              = "3";
        public static final String EVENT_STATUS_LOCKED              = "4";
        public static final String EVENT_STATUS_NO_INTERNET         = "5";

        /**
         * Shares the text "status" with STATUS above, so both write to the same key.
         */
        public static final String EVENT_STATUS                 = "status";

        //========================================================================================-->
        //==-- LOCAL BRODCAST
        //========================================================================================-->
        public static final String MNG_LOCAL_BRODCAST               = "mng_local_msg";
        /**
         * Action and extra names for local broadcasts; sender and receiver must use the same
         * strings.
         */
        public static final String MNG_LOCAL_BRODCAST_MSG           = "mng_local_brodcast_msg";
        public static final String MNG_LOCAL_BRODCAST_EVENT         = "mng_local_msg_event";
        public static final String MNG_LOCAL_BRODCAST_MSG_TIME      = "mng_local_brodcast_msg_time";
        public static final String MNG_LOCAL_BRODCAST_REQUEST       = "mng_local_msg_request";
    }
}
