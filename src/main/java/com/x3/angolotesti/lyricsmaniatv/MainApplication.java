package com.x3.angolotesti.lyricsmaniatv;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.f;
import com.x3.angolotesti.lyricsmaniatv.data.AppServices;
import com.x3.angolotesti.lyricsmaniatv.data.DataStore;

public class MainApplication extends Application {

	private static f primaryTracker;
	private static f secondaryTracker;
	
	public static f getPrimaryTracker()
	{ return secondaryTracker;	}
	
	public static f getSecondaryTracker()
	{	return primaryTracker;	}

	public DataStore dataStore;
	public AppServices appServices;

	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();

		dataStore = new DataStore(appContext);
		appServices = new AppServices(this);
				
		initAnalytics();
	}

	private void initAnalytics() {
		
        com.google.android.gms.analytics.b_2 analytics =  com.google.android.gms.analytics.b_2.i(this);
        primaryTracker = analytics.l("UA-XXXXXXX-1");
        secondaryTracker = analytics.l("UA-XXXXXXX-2");

        analytics.n(false);

        // Pass the tracking preference on to analytics whenever it changes.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
            {
                if (key.equals("trackingPreference"))
                {
                    com.google.android.gms.analytics.b_2 googleAnalyticsSingleton = com.google.android.gms.analytics.b_2.i(getApplicationContext());


                    googleAnalyticsSingleton.m(sharedPreferences.getBoolean(key, false));
                }
            }
        });
    }
}
