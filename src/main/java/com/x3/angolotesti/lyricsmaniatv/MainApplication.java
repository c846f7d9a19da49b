/*
 * Sets up analytics once per process start. onCreate keeps the application context and builds two
 * trackers from one GoogleAnalytics instance, and other code reads them through the static
 * getters. A listener on the default shared preferences copies the "trackingPreference" flag into
 * the analytics opt-out setting whenever that flag changes.
 */
package com.x3.angolotesti.lyricsmaniatv;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MainApplication extends Application {

	private static Tracker primaryTracker;
	private static Tracker secondaryTracker;
	
	/**
	 * Both getters return null until onCreate has run initAnalytics.
	 */
	public static Tracker getPrimaryTracker()
	{ return primaryTracker;	}
	
	public static Tracker getSecondaryTracker()
	{	return secondaryTracker;	}

	private static Context appContext;

	// the preferences hold their listeners weakly: this one lives as long as the application
	private SharedPreferences.OnSharedPreferenceChangeListener trackingListener;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
				
		initAnalytics();
	}

	private void initAnalytics() {
		
        GoogleAnalytics analytics =  GoogleAnalytics.getInstance(this);
        primaryTracker = analytics.newTracker("UA-XXXXXXX-1");
        secondaryTracker = analytics.newTracker("UA-XXXXXXX-2");

        // With dry run off, hits are sent rather than dropped.
        analytics.setDryRun(false);

        // Pass the tracking preference on to analytics whenever it changes.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(trackingListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
            {
                // The listener fires only on changes made after it is registered. A missing key
                // reads as false, which means not opted out.
                if (key.equals("trackingPreference"))
                {
                    GoogleAnalytics.getInstance(getApplicationContext()).setAppOptOut(sharedPreferences.getBoolean(key, false));
                }
            }
        });
    }
}
