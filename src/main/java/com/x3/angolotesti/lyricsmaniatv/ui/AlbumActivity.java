package com.x3.angolotesti.lyricsmaniatv.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import c.b.a.a_2;
import c.d.a.t;
import c.d.a.x;

import com.google.android.gms.analytics.c_2;
import com.x3.angolotesti.R;
import com.x3.angolotesti.lyricsmaniatv.MainApplication;
import com.x3.angolotesti.lyricsmaniatv.SongAdapter;
import com.x3.angolotesti.lyricsmaniatv.model.Album;
import com.x3.angolotesti.lyricsmaniatv.model.Song;
import com.x3.angolotesti.lyricsmaniatv.parser.AlbumParser;
import com.x3.angolotesti.lyricsmaniatv.util.ArtworkTransform;
import com.x3.angolotesti.lyricsmaniatv.util.CoverTransform;
import com.x3.angolotesti.lyricsmaniatv.util.ErrorDialogs;

import java.io.InputStream;

/**
 * Shows the songs, cover and year of an album.
 */

public class AlbumActivity extends Activity {

    private ListView songList;

    private Album album;

    ProgressDialog progressDialog;

    SongAdapter songAdapter;

    private ImageView coverView;

    private ImageView backgroundView;

    private TextView yearView;

    private void loadAlbum() {
        a_2.a(this, new Handler() {
            public void handleMessage(Message m) {

                try {
                    if (AlbumActivity.this == null)
                        return;

                    AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);
                    builder.g(true);

                    switch (m.arg1) {
                        case 0:
                            new LoadAlbumTask().execute();
                            break;
                        case 1:
                            builder.p(R.string.avviso);
                            builder.h(R.string.connessione_non_disponibile);
                            builder.d(true);
                            builder.m(R.string.ricarica, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    loadAlbum();
                                }
                            });
                            builder.j(R.string.annulla, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.a().show();
                            break;
                        case 2:
                            builder.p(R.string.avviso);
                            builder.i("ops");
                            builder.d(true);
                            builder.m(R.string.ricarica, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    loadAlbum();
                                }
                            });
                            builder.j(R.string.annulla, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.a().show();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);

        setContentView(R.layout.activity_album);

        album = (Album) this.getIntent().getSerializableExtra("album");

        songList = (ListView) findViewById(android.R.id.list);

        TextView title = (TextView) findViewById(R.id.album_page_title);
        TextView artist = (TextView) findViewById(R.id.album_page_artist);
        yearView = (TextView) findViewById(R.id.album_page_anno);

        title.setText(album.title);
        artist.setText(album.artist);

        coverView = (ImageView) findViewById(R.id.album_cover);
        backgroundView = (ImageView) findViewById(R.id.album_sfondo);

        loadAlbum();

    }

    @Override
    public boolean onSearchRequested() {
        startActivity(new Intent(this, SearchActivity.class));
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        MainApplication.getSecondaryTracker().R("Album");

        MainApplication.getSecondaryTracker().P(new c_2().a());
        MainApplication.getPrimaryTracker().R("Album");
        MainApplication.getPrimaryTracker().P(new c_2().a());


    }

    @Override
    public void onStop() {
        super.onStop();

        if (progressDialog != null)
            progressDialog.dismiss();

        progressDialog = null;

        c.e.a.a.c_2.a(this);
    }

    private class LoadAlbumTask extends AsyncTask<Void, Void, Album> {

        @Override
        protected Album doInBackground(Void... voids) {

            try {

                InputStream stream = a_2.d(album.url);

                AlbumParser.parse(stream, album);

                return album;

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPreExecute() {

            if (AlbumActivity.this == null)
                return;

            if (progressDialog != null)
                progressDialog.dismiss();

            progressDialog = ProgressDialog.show(AlbumActivity.this, null,
                    getText(R.string.caricamento));
            progressDialog.setCanceledOnTouchOutside(true);

        }

        @Override
        protected void onPostExecute(final Album result) {
            try {
                if (AlbumActivity.this == null)
                    return;

                if (result == null) {
                    ErrorDialogs.show(AlbumActivity.this);
                    return;
                }

                if (result.songs == null) {
                    ErrorDialogs.show(AlbumActivity.this);
                    return;
                }

                if (progressDialog != null)
                    progressDialog.dismiss();

                if (songAdapter == null)
                    songAdapter = new SongAdapter(AlbumActivity.this,
                            R.layout.song_rank_cell, result.songs, false);

                songList.setAdapter(songAdapter);

                songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        Intent intent = new Intent(AlbumActivity.this,
                                TestoActivity.class);
                        intent.putExtra("song", (Song) result.songs.get(position));
                        intent.putExtra("indexQueue", position);
                        intent.putExtra("queue", result.songs);
                        startActivity(intent);
                    }
                });

                if (result.cover != null) {


                    CoverTransform background = new CoverTransform();
                    background.context = AlbumActivity.this;
                    background.radius = 10;

                    x backgroundRequest = t.q(AlbumActivity.this).l(result.cover);
                    backgroundRequest.i(background);
                    backgroundRequest.e(backgroundView);

                    x coverRequest = t.q(AlbumActivity.this).l(result.cover);
                    coverRequest.i(new ArtworkTransform());
                    coverRequest.e(coverView);
                } else {

                    Uri uri =
                            Uri.parse("android.resource://com.x3.angolotesti.lyricsmaniatv/drawable/home_background");
                    CoverTransform background = new CoverTransform();
                    background.context = AlbumActivity.this;
                    background.radius = 10;

                    x backgroundRequest = t.q(AlbumActivity.this).k(uri);
                    backgroundRequest.i(background);
                    backgroundRequest.e(backgroundView);

                    Uri cUri =
                            Uri.parse("android.resource://com.x3.angolotesti.lyricsmaniatv/drawable/album_art");
                    x coverRequest = t.q(AlbumActivity.this).k(cUri);
                    coverRequest.i(new ArtworkTransform());
                    coverRequest.e(coverView);
                }

                yearView.setText(result.year);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }


    }
}
