/*
 * Turns incoming push messages into a single system notification. onHandleIntent accepts only
 * regular GCM messages that carry a non-empty extras bundle. It sets up the analytics tracker
 * through initializeGa and then passes the bundle to sendNotification. That method picks the tap
 * target from the "action" extra, logs a "mostrate" event for most actions, fills the text from
 * "title" and "mex", optionally adds a downloaded large icon, and posts the notification. The wake
 * lock is released in the finally block whatever happens, and the static mTracker must be set
 * before sendNotification reads it.
 */
package com.x3.angolotesti.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.x3.angolotesti.R;
import com.x3.angolotesti.activity.ProfileActivity;
import com.x3.angolotesti.entity.Album;
import com.x3.angolotesti.entity.Artist;
import com.x3.angolotesti.entity.Song;
import com.x3.angolotesti.floatinglyrics.Config;
import com.x3.angolotesti.lyricsmaniatv.MainActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.AlbumActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.ArtistDeatilsActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.TestoActivity;
import com.x3.utilities.Utility;

import java.io.InputStream;
import java.net.URL;

public class GCMIntentService extends IntentService {
	/**
	 * Every notification is posted under this one id, so a new push replaces the one still showing
	 * instead of adding another.
	 */
	public static final int NOTIFICATION_ID = 1;
    /**
     * Preference key watched by the listener in initializeGa; a true value opts the app out of
     * tracking.
     */
    private static final String TRACKING_PREF_KEY = "trackingPreference";
    private static final boolean GA_IS_DRY_RUN = false;
    private static final String GA_PROPERTY_ID = "UA-XXXXXXX-X";
    /**
     * Static and shared between the two methods; initializeGa replaces it with a new tracker on
     * every handled message.
     */
    private static Tracker mTracker;

    public GCMIntentService() {
        super("GcmIntentService");
    }

