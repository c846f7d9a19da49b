package com.calretro.sdk.analytics;

import android.content.Context;

import com.calretro.sdk.internal.analytics.Agent;
import com.calretro.sdk.internal.analytics.ParameterBag;
import com.calretro.sdk.internal.analytics.request.AdvClickRequest;
import com.calretro.sdk.internal.analytics.request.AdvImpressionRequest;
import com.calretro.sdk.internal.analytics.request.BeaconEnterRegionRequest;
import com.calretro.sdk.internal.analytics.request.BeaconExitRegionRequest;
import com.calretro.sdk.internal.analytics.request.BeaconRangedRequest;
import com.calretro.sdk.internal.analytics.request.EventRequest;
import com.calretro.sdk.internal.analytics.request.PageViewRequest;
import com.calretro.sdk.internal.analytics.request.SetOfflineRequest;
import com.calretro.sdk.internal.analytics.request.SetOptOutRequest;
import com.calretro.sdk.internal.analytics.request.StartSessionRequest;
import com.calretro.sdk.internal.analytics.request.StopSessionRequest;
import com.calretro.sdk.internal.analytics.task.FlushOfflineCallsState;
import com.calretro.sdk.internal.data.DBHelper;
import com.calretro.sdk.internal.exception.ParameterException;
import com.calretro.sdk.internal.logging.LogManager;
import com.calretro.sdk.internal.logging.Loggers;
import com.calretro.sdk.internal.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Static entry point over one main Agent plus optional secondary Agents keyed by id. Every command
 * is dropped with an error log while the instance is not set up. It cannot coexist with
 * ShinyAnalytics.
 */
public class ShinyMultiAnalytics {
    private static final String TAG = ShinyMultiAnalytics.class.getSimpleName();

    // agent
    private Agent mAgent;
    /**
     * Stays null when setup got a null list. Otherwise it holds one Agent per distinct, non-null
     * id, and is possibly empty.
     */
    private HashMap<String, Agent> mAgents;

    /**
     * Volatile so the unlocked null check in setup sees a fully built instance from another
     * thread. close() resets it to null.
     */
    private static volatile ShinyMultiAnalytics sInstance = null;

    /**
     * Rewrites the caller's beaconsIds list in place: duplicates and null are removed and the
     * order is lost.
     */
    private ShinyMultiAnalytics(Context context, ArrayList<String> beaconsIds) throws ParameterException {
        // -------------- HANDLE STATIC PARAMETERS ------------
        ParameterBag bag = new ParameterBag(context);

        // init database
        DBHelper.init(context, bag.getApp());

        // The verbose logger is installed before any Agent is built, so the agents' own setup logs
        // go through it too.
        if (bag.isDebug()) {
            LogManager.setLogger(Loggers.verboseLogger());
            LogManager.w(TAG, "ShinyMultiAnalytics is in DEBUG mode");
        }

        // initialize main agent
        mAgent = new Agent(context, bag);
        LogManager.i(TAG, "Initialized ShinyMultiAnalytics main agent with the following parameters:\n"
                + bag.toString());

        // if multi agent is enabled, initialize an agent for each id
        if (beaconsIds != null) {
            // remove duplicates and null
            Set<String> beacons = new HashSet<String>();
            // A HashSet keeps one copy of each id and at most one null. For example ["a", null,
            // "a", "b"] becomes "a", "b" and a single null, in no set order.
            beacons.addAll(beaconsIds);
            beaconsIds.clear();
            beaconsIds.addAll(beacons);
            // Removes the single null that survived the set, so no Agent is ever keyed by null.
            beaconsIds.removeAll(Collections.singleton(null));

            // Created even for an empty list, so an empty list and a null list differ only in
            // whether this map exists.
            mAgents = new HashMap<String, Agent>();

            StringBuilder sb = new StringBuilder();
            for (String s : beaconsIds) {
                ParameterBag agentBag = new ParameterBag(context, s);
                mAgents.put(s, new Agent(context, agentBag));
                sb.append("\n" + s);
            }

            // Called only when a list was passed, including an empty one, and only after every
            // secondary Agent is registered. With a null list it is not called here.
            FlushOfflineCallsState.getInstance().checkStoredCalls();
            LogManager.i(TAG, "Initialized the following ShinyMultiAnalytics secondary agents:" + sb.toString());
        }
    }

