/*
 * Shows the song passed as the serializable extra "song". Title and artist are set at once from
 * that object, then a background task fetches the lyrics and refreshes title, artist and text. A
 * button toggles the song in the local favourites database. Each check or change opens and closes
 * its own SongDatabase, and each toggle sets the static flag Config.db_updated.
 */
package com.x3.angolotesti.lyricsmaniatv.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dornenex.library.LyricsConnection;
import com.x3.angolotesti.R;
import com.x3.angolotesti.entity.Song;
import com.x3.angolotesti.lyricsmaniatv.database.SongDatabase;
import com.x3.angolotesti.lyricsmaniatv.entity.Config;
import com.x3.angolotesti.lyricsmaniatv.util.ErrorDialogs;
import com.x3.angolotesti.server.HandleXml;

/**
 * The lyrics of a song (extra "song"), which the user can add to or remove from the favourites.
 */
public class TestoActivity extends Activity {

    private Song song;
    private TextView titolo, artista, testo;
    private Button preferito;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testo);

        // The extra is required: the lines below read its fields directly.
        song = (Song) getIntent().getSerializableExtra("song");

        titolo = (TextView) findViewById(R.id.testo_titolo);
        artista = (TextView) findViewById(R.id.testo_artista);
        testo = (TextView) findViewById(R.id.testo_testo);
        preferito = (Button) findViewById(R.id.testo_preferito);

        titolo.setText(song.titolo);
        artista.setText(song.artista.nome);
        // Gives the button its label before any click.
        aggiornaPreferito();

        preferito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SongDatabase dbHandler = new SongDatabase(getApplicationContext());
                dbHandler.open();
                // The toggle reads the stored state, not the label, so it acts on the database
                // even if the label were stale.
                if (dbHandler.isPreferito(song.idSong)) {
                    dbHandler.rimuoviPreferito(song.idSong);
                } else {
                    dbHandler.aggiungiPreferito(song);
                }
                dbHandler.close();
                // Set after the database is closed; the label is then refreshed by a fresh read.
                Config.db_updated = true;
                aggiornaPreferito();
            }
        });

        new LoadTestoTask().execute();
    }

    /**
     * Shows R.string.rimuovi_preferito when the song is stored and R.string.aggiungi_preferito
     * otherwise.
     */
    private void aggiornaPreferito() {
        SongDatabase dbHandler = new SongDatabase(getApplicationContext());
        dbHandler.open();
        boolean isPreferito = dbHandler.isPreferito(song.idSong);
        dbHandler.close();
        preferito.setText(isPreferito ? R.string.rimuovi_preferito : R.string.aggiungi_preferito);
    }

    private class LoadTestoTask extends AsyncTask<Void, Void, Song> {

        @Override
        protected Song doInBackground(Void... params) {
            try {
                // Runs off the main thread. parseTesto fills and returns the same song object, and
                // true lets the server's title and artist replace those from the extra. Any
                // network or parse exception becomes null.
                return HandleXml.parseTesto(LyricsConnection.getInputStreamLyrics(TestoActivity.this, song.idSong), song, true);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Song result) {
            // Null means the fetch or parse threw; ErrorDialogs.show does nothing if the activity
            // is finishing.
            if (result == null) {
                ErrorDialogs.show(TestoActivity.this);
                return;
            }
            titolo.setText(result.titolo);
            artista.setText(result.artista.nome);
            // testo is null when the answer had no <canzone> or no <testo> element; that case
            // shows R.string.no_testo.
            testo.setText(result.testo != null ? result.testo : getString(R.string.no_testo));
        }
    }
}
