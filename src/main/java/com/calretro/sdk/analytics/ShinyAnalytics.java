/*
 * Provides a process-wide analytics entry point through a lazily created singleton. setup builds
 * the instance from a ParameterBag read from the context, initializes DBHelper, creates the Agent
 * and checks stored offline calls. Every other public method goes through assertInitialized, so
 * before setup, after close, or after a failed setup, sends are dropped with an error log and
 * boolean queries return false. setup refuses to run while ShinyMultiAnalytics is initialized. The
 * beacon overloads that take a Context create a temporary instance when none exists and close it
 * once the request is passed on.
 */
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

public class ShinyAnalytics {

    private static final String TAG = ShinyAnalytics.class.getSimpleName();

    /**
     * volatile is required by the double-checked locking in setup so other threads see a fully
     * constructed instance once the reference is non-null.
     */
    private static volatile ShinyAnalytics sInstance = null;

    //<editor-fold desc="FIELDS">
    private Agent mAgent;
    //</editor-fold>

    //<editor-fold desc="INITIALIZATION">

    private ShinyAnalytics(Context context) throws ParameterException {
        // Configuration comes from the context alone; a ParameterException here is caught in setup
        // and leaves sInstance null.
        ParameterBag paramBag = new ParameterBag(context);
        DBHelper.init(context, paramBag.getApp());

        // The verbose logger is installed only after ParameterBag and DBHelper run, so anything
        // they log uses the logger already in place.
        if (paramBag.isDebug()) {
            LogManager.setLogger(Loggers.verboseLogger());
            LogManager.w(TAG, "ShinyAnalytics is in DEBUG mode");
        }

        mAgent = new Agent(context, paramBag);

        // Runs only after the Agent exists, so the stored-call check happens on a fully
        // initialized instance.
        FlushOfflineCallsState.getInstance().checkStoredCalls();

        LogManager.i(TAG, "Initialized ShinyAnalytics agent with the following parameters:\n" + paramBag.toString());
    }

    /**
     * Call to instantiate library and be ready to use.
     * Call it on Activities onResume or objects constructor.
     *
     * @param context The Android context
     */
    public static void setup(Context context) {
        // The single and multi-instance entry points are mutually exclusive; here the call is
        // refused and only logged.
        if (ShinyMultiAnalytics.isInitialized()) {
            LogManager.e(TAG, "Cannot setup ShinyAnalytics because ShinyMultiAnalytics was already setup");
            return;
        }
        // Double-checked locking: the outer check skips the lock once set up, the inner one stops
        // two racing threads from both building an instance.
        if (sInstance == null) {
            synchronized (ShinyAnalytics.class) {
                if (sInstance == null) {
                    try {
                        LogManager.i(TAG, "Start ShinyAnalytics setup - ShinySDK release " + Utils.getLibVersion(context));
                        // sInstance is assigned only when the constructor finishes; on any
                        // exception it stays null, so a later setup call can retry.
                        sInstance = new ShinyAnalytics(context.getApplicationContext());
                        LogManager.i(TAG, "ShinyAnalytics setup done");
                    } catch (ParameterException e) {
                        LogManager.e(TAG, "Initialization failed: " + e.getMessage());
                    } catch (Exception e) {
                        LogManager.e(e, TAG, "Unknown error: " + e.getMessage());
                    }
                }
            }
        } else {
            LogManager.d(TAG, "ShinyAnalytics was already setup");
        }
    }

    /**
     * Only drops the reference; nothing is called on the Agent, and the next setup builds a new
     * instance.
     */
    public static void close() {
        sInstance = null;
    }

    public static boolean isInitialized() {
        return sInstance != null;
    }

    /**
     * Logs and returns false instead of throwing, turning each guarded call into a no-op when
     * there is no instance.
     */
    private static boolean assertInitialized() {
        if (isInitialized()) {
            return true;
        }
        LogManager.e(TAG, "ShinyAnalytics is not initialized, use setup(..) method");
        return false;
    }
    //</editor-fold>

    //<editor-fold desc="FIELDS">
    public static boolean isOptOut() {
        // Short-circuit evaluation returns false without touching sInstance when it is null.
        return assertInitialized() && sInstance.mAgent.isOptOut();
    }

