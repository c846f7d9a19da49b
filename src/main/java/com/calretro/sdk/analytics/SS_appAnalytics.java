/*
 * Provides an instance-based analytics client that turns user, app, endpoint and debug settings
 * into a ParameterBag, initializes DBHelper for the app name and creates the Agent that receives
 * every later call. Constructors with fewer arguments pass nulls or false down to the six-argument
 * constructor, which fills in defaults; the map constructor does the same from keyed entries. The
 * send, switch and session methods wrap their arguments in a request object and pass it to the
 * Agent, and the query methods read state back from it. The map-based send overloads check for
 * their required keys and only log an error, sending nothing, when any key is absent.
 */
package com.calretro.sdk.analytics;

import android.content.Context;

import com.calretro.sdk.internal.analytics.Agent;
import com.calretro.sdk.internal.analytics.ParameterBag;
import com.calretro.sdk.internal.analytics.request.AdvClickRequest;
import com.calretro.sdk.internal.analytics.request.AdvImpressionRequest;
import com.calretro.sdk.internal.analytics.request.EventRequest;
import com.calretro.sdk.internal.analytics.request.PageViewRequest;
import com.calretro.sdk.internal.analytics.request.SetOfflineRequest;
import com.calretro.sdk.internal.analytics.request.SetOptOutRequest;
import com.calretro.sdk.internal.analytics.request.StartSessionRequest;
import com.calretro.sdk.internal.analytics.request.StopSessionRequest;
import com.calretro.sdk.internal.data.DBHelper;
import com.calretro.sdk.internal.logging.LogManager;
import com.calretro.sdk.internal.logging.Loggers;
import com.calretro.sdk.internal.utils.Utils;

import java.util.LinkedHashMap;

public class SS_appAnalytics {

    /**
     * Log tag for every message from this class; getSimpleName yields "SS_appAnalytics".
     */
    private static final String TAG = SS_appAnalytics.class.getSimpleName();

    /**
     * Assigned once by each full constructor, so all query, send, switch and session calls on a
     * constructed instance reach this Agent.
     */
    private Agent mAgent;

    /**
     * Used when the user argument is null or the map lacks the USER/APP pair; DEFAULT_APP is used
     * in the same cases for the app name.
     */
    private static final String DEFAULT_USERNAME = "defaultUserName";
    private static final String DEFAULT_APP = "defaultAppName";

    //<editor-fold desc="CTOR">
    public SS_appAnalytics(Context context) {
        // Passes debug false, so the production endpoint is used and the logger is not switched to
        // verbose.
        this(context, false);
    }

    public SS_appAnalytics(Context context, Boolean debug) {
        // Null user and app are replaced by the defaults in the full constructor.
        this(context, null, null, debug);
    }

    public SS_appAnalytics(Context context, String user, String app) {
        this(context, user, app, false);
    }

    public SS_appAnalytics(Context context, String user, String app, Boolean debug) {
        // Null custom URL and script keep the built-in endpoint values.
        this(context, user, app, null, null, debug);
    }

    public SS_appAnalytics(Context context, String user, String app, String customUrl, String customScript) {
        this(context, user, app, customUrl, customScript, false);
    }

    public SS_appAnalytics(Context context, String user, String app, String customUrl, String customScript, Boolean debug) {
        // Replaces the caller's context, which may be an Activity, with the application-wide
        // context before it is given to ParameterBag, DBHelper and the Agent.
        context = context.getApplicationContext();

        // The check is null-safe because debug is a boxed Boolean; swapping the logger first makes
        // the initialization messages below verbose too.
        if (debug != null && debug) {
            LogManager.setLogger(Loggers.verboseLogger());
            LogManager.w(TAG, "SS_appAnalytics is in DEBUG mode");
        }

        LogManager.i(TAG, "Start SS_appAnalytics initialization - ShinySDK release " + Utils.getLibVersion(context));

        // default values
        String url = "https://app.shinystat.com";
        String script = "cgi-bin/shinystatm.cgi";

        // parameters check
        if (user == null) {
            user = DEFAULT_USERNAME;
        }

        if (app == null) {
            app = DEFAULT_APP;
        }

        if (customUrl != null) {
            url = customUrl;
        }

        if (customScript != null) {
            script = customScript;
        }

        // Turns a null debug into false so the unboxing in the next if cannot throw a
        // NullPointerException.
        if (debug == null) {
            debug = false;
        }

        // Debug mode overrides both URL and script even when custom values were given, so
        // customUrl "x" with debug true still uses the debug endpoint.
        if (debug) {
            url = "https://app.debug.shinystat.com";
            script = "cgi-bin/appc.cgi";
        }

        ParameterBag paramBag = new ParameterBag(context, user, app, url, script, debug);
        // DBHelper is initialized with the resolved app name before the Agent is created from the
        // same bag.
        DBHelper.init(context, app);
        mAgent = new Agent(context, paramBag);

        LogManager.d(TAG, "Initialized SS_appAnalytics agent with the following parameters:\n" + paramBag.toString());
    }

    /**
     * "APP": appName,
     * "USER": userName,
     * "CUSTOMURL": customURL,
     * "CUSTOMSCRIPT": customScript
     *
     * @param context The Android context
     * @param map     hashmap with USER, APP, CUSTOMURL, CUSTOMSCRIPT values as keys
     */
    public SS_appAnalytics(Context context, LinkedHashMap<String, String> map) {
        // Delegates with debug false.
        this(context, map, false);
    }