    /**
     * Setup ShinyMultiAnalytics with no agent id (only the main Agent) or with a list of agents id
     * (create a main agent and a secondary Agent for each id)
     *
     * @param context
     * @param beaconsIds
     */
    public static void setup(Context context, ArrayList<String> beaconsIds) {

        // The two entry points exclude each other. If ShinyAnalytics is already set up, this setup
        // only logs and leaves sInstance null.
        if (ShinyAnalytics.isInitialized()) {
            LogManager.e(TAG, "Cannot setup ShinyMultiAnalytics because ShinyAnalytics was already setup");
        } else if (sInstance == null) {
            synchronized (ShinyMultiAnalytics.class) {
                // Second check under the lock: another thread may have finished setup while this
                // one waited.
                if (sInstance == null) {
                    try {
                        String version = Utils.getLibVersion(context);
                        LogManager.i(TAG, "Start ShinyMultiAnalytics setup - ShinySDK release " + version);
                        // The application context is kept so the instance does not hold the
                        // caller's activity or service.
                        sInstance = new ShinyMultiAnalytics(context.getApplicationContext(), beaconsIds);
                        LogManager.i(TAG, "ShinyMultiAnalytics setup done");
                    } catch (ParameterException e) {
                        LogManager.e(TAG, "Initialization failed: " + e.getMessage());
                    } catch (Exception e) {
                        LogManager.e(e, TAG, "Unknown error: " + e.getMessage());
                    }
                }
            }
        } else {
            LogManager.d(TAG, "ShinyMultiAnalytics was already setup");
        }
    }

    /**
     * When not set up, this runs a one-shot setup with an empty id list, sends, then closes. If
     * that setup is refused or fails, the inner call just logs.
     */
    public static void enterBeaconRegion(Context context, ShinyBeaconRegion region) {
        if (isInitialized()) {
            enterBeaconRegion(region);
        } else {
            // An empty list rather than null, so an empty secondary map is made and stored offline
            // calls are checked.
            setup(context, new ArrayList<String>());
            enterBeaconRegion(region);
            // Closes only the instance created just above. An instance that was already set up
            // goes through the branch above and is left open.
            close();
        }
    }

    public static void enterBeaconRegion(ShinyBeaconRegion region) {
        if (assertInitialized()) {
            sInstance.mAgent.enterBeaconRegion(new BeaconEnterRegionRequest(region));
        }
    }

    /**
     * Same one-shot setup, send and close pattern as enterBeaconRegion(Context, ...).
     */
    public static void exitBeaconRegion(Context context, ShinyBeaconRegion region) {
        if (isInitialized()) {
            exitBeaconRegion(region);
        } else {
            setup(context, new ArrayList<String>());
            exitBeaconRegion(region);
            close();
        }
    }

    public static void exitBeaconRegion(ShinyBeaconRegion region) {
        if (assertInitialized()) {
            sInstance.mAgent.exitBeaconRegion(new BeaconExitRegionRequest(region));
        }
    }

    /**
     * Send beacon data to shiny
     *
     * @param context
     * @param beacons
     */
    public static void sendBeacons(Context context, ArrayList<ShinyBeacon> beacons) {
        // Same one-shot setup, send and close pattern as enterBeaconRegion(Context, ...).
        if (isInitialized()) {
            sendBeacons(beacons);
        } else {
            setup(context, new ArrayList<String>());
            sendBeacons(beacons);
            close();
        }
    }

    /**
     * Send beacon data to shiny
     *
     * @param beacons
     */
    public static void sendBeacons(ArrayList<ShinyBeacon> beacons) {
        if (assertInitialized()) {
            sInstance.mAgent.sendBeaconRanged(new BeaconRangedRequest(beacons));
        }
    }

    /**
     * Starts a session for the main agent
     */
    public static void startSession() {
        // check if shiny is initialized or discard the command and print an error log
        if (assertInitialized()) {
            // send session started
            sInstance.mAgent.startSession(new StartSessionRequest());
        }
    }

    /**
     * Starts a session for the registered agent {@code agentId}
     *
     * @param agentId the desired agent id
     */
    public static void startSession(String agentId) {
        // An unknown or null id yields null after an error log, so the command is silently
        // dropped.
        Agent agent = getAgent(agentId);
        if (agent != null) {
            agent.startSession(new StartSessionRequest());
        }
    }

