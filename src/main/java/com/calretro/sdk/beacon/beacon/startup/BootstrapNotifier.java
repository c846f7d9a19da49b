package com.calretro.sdk.beacon.beacon.startup;

import android.content.Context;

import com.calretro.sdk.beacon.MonitorNotifier;

/**
 * Monitor notifier that also provides an application context.<br/>
 *
 * Note that this class extends from MonitorNotifier, so all the methods in that class apply here as well.
 */
public interface BootstrapNotifier extends MonitorNotifier {

    /**
     * Returns a context for the application to use for Android API calls
     * @return android context
     */
    public Context getApplicationContext();
}
