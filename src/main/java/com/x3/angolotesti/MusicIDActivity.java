/*
 * Puts a /musicid data item on the Wearable data layer as soon as the screen opens, then waits for
 * a broadcast carrying the lyrics text. The receiver is registered only between onResume and
 * onPause, so lyrics arriving while the screen is hidden are not shown. The API client lives from
 * onCreate to onDestroy.
 */
package com.x3.angolotesti;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.x3.angolotesti.views.TypefacedTextView;

/**
 * Music ID: asks the phone to recognise the song playing nearby and shows its lyrics when they come back.
 */
public class MusicIDActivity extends Activity {

    private TextView stato;
    private TypefacedTextView testo;
    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_id);

        stato = (TextView) findViewById(R.id.musicid_stato);
        testo = (TypefacedTextView) findViewById(R.id.musicid_testo);
        stato.setText(R.string.musicid_ascolto);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API).build();
        mGoogleApiClient.connect();

        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/musicid");
        // The current time makes each request's data differ from the previous one at the same
        // path, so every opening counts as a new change.
        dataMapRequest.getDataMap().putLong("time", System.currentTimeMillis());
        PutDataRequest request = dataMapRequest.asPutDataRequest();

        Wearable.DataApi.putDataItem(mGoogleApiClient, request);
    }

    private BroadcastReceiver testoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Once text arrives, the listening status stays hidden, and the text view shows the
            // "testo" extra as it comes.
            stato.setVisibility(View.GONE);
            testo.setText(intent.getStringExtra("testo"));
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(testoReceiver, new IntentFilter("com.x3.angolotesti.testoACTION"));
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(testoReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the connection opened in onCreate.
        mGoogleApiClient.disconnect();
    }
}