    /**
     * Stops a session for the main agent
     */
    public static void stopSession() {
        // check if shiny is initialized or discard the command and print an error log
        if (assertInitialized()) {
            // send session stopped
            sInstance.mAgent.stopSession(new StopSessionRequest());
        }
    }

    /**
     * Stops a session for the registered agent {@code agentId}
     *
     * @param agentId the desired agent id
     */
    public static void stopSession(String agentId) {
        Agent agent = getAgent(agentId);
        if (agent != null) {
            agent.stopSession(new StopSessionRequest());
        }
    }

    /**
     * Sets the option opt out of tracking
     *
     * @param bool if true, the user opts out of tracking
     */
    public static void setOptOut(boolean bool) {
        if (assertInitialized()) {
            sInstance.mAgent.setOptOut(new SetOptOutRequest(bool));
        }
    }

    /**
     * Sets the option opt out of tracking of the desired agent {@code agentId}
     *
     * @param bool    if true, the user opts out of tracking
     * @param agentId the desired agent id
     */
    public static void setOptOut(boolean bool, String agentId) {
        Agent agent = getAgent(agentId);
        if (agent != null) {
            agent.setOptOut(new SetOptOutRequest(bool));
        }
    }

    /**
     * Sets the option offline mode
     *
     * @param bool if true, offline mode is turned on
     */
    public static void setOffline(boolean bool) {
        if (assertInitialized()) {
            sInstance.mAgent.setOffline(new SetOfflineRequest(bool));
        }
    }

    /**
     * Sets the option offline mode of the desired agent {@code agentId}
     *
     * @param bool    if true, offline mode is turned on
     * @param agentId the desired agent id
     */
    public static void setOffline(boolean bool, String agentId) {
        Agent agent = getAgent(agentId);
        if (agent != null) {
            agent.setOffline(new SetOfflineRequest(bool));
        }
    }

    /**
     * Send an event with name {@code category}, action {@code action} to Shiny Analytics service
     *
     * @param category event name
     * @param action   event action
     */
    public static void sendEvent(String category, String action) {
        if (assertInitialized()) {
            sInstance.mAgent.sendEvent(new EventRequest(category, action));
        }
    }

    /**
     * Send an event to shiny analytics with name {@code category} and action {@code action}
     * to the desired agent {@code agentId}
     *
     * @param category event name
     * @param action   event action
     * @param agentId  the desired agent id
     */
    public static void sendEvent(String category, String action, String agentId) {
        Agent agent = getAgent(agentId);
        if (agent != null) {
            agent.sendEvent(new EventRequest(category, action));
        }
    }

    /**
     * Send an adv impression to shiny analytics service with impression id {@code
     * impressionIdentifier}
     *
     * @param adsystem             ad system name
     * @param impressionIdentifier impression id
     */
    public static void sendAdvImpression(String adsystem, String impressionIdentifier) {
        if (assertInitialized()) {
            sInstance.mAgent.sendAdvImpression(new AdvImpressionRequest(impressionIdentifier,
                    adsystem));
        }
    }

    /**
     * Send an adv impression to shiny analytics service with impression id {@code
     * identifier} to the desired agent {@code agentId}
     *
     * @param adsystem     ad system name
     * @param identifier   impression id
     * @param agentId the desired agent id
     */
    public static void sendAdvImpression(String adsystem, String identifier,
                                         String agentId) {
        Agent agent = getAgent(agentId);
        if (agent != null) {
            agent.sendAdvImpression(new AdvImpressionRequest(identifier, adsystem));
        }
    }

    /**
     * Send an adv click to shiny analytics service with impression id {@code identifier}
     *
     * @param adsystem   ad system name
     * @param identifier impression id
     */
    public static void sendAdvClick(String adsystem, String identifier) {
        if (assertInitialized()) {
            sInstance.mAgent.sendAdvClick(new AdvClickRequest(identifier, adsystem));
        }
    }

    /**
     * Send an adv click to shiny analytics service with impression id {@code identifier} with the
     * agent id {@code agentId}
     *
     * @param adsystem   ad system name
     * @param identifier impression id
     * @param agentId the desired agent id
     */
    public static void sendAdvClick(String adsystem, String identifier,
                                    String agentId) {
        Agent agent = getAgent(agentId);
        if (agent != null) {
            agent.sendAdvClick(new AdvClickRequest(identifier, adsystem));
        }
    }

