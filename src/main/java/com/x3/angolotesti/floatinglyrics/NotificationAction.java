/*
 * On each broadcast, builds and connects a new Wearable client and puts a /lyrics data item. The
 * item carries the current song's text, timing, cover, player position and play state, and the
 * client disconnects when the put reports back. Every value comes from this package's static
 * Config and from PlayerService2's shared player, so these must be filled before the action fires.
 */
package com.x3.angolotesti.floatinglyrics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.x3.angolotesti.service.PlayerService2;

/**
 * The "leggi testo" action of the player's notification on the watch: sends the watch the current song's
 * lyrics, with pendingintent "yes" so that the watch opens them.
 */
public class NotificationAction extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(Wearable.API)
                    .build();
            mGoogleApiClient.connect();

            PutDataMapRequest dataMap = PutDataMapRequest.create("/lyrics");
            // The timestamp makes each item differ from the last one, so repeating the action
            // sends the lyrics again.
            dataMap.getDataMap().putLong("x3.com.wearproject.data.sync.timestamp", System.currentTimeMillis());
            dataMap.getDataMap().putString("x3.com.wearproject.lyrics.text", Config.inapp_song.testo);
            dataMap.getDataMap().putString("title", Config.current_title);
            dataMap.getDataMap().putString("artist", Config.current_artist);
            dataMap.getDataMap().putString("pendingintent", "yes");
            dataMap.getDataMap().putIntegerArrayList("data_time", Config.inapp_song.tempi);
            dataMap.getDataMap().putLong("duration", Config.inapp_duration);
            dataMap.getDataMap().putBoolean("synched", Config.inapp_song.sync);
            // Read from the shared player at this moment. A null player throws here, and the catch
            // below skips the whole send.
            dataMap.getDataMap().putLong("current_time", PlayerService2.mp.getCurrentPosition());
            dataMap.getDataMap().putByteArray("bitmap", Config.byteArray);
            // The cover travels twice: as raw bytes under "bitmap" and as an asset under
            // "profileImage".
            dataMap.getDataMap().putAsset("profileImage", Config.inapp_asset);
            dataMap.getDataMap().putBoolean("playing", Config.isPlaying);
            dataMap.getDataMap().putBoolean("internalplayer", Config.internal_player);
            PutDataRequest request = dataMap.asPutDataRequest();
            // the client is let go once the item is handed over
            Wearable.DataApi.putDataItem(mGoogleApiClient, request).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                @Override
                public void onResult(DataApi.DataItemResult result) {
                    mGoogleApiClient.disconnect();
                }
            });
        } catch (Exception e) {
            // Any failure is only printed: nothing is sent and the receiver returns normally.
            e.printStackTrace();
        }
    }
}
