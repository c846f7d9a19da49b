/*
 * Shows one album: onCreate reads a serialized Album from the "album" extra, binds the views and
 * calls loadAlbum, which runs a connection check before anything is fetched. The check's Handler
 * starts a LoadAlbumTask on success or offers a retry dialog otherwise. The task downloads and
 * parses the album details off the UI thread, then fills the song list, cover, blurred-style
 * background and year on the UI thread. The progressDialog field is shared between the task and
 * onStop, so either side may dismiss it.
 */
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

import com.dornenex.library.LyricsConnection;
import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.x3.angolotesti.R;
import com.x3.angolotesti.entity.Album;
import com.x3.angolotesti.entity.Song;
import com.x3.angolotesti.lyricsmaniatv.MainApplication;
import com.x3.angolotesti.lyricsmaniatv.SongRankAdapter;
import com.x3.angolotesti.lyricsmaniatv.parser.AlbumParser;
import com.x3.angolotesti.lyricsmaniatv.util.ArtworkTransform;
import com.x3.angolotesti.lyricsmaniatv.util.CoverTransform;
import com.x3.angolotesti.lyricsmaniatv.util.ErrorDialogs;
import com.x3.utilities.Utility;

import java.io.InputStream;

/**
 * Shows the songs, cover and year of an album.
 */

public class AlbumActivity extends Activity {

    private ListView songList;

    private Album album;

    ProgressDialog progressDialog;

    SongRankAdapter songAdapter;

    private ImageView coverView;

    private ImageView backgroundView;

    private TextView yearView;