    /**
     * Send a page view to shiny analytics service with page name {@code pageName}, page url {@code
     * pageUrl}
     *
     * @param pageName page name
     * @param pageUrl  page url
     */
    public static void sendPage(String pageName, String pageUrl, String previousPageUrl) {
        if (assertInitialized()) {
            sInstance.mAgent.sendPageView(new PageViewRequest(previousPageUrl, pageUrl,
                    pageName));
        }
    }

    /**
     * Send a page view to shiny analytics service with page name {@code pageName}, page url {@code
     * pageUrl} to the desired agent {@code agentId}
     *
     * @param pageName page name
     * @param pageUrl  page url
     * @param agentId the desired agent id
     */
    public static void sendPage(String pageName, String pageUrl, String previousPageUrl,
                                String agentId) {
        Agent agent = getAgent(agentId);
        if (agent != null) {
            agent.sendPageView(new PageViewRequest(previousPageUrl, pageUrl, pageName));

        }
    }

    /**
     * Checks if this agent session is opened.
     *
     * @return true if the session is opened.
     */
    public static boolean isSessionOpened() {
        // False also when not set up. An error is logged then, which tells that case apart from a
        // closed session.
        return assertInitialized() && sInstance.mAgent.isSessionOpened();

    }

    /**
     * Checks if the session with id {@code agentId} is opened
     *
     * @param agentId the desired agent id
     * @return true if the session is opened.
     */
    public static boolean isSessionOpened(String agentId) {
        Agent agent = getAgent(agentId);
        return agent != null && agent.isSessionOpened();
    }

    /**
     * Checks if opt out has been set
     *
     * @return true if the user has opted out
     */
    public static boolean isOptOut() {
        // False also when not set up, so "not opted out" cannot be told from "not initialized" by
        // the return value alone.
        return assertInitialized() && sInstance.mAgent.isOptOut();
    }

    /**
     * @param agentId the desired agent id
     * @return true if the user has opted out
     */
    public static boolean isOptOut(String agentId) {
        Agent agent = getAgent(agentId);
        return agent != null && agent.isOptOut();

    }

    /**
     * check if offline mode is on
     *
     * @return true if the offline is set
     */
    public static boolean isOffline() {
        return assertInitialized() && sInstance.mAgent.isOffline();
    }

    /**
     * check if offline mode is on
     *
     * @param agentId the desired agent id
     * @return true if the offline is set
     */
    public static boolean isOffline(String agentId) {
        Agent agent = getAgent(agentId);
        return agent != null && agent.isOffline();
    }

    /**
     * Get the agent related to the id {@code agentId}
     *
     * @param agentId the desired agent id
     * @return the desired agent or <em>null</em> if the agent is not registered with the
     * setup(Context,ArrayList) method.
     */
    private static Agent getAgent(String agentId) {
        // Null covers three cases: not set up, setup with a null list, or an id not passed to
        // setup. Each case is logged.
        Agent agent = null;
        if (assertInitialized()) {
            // no secondary agents exist when setup was called with a null list
            agent = sInstance.mAgents != null ? sInstance.mAgents.get(agentId) : null;
            // A null agentId always lands here, since null ids were removed when the map was
            // filled.
            if (agent == null) {
                LogManager.e(TAG, "Command discarded: unable to find agent for " + agentId);
            }
        }
        return agent;
    }

    /**
     * Check if ShinyMultiAnalytics is already initialised.
     *
     * @return true if ShinyMultiAnalytics is initialized or false if not.
     */
    public static boolean isInitialized() {
        return sInstance != null;
    }

    /**
     * Releases the instance: a later setup(..) starts anew.
     */
    public static void close() {
        // Only drops the reference. The agents are not stopped and their sessions are not closed
        // here.
        sInstance = null;
    }

    /**
     * Asserts if ShinyMultiAnalytics is initialised, logging an error if not
     *
     * @return true if ShinyMultiAnalytics is initialized or false if not.
     */
    private static boolean assertInitialized() {
        boolean ok = isInitialized();
        if (!ok) {
            LogManager.e(TAG, "ShinyMultiAnalytics is not initialized, use setup(..) method");
        }
        return ok;
    }
}