    public static boolean isOffline() {
        return assertInitialized() && sInstance.mAgent.isOffline();
    }

    public static boolean isSessionOpened() {
        return assertInitialized() && sInstance.mAgent.isSessionOpened();
    }
    //</editor-fold>

    //<editor-fold desc="SEND">
    public static void sendAdvClick(String clickId, String campaign) {
        if (assertInitialized()) {
            // The request takes campaign before click id.
            AdvClickRequest request = new AdvClickRequest(campaign, clickId);
            sInstance.mAgent.sendAdvClick(request);
        }
    }

    public static void sendAdvImpression(String impressionId, String campaign) {
        if (assertInitialized()) {
            AdvImpressionRequest request = new AdvImpressionRequest(campaign, impressionId);
            sInstance.mAgent.sendAdvImpression(request);
        }
    }

    /**
     * Manual send events
     *
     * @param category eg "UI action"
     * @param action   eg "button press"
     */
    public static void sendEvent(String category, String action) {
        if (assertInitialized()) {
            EventRequest request = new EventRequest(category, action);
            sInstance.mAgent.sendEvent(request);
        }
    }

    public static void sendPage(String page, String category, String key) {
        if (assertInitialized()) {
            // The arguments are reordered: key goes first and page last, the reverse of this
            // method's parameter order.
            PageViewRequest request = new PageViewRequest(key, category, page);
            sInstance.mAgent.sendPageView(request);
        }
    }
    //</editor-fold>

    //<editor-fold desc="SWITCH">
    public static void setOffline(boolean offline) {
        if (assertInitialized()) {
            SetOfflineRequest request = new SetOfflineRequest(offline);
            sInstance.mAgent.setOffline(request);
        }
    }

    public static void setOptOut(boolean optout) {
        if (assertInitialized()) {
            SetOptOutRequest request = new SetOptOutRequest(optout);
            sInstance.mAgent.setOptOut(request);
        }
    }
    //</editor-fold>

    //<editor-fold desc="SESSION">
    public static void startSession() {
        if (assertInitialized()) {
            StartSessionRequest request = new StartSessionRequest();
            sInstance.mAgent.startSession(request);
        }
    }

    public static void stopSession() {
        if (assertInitialized()) {
            StopSessionRequest request = new StopSessionRequest();
            sInstance.mAgent.stopSession(request);
        }
    }
    //</editor-fold>

    //<editor-fold desc="BEACONS">
    public static void enterBeaconRegion(Context context, ShinyBeaconRegion region) {
        // With no instance this runs setup, sends and closes; if setup is refused or fails, the
        // region event is dropped with an error and close only resets the already null reference.
        if (isInitialized()) {
            enterBeaconRegion(region);
        } else {
            setup(context);
            enterBeaconRegion(region);
            close();
        }
    }

    public static void enterBeaconRegion(ShinyBeaconRegion region) {
        if (assertInitialized()) {
            BeaconEnterRegionRequest request = new BeaconEnterRegionRequest(region);
            sInstance.mAgent.enterBeaconRegion(request);
        }
    }

    /**
     * Same temporary setup-send-close pattern as enterBeaconRegion.
     */
    public static void exitBeaconRegion(Context context, ShinyBeaconRegion region) {
        if (isInitialized()) {
            exitBeaconRegion(region);
        } else {
            setup(context);
            exitBeaconRegion(region);
            close();
        }
    }

    public static void exitBeaconRegion(ShinyBeaconRegion region) {
        if (assertInitialized()) {
            BeaconExitRegionRequest request = new BeaconExitRegionRequest(region);
            sInstance.mAgent.exitBeaconRegion(request);
        }
    }

    /**
     * Same temporary pattern; an instance already set up is left open.
     */
    public static void sendBeacons(Context context, ArrayList<ShinyBeacon> beacons) {
        if (isInitialized()) {
            sendBeacons(beacons);
        } else {
            setup(context);
            sendBeacons(beacons);
            close();
        }
    }

    public static void sendBeacons(ArrayList<ShinyBeacon> beacons) {
        if (assertInitialized()) {
            BeaconRangedRequest request = new BeaconRangedRequest(beacons);
            sInstance.mAgent.sendBeaconRanged(request);
        }
    }
    //</editor-fold>
}
