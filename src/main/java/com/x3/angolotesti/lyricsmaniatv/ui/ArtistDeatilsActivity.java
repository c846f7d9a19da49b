package com.x3.angolotesti.lyricsmaniatv.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.analytics.c_2;
import com.x3.angolotesti.R;
import com.x3.angolotesti.lyricsmaniatv.MainApplication;
import com.x3.angolotesti.lyricsmaniatv.model.Artist;

public class ArtistDeatilsActivity extends Activity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.artist_details);

        Artist artist = (Artist)getIntent().getSerializableExtra("Movie");
    }
	
	@Override
	public boolean onSearchRequested() {
		startActivity(new Intent(this, SearchActivity.class));
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		MainApplication.getSecondaryTracker().R("Artist");

		MainApplication.getSecondaryTracker().P(new c_2().a());
		MainApplication.getPrimaryTracker().R("Artist");
		MainApplication.getPrimaryTracker().P(new c_2().a());
	}

}
