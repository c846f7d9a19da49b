/*
 * Shows the watch's copy of the phone's player state from utils.Config and sends play or pause
 * requests back as Wearable data items. The live instance is kept in a static field so that
 * ListenerService can ask it to redraw. Redraws also come from a Config.playerAction broadcast
 * while the page is resumed, and on creation and resume. Visibility is reported to MyApplication
 * so that other code can tell whether this page is showing.
 */
package com.x3.angolotesti.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.x3.angolotesti.MyApplication;
import com.x3.angolotesti.R;
import com.x3.angolotesti.utils.Config;
import com.x3.angolotesti.views.TypefacedTextView;

/**
 * Player page of MusicActivity: what the phone plays, and a control that pauses or resumes it.
 */
public class PlayerFragment extends Fragment {

    /**
     * Set when the view is built and cleared only by its own onDestroyView, so an older instance
     * never clears a newer one.
     */
    private static PlayerFragment current;

    private View view;
    private TypefacedTextView title, artist;
    private ImageView cover, control;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Redraws the player page from Config; ListenerService calls it from its own thread.
     */
    public static void playerAction() {
        // Read once into a local so that a concurrent clear cannot null it between the check and
        // the use. The redraw is posted to the UI thread because views may only be touched there.
        final PlayerFragment fragment = current;
        if (fragment != null) {
            Activity activity = fragment.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.aggiorna();
                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_player, container, false);
        title = (TypefacedTextView) view.findViewById(R.id.player_title);
        artist = (TypefacedTextView) view.findViewById(R.id.player_artist);
        cover = (ImageView) view.findViewById(R.id.player_cover);
        control = (ImageView) view.findViewById(R.id.player_control);

        control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The client is built on the first tap and then reused. Calling connect on an
                // already connected client does nothing.
                if (mGoogleApiClient == null)
                    mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                            .addApi(Wearable.API).build();
                mGoogleApiClient.connect();

                // The request follows the current state: while playing it sends /pauseplayer with
                // playing false, otherwise /playplayer with playing true. The time makes every tap
                // a new change.
                PutDataMapRequest dataMapRequest = PutDataMapRequest.create(Config.isPlaying ? "/pauseplayer" : "/playplayer");
                dataMapRequest.getDataMap().putBoolean("playing", !Config.isPlaying);
                dataMapRequest.getDataMap().putBoolean("internalplayer", Config.internal_player);
                dataMapRequest.getDataMap().putLong("time", System.currentTimeMillis());
                PutDataRequest request = dataMapRequest.asPutDataRequest();

                Wearable.DataApi.putDataItem(mGoogleApiClient, request);
            }
        });

        current = this;
        aggiorna();
        return view;
    }

    private void aggiorna() {
        // A posted redraw may run after onDestroyView has dropped the view, and then it does
        // nothing.
        if (view == null) {
            return;
        }
        title.setText(Config.title);
        artist.setText(Config.artist);
        if (Config.bitmap != null) {
            cover.setImageBitmap(Config.bitmap);
        } else {
            cover.setImageResource(R.drawable.logo_icon);
        }
        control.setImageResource(Config.isPlaying ? R.drawable.widget_pause : R.drawable.widget_play);
    }

    private BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            aggiorna();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.playeractivityResumed();
        getActivity().registerReceiver(playerReceiver, new IntentFilter(Config.playerAction));
        aggiorna();
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApplication.playeractivityPaused();
        // Guarded because unregistering a receiver that is not registered throws.
        try {
            getActivity().unregisterReceiver(playerReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (current == this) {
            current = null;
        }
        view = null;
        // The client is dropped with the view, so a later tap builds a new one.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
    }
}
