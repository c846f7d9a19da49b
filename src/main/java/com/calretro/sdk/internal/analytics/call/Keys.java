package com.calretro.sdk.internal.analytics.call;

/**
 * Wire names of the query and body parameters. Changing a value changes what the endpoint
 * receives.
 */
public class Keys {

    /**
     * Holds only constants and is never instantiated.
     */
    private Keys() {
    }

    /* Default keys for shiny requests */
    public static final String LIB_VERSION = "LV";
    public static final String CODE = "CODE";
    public static final String USER = "USER";
    public static final String APP = "APP";
    public static final String TIME = "TIME";
    public static final String RANDOM = "RND";
    /**
     * Used by the debug common parameters and by calls that always send the GUID.
     */
    public static final String GUID = "GUID";
    public static final String DEBUG = "DEBUG";
    /* End keys for shiny requests */

    /** Keys for start session request */
    public static final String SESSION = "SESSION";
    public static final String VERSION = "VER";
    public static final String OPERATING_SYSTEM = "OS";
    public static final String DEVICE = "DEV";
    public static final String MODEL = "MOD";
    public static final String FIRMWARE = "FIR";
    public static final String CARRIER = "CARRIER";
    public static final String FIRST_DAY = "FD";
    public static final String FIRST_WEEK = "FW";
    public static final String FIRST_MONTH = "FM";
    public static final String CRASH = "CRASH";
    public static final String CRASH_TIMESTAMP = "CRASHTS";
    /** End keys for start session request */

    /** Keys for stop session request */
    public static final String END = "END";
    public static final String SESSION_TIME = "ST";
    /**
     * Shared by the page view and stop session calls, each measuring time since the last page
     * view.
     */
    public static final String PAGE_TIME = "DT";
    public static final String PREV_PAGE = "OP";
    public static final String PREV_VIEW = "OV";
    public static final String PREV_CATEGORY = "OC";
    /** End keys for stop session request */

    /** Keys for page view request */
    public static final String PAGE = "PAG";
    public static final String VIEW = "VIEW";
    public static final String CATEGORY = "CAT";
    /** End keys for page view request */

    /** Keys for advertising requests */
    public static final String ADV_IMPRESSION = "ADV_IMP";
    public static final String ADV_CLICK = "ADV_CLICK";
    public static final String CAMPAIGN = "CAMPAIGN";
    /** End keys for advertising requests */

    /** Keys for beacon request*/
    public static final String BEACONS_LIST = "BEACONS";
    public static final String BEACON_ID1 = "ID1";
    public static final String BEACON_ID2 = "ID2";
    public static final String BEACON_ID3 = "ID3";
    /** End keys for beacon request*/

    /** Keys for event request*/
    public static final String EVENT = "EVENT";
    public static final String EVENT_VALUE = "VALUE";
    /** End keys for event request*/

    public static final String NEW = "NEW";
    public static final String OPT_OUT = "OPT-OUT";
    /**
     * Put only when a call is stored offline.
     */
    public static final String OFFLINE = "OFFLINE";
}