    private void loadAlbum() {
        // The outcome arrives in m.arg1: 0 starts the download, 1 and 2 show a retry dialog, and
        // any other value does nothing.
        LyricsConnection.checkConnection(this, new Handler() {
            public void handleMessage(Message m) {

                try {
                    if (AlbumActivity.this == null)
                        return;

                    // The builder is made up front for the two dialog branches; case 0 ignores it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);
                    builder.setInverseBackgroundForced(true);

                    switch (m.arg1) {
                        case 0:
                            // A fresh task is created on every successful check because an
                            // AsyncTask instance can only be executed once.
                            new LoadAlbumTask().execute();
                            break;
                        case 1:
                            builder.setTitle(R.string.avviso);
                            builder.setMessage(R.string.connessione_non_disponibile);
                            builder.setCancelable(true);
                            builder.setPositiveButton(R.string.ricarica, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    // Retrying repeats the whole connection check, so each failure
                                    // shows one new dialog after the old one is dismissed.
                                    loadAlbum();
                                }
                            });
                            builder.setNegativeButton(R.string.annulla, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                            break;
                        case 2:
                            // Same retry and cancel choices as case 1, with a literal message
                            // instead of a string resource.
                            builder.setTitle(R.string.avviso);
                            builder.setMessage("ops");
                            builder.setCancelable(true);
                            builder.setPositiveButton(R.string.ricarica, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    loadAlbum();
                                }
                            });
                            builder.setNegativeButton(R.string.annulla, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                            break;
                    }
                } catch (Exception e) {
                    // Exceptions from building or showing the dialog are printed and swallowed, so
                    // the handler never crashes the activity.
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

        // The caller must supply this extra; if it is missing, album is null and the setText calls
        // below throw.
        album = (Album) this.getIntent().getSerializableExtra("album");

        songList = (ListView) findViewById(android.R.id.list);

        TextView title = (TextView) findViewById(R.id.album_page_title);
        TextView artist = (TextView) findViewById(R.id.album_page_artist);
        yearView = (TextView) findViewById(R.id.album_page_anno);

        title.setText(album.titolo);
        artist.setText(album.nomeArtista);

        coverView = (ImageView) findViewById(R.id.album_cover);
        backgroundView = (ImageView) findViewById(R.id.album_sfondo);

        // Loading starts only after every view field is bound, because onPostExecute writes to
        // songList, coverView, backgroundView and yearView.
        loadAlbum();

    }

    /**
     * The search key opens SearchActivity; returning true marks the request as handled.
     */
    @Override
    public boolean onSearchRequested() {
        startActivity(new Intent(this, SearchActivity.class));
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start reports an "Album" screen view to both trackers.
        MainApplication.getSecondaryTracker().setScreenName("Album");

        MainApplication.getSecondaryTracker().send(new HitBuilders.ScreenViewBuilder().build());
        MainApplication.getPrimaryTracker().setScreenName("Album");
        MainApplication.getPrimaryTracker().send(new HitBuilders.ScreenViewBuilder().build());


    }

    @Override
    public void onStop() {
        super.onStop();

        // The dialog is dismissed when the activity leaves the screen and then cleared, so
        // onPostExecute's null check skips a second dismiss.
        if (progressDialog != null)
            progressDialog.dismiss();

        progressDialog = null;

        Utility.ShinyStatOnStop(this);
    }

    /**
     * Produces the filled album, or null on any failure.
     */
    private class LoadAlbumTask extends AsyncTask<Void, Void, Album> {

        @Override
        protected Album doInBackground(Void... voids) {

            try {

                // Network access happens here on the background thread, keyed by the album id from
                // the intent.
                InputStream stream = LyricsConnection.getInputStreamAlbum(album.idAlbum);

                // The parser fills the existing album object in place, so the returned value is
                // the same instance as the field.
                AlbumParser.parse(stream, album);

                return album;

            } catch (Exception e) {
                // Every failure collapses to a null result, which onPostExecute turns into an
                // error dialog.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPreExecute() {

            if (AlbumActivity.this == null)
                return;

            // A dialog left from an earlier attempt is closed first, so retries never stack
            // progress dialogs.
            if (progressDialog != null)
                progressDialog.dismiss();

            progressDialog = ProgressDialog.show(AlbumActivity.this, null,
                    getText(R.string.caricamento));
            // Touching outside only closes the dialog; the task keeps running and still delivers
            // its result.
            progressDialog.setCanceledOnTouchOutside(true);

        }

        @Override
        protected void onPostExecute(final Album result) {
            try {
                if (AlbumActivity.this == null)
                    return;

                if (progressDialog != null)
                    progressDialog.dismiss();

                // Both a failed download and an album parsed without songs end in the same error
                // dialog.
                if (result == null) {
                    ErrorDialogs.show(AlbumActivity.this);
                    return;
                }

                if (result.songs == null) {
                    ErrorDialogs.show(AlbumActivity.this);
                    return;
                }

                // The adapter is built only on the first successful load; later loads reuse it and
                // its original song list.
                if (songAdapter == null)
                    songAdapter = new SongRankAdapter(AlbumActivity.this,
                            R.layout.song_rank_cell, result.songs, false);

                songList.setAdapter(songAdapter);

                songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        Intent intent = new Intent(AlbumActivity.this,
                                TestoActivity.class);
                        // The tapped song, its position and the whole list are passed together, so
                        // TestoActivity gets the album as a play queue starting at that song.
                        intent.putExtra("song", result.songs.get(position));
                        intent.putExtra("indexQueue", position);
                        intent.putExtra("queue", result.songs);
                        startActivity(intent);
                    }
                });

                // With a cover link, the same image is loaded twice: once through CoverTransform
                // with radius 10 for the background, and once through ArtworkTransform for the
                // cover.
                if (result.linkCopertina != null) {


                    CoverTransform background = new CoverTransform();
                    background.context = AlbumActivity.this;
                    background.radius = 10;

                    RequestCreator backgroundRequest = Picasso.with(AlbumActivity.this).load(result.linkCopertina);
                    backgroundRequest.transform(background);
                    backgroundRequest.into(backgroundView);

                    RequestCreator coverRequest = Picasso.with(AlbumActivity.this).load(result.linkCopertina);
                    coverRequest.transform(new ArtworkTransform());
                    coverRequest.into(coverView);
                } else {

                    // Without a link, bundled drawables are loaded through android.resource URIs
                    // with the same two transforms, so the screen keeps the same look.
                    Uri uri =
                            Uri.parse("android.resource://com.x3.angolotesti.lyricsmaniatv/drawable/home_background");
                    CoverTransform background = new CoverTransform();
                    background.context = AlbumActivity.this;
                    background.radius = 10;

                    RequestCreator backgroundRequest = Picasso.with(AlbumActivity.this).load(uri);
                    backgroundRequest.transform(background);
                    backgroundRequest.into(backgroundView);

                    Uri cUri =
                            Uri.parse("android.resource://com.x3.angolotesti.lyricsmaniatv/drawable/album_art");
                    RequestCreator coverRequest = Picasso.with(AlbumActivity.this).load(cUri);
                    coverRequest.transform(new ArtworkTransform());
                    coverRequest.into(coverView);
                }

                // The year is set last, so an exception in any earlier step leaves it unchanged.
                yearView.setText(result.anno);
            } catch (Throwable e) {
                // Throwable is caught so even errors from image loading or adapter setup only get
                // printed.
                e.printStackTrace();
            }
        }


    }
}
