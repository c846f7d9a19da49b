/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics is not served): the entry point the app
 * uses to make its trackers. Hits are kept by each Tracker and logged; while the app is opted out
 * nothing is kept or logged. Nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private volatile boolean appOptOut;
    private volatile boolean dryRun;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    boolean isAppOptOut() {
        return appOptOut;
    }

    boolean isDryRun() {
        return dryRun;
    }
}
