/*
 * Shows the artist details layout, reads a serialized Artist from the "Movie" extra, and reports
 * an "Artist" screen view on each start.
 */
package com.x3.angolotesti.lyricsmaniatv.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.x3.angolotesti.R;
import com.x3.angolotesti.entity.Artist;
import com.x3.angolotesti.lyricsmaniatv.MainApplication;

public class ArtistDeatilsActivity extends Activity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.artist_details);

        Artist artist = (Artist)getIntent().getSerializableExtra("Movie");
    }
	
	@Override
	public boolean onSearchRequested() {
		// The search key opens SearchActivity; returning true marks it as handled.
		startActivity(new Intent(this, SearchActivity.class));
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The same screen name is sent to both trackers.
		MainApplication.getSecondaryTracker().setScreenName("Artist");

		MainApplication.getSecondaryTracker().send(new HitBuilders.ScreenViewBuilder().build());
		MainApplication.getPrimaryTracker().setScreenName("Artist");
		MainApplication.getPrimaryTracker().send(new HitBuilders.ScreenViewBuilder().build());
	}

}
