/*
 * Shows one song's lyrics screen, with the title, artist and lyrics taken from the "title",
 * "artist" and "testo" intent extras. The background comes from the shared bitmap Config.testo_bm.
 * Config.isSquare selects a square or round layout, and the scroll view is exposed through a
 * static field.
 */
package com.x3.angolotesti;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.x3.angolotesti.utils.Config;
import com.x3.angolotesti.views.TypefacedTextView;

public class ChartTestoActivity extends Activity {

    TypefacedTextView textTitle,textArtist,textLyrics;
    public static ScrollView scrollView;
    ProgressDialog progressDialog;
    String title,artist,testo,cover;
    ImageView imageBG;
    RelativeLayout rl_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Config.isSquare?R.layout.activity_testo_square:R.layout.activity_testo_cir);

        textTitle = (TypefacedTextView)findViewById(R.id.tv_title);
        textArtist = (TypefacedTextView)findViewById(R.id.tv_artist);
        textLyrics = (TypefacedTextView)findViewById(R.id.tv_lyrics);
        scrollView = (ScrollView)findViewById(R.id.scroll);
        imageBG = (ImageView)findViewById(R.id.iv_bg);
        rl_title = (RelativeLayout)findViewById(R.id.rl_title);

        try {
            title = getIntent().getStringExtra("title");
            artist = getIntent().getStringExtra("artist");
            testo = getIntent().getStringExtra("testo");
            cover = getIntent().getStringExtra("cover");
            textTitle.setText(title);
            textArtist.setText(artist);

            // The background bitmap is read from shared Config state rather than from the intent;
            // the cover extra is stored but not displayed.
            imageBG.setImageBitmap(Config.testo_bm);
        } catch(Exception e) {
            e.printStackTrace();
        }catch(OutOfMemoryError e){
            e.printStackTrace();
        }
        try {
            textLyrics.setText(testo);
        } catch(Exception e) {
            e.printStackTrace();
        }

        // On API 14 and later the lyrics fade at the scroll view's top and bottom edges over 100
        // pixels.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            scrollView.setVerticalFadingEdgeEnabled(true);
            scrollView.setFadingEdgeLength(100);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The dialog is dismissed and cleared when the screen stops so it does not outlive the
        // visible activity.
        if( progressDialog != null )
            progressDialog.dismiss();

        progressDialog = null;
    }
}
