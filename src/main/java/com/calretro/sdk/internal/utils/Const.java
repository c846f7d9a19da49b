package com.calretro.sdk.internal.utils;

/**
 * Defines the plugin's constants.
 */
public class Const {

	/** HTTP GET method */
	public static final int CALL_TYPE_GET = 0;
	/** HTTP POST method */
	public static final int CALL_TYPE_POST = 1;
	/** Analytics-service default address */
	public static final String DEFAULT_ANALYTICS_SERVER = "app.shinystat.com";
	/** Analytics-service default path */
	public static final String DEFAULT_ANALYTICS_SCRIPT = "cgi-bin/shinystatm.cgi";
	/** Beacon default address */
	public static final String DEFAULT_BEACON_SERVER = "beacon.shinystat.com";
	/** Beacon default path */
	public static final String DEFAULT_BEACON_SCRIPT = "cgi-bin/beacon.cgi";

    public static final String LEGACY_DEFAULT_ANALYTICS_SERVER = "http://" + DEFAULT_ANALYTICS_SERVER;
    public static final String LEGACY_DEFAULT_ANALYTICS_SCRIPT = DEFAULT_ANALYTICS_SCRIPT;

	/** Analytics-service default address for Staging/Debug builds */
	public static final String DEBUG_ANALYTICS_SERVER = "app.debug.shinystat.com";
	/** Analytics-service default path for Staging/Debug builds */
	public static final String DEBUG_ANALYTICS_SCRIPT = "cgi-bin/appc.cgi";
	/** Beacon default address for Staging/Debug builds */
	public static final String DEBUG_BEACON_SERVER = "beacon.debug.shinystat.com";
	/** Beacon default path for Staging/Debug builds */
	public static final String DEBUG_BEACON_SCRIPT = "cgi-bin/beacon.cgi";

    public static final String LEGACY_DEBUG_ANALYTICS_SERVER = "http://" + DEBUG_ANALYTICS_SERVER;
    public static final String LEGACY_DEBUG_ANALYTICS_SCRIPT = DEBUG_ANALYTICS_SCRIPT;

	/** Used when the network operator isn't available */
	public static final String OPERATOR_NOT_AVAILABLE = "N.A.";
	/** Used when the network operator can't be identified */
	public static final String OPERATOR_OTHER = "OTHER";
	/** Service's default group ID */
	public static final String DEFAULT_SERVICE_CODE = "0";

	/**
	 * These are key names for application meta-data entries, the kind found in the Bundle that
	 * Utils.getMetaData returns. A key must match the entry name exactly to be found.
	 */
	public static final String METADATA_KEY_USERNAME = "SHINY_USERNAME";
	public static final String METADATA_KEY_DEBUG = "SHINY_DEBUG";
	public static final String METADATA_KEY_APP = "SHINY_APP";
	public static final String METADATA_KEY_BEACON_SERVER = "SHINY_BEACON_SERVER";
	public static final String METADATA_KEY_ANALYTICS_SERVER = "SHINY_ANALYTICS_SERVER";
	public static final String METADATA_KEY_BEACON_SCRIPT = "SHINY_BEACON_SCRIPT";
	public static final String METADATA_KEY_ANALYTICS_SCRIPT = "SHINY_ANALYTICS_SCRIPT";

	/**
	 * Prevents instantiations
	 */
	private Const() {}

}