    /**
     * IntentService runs this on its worker thread, one intent at a time, so the network download
     * in sendNotification does not block the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
    		// If there are no extras, the isEmpty call below throws, the catch swallows it, and
    		// the finally block still releases the wake lock.
    		Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // The getMessageType() intent parameter must be the intent you received
            // in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);

            if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
                /*
                 * Only regular GCM messages are handled; any other
                 * message type is ignored.
                 * */
                if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                	// Must run before sendNotification; if mTracker were null, each send call
                	// would throw inside its own try, and the notification would still be posted.
                	initializeGa();
                    sendNotification(extras);
                }
            }
        } catch (Exception e) {
        } finally {
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    // Put the message into a notification and post it.
    private void sendNotification(Bundle bundle) {
    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	Log.e("push message", ">>"+bundle);
    	// Keeps the bundle's string form in a shared static field on Config, overwritten by each
    	// push.
    	Config.pushMSG = ""+bundle;
        try{
	    	PendingIntent contentIntent;
	    	
	    	// The branches are tested in order against the "action" extra. A missing "action"
	    	// makes getString return null, so equals throws and the outer catch ends the method
	    	// with no notification. An unrecognised value falls through to the last else.
	    	if(bundle.getString("action").equals("0")){
	    		//apri homeactivity
	    		contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);	    		
	    	}else if(bundle.getString("action").equals("1")){
	    		//apri testoactivity
	    		Intent activityIntent = new Intent(this, TestoActivity.class);
				Song song = new Song();
				// Only the id is filled in; the "push" extra marks for the target screen that it
				// was opened from a notification.
				song.idSong = bundle.getString("id");
				activityIntent.putExtra("push", true);
				activityIntent.putExtra("song", song);
				// Every branch uses request code 0 with FLAG_UPDATE_CURRENT, so a later push
				// targeting the same activity updates the extras of the earlier pending intent
				// rather than creating a second one.
				contentIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				try{
					mTracker.send(new HitBuilders.EventBuilder()
							.setCategory("notifiche push")
							.setAction("mostrate")
							.setLabel(song.idSong)
							.build());
				}catch(Exception e){
					 
				}
	    	}else if(bundle.getString("action").equals("2")){
	    		//apri artista
	    		Intent activityIntent = new Intent(this, ArtistDeatilsActivity.class);
				Artist artista= new Artist();
				artista.idArtista = bundle.getString("id");
				activityIntent.putExtra("push", true);
				// The artist goes under the key "Movie", unlike the "song" and "album" keys used
				// in the other branches.
				activityIntent.putExtra("Movie", artista);
				contentIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				try{
					mTracker.send(new HitBuilders.EventBuilder()
							.setCategory("notifiche push")
							.setAction("mostrate")
							.setLabel(artista.idArtista)
							.build());
				}catch(Exception e){
					
				}
	    	}else if(bundle.getString("action").equals("3")){
	    		//apri album
	    		Intent activityIntent = new Intent(this, AlbumActivity.class);
				Album album= new Album();
				album.idAlbum = bundle.getString("id");
				activityIntent.putExtra("push", true);
				activityIntent.putExtra("album", album);
				contentIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				try{
					mTracker.send(new HitBuilders.EventBuilder()
							.setCategory("notifiche push")
							.setAction("mostrate")
							.setLabel(album.idAlbum)
							.build());
				}catch(Exception e){
					
				}
	    	}else if(bundle.getString("action").equals("4")){
	    		//apri packgename
	    		contentIntent = PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.x3.angolotesti")), PendingIntent.FLAG_UPDATE_CURRENT);
	    		try{
					mTracker.send(new HitBuilders.EventBuilder()
							.setCategory("notifiche push")
							.setAction("mostrate")
							.setLabel("store")
							.build());
				}catch(Exception e){
					
				}
	    	}else if(bundle.getString("action").equals("5")){
	    		//apri community
	    		Intent activityIntent = new Intent(this, MainActivity.class);
				// This branch sends no tracking event.
				activityIntent.putExtra("community_push", true);
				contentIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	}else if(bundle.getString("action").equals("prima") || bundle.getString("action").equals("settimanale")){
	    		//apri profilo community
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, ProfileActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
				try{
					mTracker.send(new HitBuilders.EventBuilder()
							.setCategory("notifiche push")
							.setAction("mostrate")
							.setLabel("Community")
							.build());
				}catch(Exception e){
					
				}
	    	}else{
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
	    	}

	        // BigTextStyle shows the full "mex" when the notification is expanded, and
	        // setAutoCancel removes it once it is tapped.
	        NotificationCompat.Builder mBuilder =
	        new NotificationCompat.Builder(this)
	    	.setSmallIcon(R.drawable.ic_notification)
	    	.setContentTitle(bundle.getString("title"))
	    	.setStyle(new NotificationCompat.BigTextStyle()
	    	.bigText(bundle.getString("mex")))
	    	.setContentText(bundle.getString("mex"))
	    	.setDefaults(Notification.DEFAULT_ALL)
	    	.setAutoCancel(true);

    	// Any failure here, such as a missing "immagine" (a null URL spec throws), a network error
    	// or an undecodable image, is caught. The notification is then posted without a large
    	// icon, and try-with-resources closes the stream either way.
    	try(InputStream immagine = (InputStream)new URL(bundle.getString("immagine")).getContent()){
    		Bitmap image = BitmapFactory.decodeStream(immagine);
    		mBuilder.setLargeIcon(Utility.getRoundedCornerBitmap(image));
    	}catch(Throwable e){}
    	
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    	
        }catch (Exception e) {
		}
    }
    
    /**
     * Each call creates a new tracker and registers another preference listener, because nothing
     * here removes earlier listeners.
     */
    private void initializeGa() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        mTracker = analytics.newTracker(GA_PROPERTY_ID);
        analytics.setDryRun(GA_IS_DRY_RUN);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPrefs.registerOnSharedPreferenceChangeListener(
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        // Only the tracking key matters; a stored true turns on the app-wide
                        // opt-out, and false turns it back off.
                        if (key.equals(TRACKING_PREF_KEY)) {
                            boolean stopTracking = sharedPreferences.getBoolean(key, false);
                            GoogleAnalytics.getInstance(getApplicationContext())
                                           .setAppOptOut(stopTracking);
                        }
                    }
                });
    }
}
