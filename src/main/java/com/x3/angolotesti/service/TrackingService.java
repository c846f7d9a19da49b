/*
 * A started, unbound service that opens an analytics session on start and stops and closes it when
 * the user removes the app's task, then stops itself.
 */
package com.x3.angolotesti.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.calretro.sdk.analytics.ShinyAnalytics;

public class TrackingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service works only as a started service.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("TrackingService", "Service Destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("TrackingService", "Service Started");
        try{
        	ShinyAnalytics.setup(this);
        	ShinyAnalytics.startSession();
        }catch(Exception e){
        	e.printStackTrace();
        }
        // START_NOT_STICKY keeps the system from recreating the service after its process is
        // killed.
        return START_NOT_STICKY;
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("TrackingService", "END");
        try{
            ShinyAnalytics.stopSession();
            ShinyAnalytics.close();
        }catch(Exception e){
        	e.printStackTrace();
        }
        // Stopping after the session is closed leads on to onDestroy.
        stopSelf();
    }
}
