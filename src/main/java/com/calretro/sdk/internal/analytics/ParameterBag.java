/*
 * Gathers the configuration the Agent builds its endpoints from: user name, app name, analytics
 * and beacon hosts and scripts, protocol, service code and debug flag. The two manifest
 * constructors fill these through init from the application's metadata, and one of them appends a
 * suffix to the app name. The explicit constructor takes the values directly, uses the LEGACY
 * protocol and leaves the beacon server and script null. Each constructor also derives a
 * calculated app name that marks Android and, on tablets, the tablet form factor. No setters
 * exist, so values are fixed once constructed.
 */
package com.calretro.sdk.internal.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.calretro.sdk.internal.client.Protocol;
import com.calretro.sdk.internal.exception.ParameterException;
import com.calretro.sdk.internal.utils.Utils;

public class ParameterBag {

    private String mApp;
    private String mCalculatedApp;
    private String mUsername;
    private String mAnalyticsServer;
    private String mAnalyticsScript;
    private String mBeaconServer;
    private String mBeaconScript;
    private String mAppSuffix;
    private String mServiceCode;
    private Protocol mProtocol;
    private boolean mDebug;

    /**
     * This constructor uses metadata defined in manifest for initialization
     */
    public ParameterBag(Context context) throws ParameterException {
        // The suffix must be stored before init runs, because init reads it when it builds the app
        // name.
        this.mAppSuffix = null;

        init(context);
    }

    /**
     * This constructor uses metadata defined in manifest for initialization. There is also suffix
     * for app to append to resulting app name
     */
    public ParameterBag(Context context, String appSuffix) throws ParameterException {
        this.mAppSuffix = appSuffix;

        init(context);
    }

    /**
     * This constructor allow to pass explicit parameters
     */
    public ParameterBag(Context context,
                        String username,
                        String app,
                        String analyticsServer,
                        String analyticsScript,
                        boolean isDebug) {

        this.mUsername = username;
        this.mApp = app;
        this.mAnalyticsServer = analyticsServer;
        this.mAnalyticsScript = analyticsScript;
        this.mBeaconServer = null;
        this.mBeaconScript = null;
        this.mDebug = isDebug;
        this.mServiceCode = "0";
        this.mProtocol = Protocol.LEGACY;
        // For example, app "shop" becomes "shop-tablet" style "shop-android-tab" on a tablet and
        // "shop-android" otherwise.
        this.mCalculatedApp = this.mApp + (Utils.isTablet(context) ? "-android" + "-tab" : "-android");
    }

    public String getAnalyticsScript() {
        return this.mAnalyticsScript;
    }

    public String getAnalyticsServer() {
        return this.mAnalyticsServer;
    }

    public String getApp() {
        return this.mApp;
    }

    public String getBeaconScript() {
        return this.mBeaconScript;
    }

    public String getBeaconServer() {
        return this.mBeaconServer;
    }

    public String getCalculatedApp() {
        return this.mCalculatedApp;
    }

    public Protocol getProtocol() {
        return this.mProtocol;
    }

    public String getServiceCode() {
        return this.mServiceCode;
    }

    public String getUsername() {
        return this.mUsername;
    }

    public boolean isDebug() {
        return this.mDebug;
    }

    private void init(Context context) throws ParameterException {
        Bundle metaData = null;
        try {
            // A NameNotFoundException from the metadata lookup is rethrown as a
            // ParameterException, so callers handle a single exception type.
            metaData = Utils.getMetaData(context);
        } catch (PackageManager.NameNotFoundException e) {
            throw new ParameterException("Unable to read metadata (" + e.getMessage());
        }

        if (metaData == null) {
            throw new ParameterException("Metadata are not defined");
        }

        // Manifest-based configuration always uses HTTPS and service code "0", whatever the
        // metadata contains.
        this.mServiceCode = "0";
        this.mProtocol = Protocol.HTTPS;
        // A missing user name or app name aborts construction with a ParameterException, so no bag
        // exists without both.
        this.mUsername = metaData.getString("SHINY_USERNAME");
        if (this.mUsername == null) {
            throw new ParameterException("Username not specified");
        }

        this.mApp = metaData.getString("SHINY_APP");
        if (this.mApp == null) {
            throw new ParameterException("App name not specified");
        }

        if (this.mAppSuffix != null) {
            // The suffix is added before the calculated name is derived: app "shop" with suffix
            // "kids" becomes "shop_x_kids", and its calculated name becomes "shop_x_kids-android"
            // on a phone.
            this.mApp += "_x_" + this.mAppSuffix;
        }

        this.mCalculatedApp = this.mApp + (Utils.isTablet(context) ? "-android" + "-tab" : "-android");

        // Defaults to false when the key is absent.
        this.mDebug = metaData.getBoolean("SHINY_DEBUG", false);

        // In debug mode fixed debug hosts and scripts are used, and any server or script keys in
        // the metadata are ignored.
        if (this.mDebug) {
            this.mAnalyticsServer = "app.debug.analytics.example";
            this.mAnalyticsScript = "cgi-bin/appc.cgi";
            this.mBeaconServer = "beacon.debug.analytics.example";
            this.mBeaconScript = "cgi-bin/beacon.cgi";
        } else {
            // Outside debug mode each host and script can be overridden by its own metadata key,
            // and each missing key falls back to its own default.
            this.mAnalyticsServer = metaData.getString("SHINY_ANALYTICS_SERVER", "app.analytics.example");
            this.mAnalyticsScript = metaData.getString("SHINY_ANALYTICS_SCRIPT", "cgi-bin/analyticsm.cgi");
            this.mBeaconServer = metaData.getString("SHINY_BEACON_SERVER", "beacon.analytics.example");
            this.mBeaconScript = metaData.getString("SHINY_BEACON_SCRIPT", "cgi-bin/beacon.cgi");
        }
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("Username: " + this.mUsername);
        stringBuilder.append("\nSpecified app name: " + this.mApp);
        stringBuilder.append("\nCalculated app name: " + this.mCalculatedApp);
        stringBuilder.append("\nAnalytics server: " + this.mAnalyticsServer);
        stringBuilder.append("\nAnalytics script: " + this.mAnalyticsScript);
        // Beacon lines are left out when null, which is the case for bags built with the
        // explicit-parameter constructor.
        if (this.mBeaconServer != null) {
            stringBuilder.append("\nBeacon server: " + this.mBeaconServer);
        }
        if (this.mBeaconScript != null) {
            stringBuilder.append("\nBeacon script: " + this.mBeaconScript);
        }
        stringBuilder.append("\nService code: " + this.mServiceCode);
        stringBuilder.append("\nDebug: " + ((this.mDebug) ? "TRUE" : "FALSE"));
        stringBuilder.append("\nProtocol: " + this.mProtocol);

        return stringBuilder.toString();
    }
}