    public SS_appAnalytics(Context context, LinkedHashMap<String, String> map, Boolean debug) {
        context = context.getApplicationContext();

        if (debug != null && debug) {
            LogManager.setLogger(Loggers.verboseLogger());
            LogManager.w(TAG, "SS_appAnalytics is in DEBUG mode");
        }

        LogManager.i(TAG, "Start SS_appAnalytics initialization - ShinySDK release " + Utils.getLibVersion(context));

        // default values
        String app = DEFAULT_APP;
        String user = DEFAULT_USERNAME;
        String url = "https://app.shinystat.com";
        String script = "cgi-bin/shinystatm.cgi";

        if (debug == null) {
            debug = false;
        }

        // USER and APP are accepted only as a pair, and CUSTOMURL/CUSTOMSCRIPT only as a pair once
        // USER and APP are present; e.g. a map with USER, APP and CUSTOMURL but no CUSTOMSCRIPT
        // keeps both default endpoint values and logs an error.
        if (map.containsKey("USER") && map.containsKey("APP")) {
            user = map.get("USER");
            app = map.get("APP");
            if (map.containsKey("CUSTOMURL") && map.containsKey("CUSTOMSCRIPT")) {
                url = map.get("CUSTOMURL");
                script = map.get("CUSTOMSCRIPT");
            } else {
                LogManager.e(TAG, "The hashmap is wrong, using default CUSTOMURL, CUSTOMSCRIPT values");
            }
        } else {
            LogManager.e(TAG, "The hashmap is wrong, using default USER, APP values");
        }

        // As in the six-argument constructor, debug replaces any endpoint taken from the map.
        if (debug) {
            url = "https://app.debug.shinystat.com";
            script = "cgi-bin/appc.cgi";
        }

        ParameterBag paramBag = new ParameterBag(context, user, app, url, script, debug);
        DBHelper.init(context, app);
        mAgent = new Agent(context, paramBag);

        LogManager.d(TAG, "Initialized SS_appAnalytics agent with the following parameters:\n" + paramBag.toString());
    }
    //</editor-fold>

    //<editor-fold desc="FIELDS">
    public boolean isOptOut() {
        return mAgent.isOptOut();
    }

    public boolean isSessionOpened() {
        return mAgent.isSessionOpened();
    }
    //</editor-fold>

    //<editor-fold desc="SEND">
    public void sendAdvClick(String clickId, String campaign) {
        // The request takes campaign first and click id second, the reverse of this method's
        // parameters.
        AdvClickRequest request = new AdvClickRequest(campaign, clickId);
        mAgent.sendAdvClick(request);
    }

    /**
     * @param map ADV_CLICK: click id
     *            CAMPAIGN: campaign name
     */
    public void sendAdvClick(LinkedHashMap<String, String> map) {
        // Both keys must be present; with either missing nothing is sent and only an error is
        // logged.
        if (map.containsKey("ADV_CLICK") && map.containsKey("CAMPAIGN")) {
            sendAdvClick(map.get("ADV_CLICK"), map.get("CAMPAIGN"));
        } else {
            LogManager.e(TAG, "MISSING PARAMETER, the adv click could not be generated");
        }
    }

    public void sendAdvImpression(String impressionId, String campaign) {
        // As with clicks, campaign goes first and the impression id second.
        AdvImpressionRequest request = new AdvImpressionRequest(campaign, impressionId);
        mAgent.sendAdvImpression(request);
    }

    /**
     * @param map ADV_IMP: impression id
     *            CAMPAIGN: campaign name
     */
    public void sendAdvImpression(LinkedHashMap<String, String> map) {
        if (map.containsKey("ADV_IMP") && map.containsKey("CAMPAIGN")) {
            sendAdvImpression(map.get("ADV_IMP"), map.get("CAMPAIGN"));
        } else {
            LogManager.e(TAG, "MISSING PARAMETER, the adv impression could not be generated");
        }
    }

    public void sendEvent(String event, String value) {
        EventRequest request = new EventRequest(event, value);
        mAgent.sendEvent(request);
    }

    /**
     * @param map EVENT: event name
     *            VALUE: event value
     */
    public void sendEvent(LinkedHashMap<String, String> map) {
        // Requires both EVENT and VALUE; otherwise the event is dropped with an error log.
        if (map.containsKey("EVENT") && map.containsKey("VALUE")) {
            sendEvent(map.get("EVENT"), map.get("VALUE"));
        } else {
            LogManager.e(TAG, "MISSING PARAMETER, the event could not be generated");
        }

    }

    public void sendView(String view, String catName, String pageName) {
        PageViewRequest request = new PageViewRequest(view, catName, pageName);
        mAgent.sendPageView(request);
    }

    /**
     * @param map VIEW: view name
     *            CAT: category name
     *            PAG: page name
     */
    public void sendView(LinkedHashMap<String, String> map) {
        // All three keys are required before a page view is built.
        if (map.containsKey("VIEW") && map.containsKey("CAT") && map.containsKey("PAG")) {
            sendView(map.get("VIEW"), map.get("CAT"), map.get("PAG"));
        } else {
            LogManager.e(TAG, "MISSING PARAMETER, the view could not be generated");
        }
    }
    //</editor-fold>

    //<editor-fold desc="SWITCH">
    public void setOffline(Boolean offline) {
        // The boxed Boolean is handed to the request unchanged.
        SetOfflineRequest request = new SetOfflineRequest(offline);
        mAgent.setOffline(request);
    }

    public void setOptOut(Boolean optout) {
        SetOptOutRequest request = new SetOptOutRequest(optout);
        mAgent.setOptOut(request);
    }
    //</editor-fold>

    //<editor-fold desc="SESSION">
    public void start() {
        StartSessionRequest request = new StartSessionRequest();
        mAgent.startSession(request);
    }

    public void stop() {
        StopSessionRequest request = new StopSessionRequest();
        mAgent.stopSession(request);
    }
    //</editor-fold>
}
