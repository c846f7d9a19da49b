/*
 * Robolectric tests of the TV home screen: MainActivity hosts a MainFragment whose rows load from
 * the StandInServer, and whose click listener turns each card into an intent for the matching
 * screen. openHome must run before click, because it sets both fields. The favourites row comes
 * from SongDatabase and refreshes when home resumes after the lyrics screen sets
 * Config.db_updated. A last test checks the dialog shown when there is no network.
 */
package com.x3.angolotesti.lyricsmaniatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;

import com.x3.angolotesti.R;
import com.x3.angolotesti.entity.Album;
import com.x3.angolotesti.entity.Artist;
import com.x3.angolotesti.entity.Song;
import com.x3.angolotesti.lyricsmaniatv.database.SongDatabase;
import com.x3.angolotesti.lyricsmaniatv.entity.Config;
import com.x3.angolotesti.lyricsmaniatv.fragment.MainFragment;
import com.x3.angolotesti.lyricsmaniatv.ui.AlbumActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.ArtistDeatilsActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.TestoActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.VerticalGridActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stub.StandInServer;

/** The TV home: its rows, its cards and the favourites row. */
@RunWith(RobolectricTestRunner.class)
public class TvBrowseTest {

    /**
     * Set by openHome, and read by click to build card views and reach the listener.
     */
    private ActivityController<MainActivity> controller;
    private MainFragment home;

    @Before
    public void setUp() {
        StandInServer.start();
        // Config.db_updated is static; clearing it keeps a true value from an earlier test from
        // hiding whether the lyrics screen set it.
        Config.db_updated = false;
    }

    private void openHome() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = (MainFragment) controller.get().getFragmentManager().findFragmentById(R.id.main_browse_fragment);
        // The three server-backed rows must be there; the favourites row can arrive later.
        Tv.waitFor(() -> home.getAdapter() != null && home.getAdapter().size() >= 3);
    }

    private Intent click(Object item, long rowId) {
        Presenter.ViewHolder card = new Presenter.ViewHolder(new ImageCardView(controller.get()));
        // The Row is built with the row index as its id, which the listener uses to tell songs,
        // albums and artists apart. The row presenter argument is null.
        home.getOnItemViewClickedListener().onItemClicked(card, item, null, new androidx.leanback.widget.Row(rowId, null));
        // Starts are recorded on the application's shadow, so the returned value is null if the
        // click started nothing.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void rowsOfTopSongsAlbumsAndArtistsEndWithSeeMore() throws Exception {
        openHome();
        ObjectAdapter rows = home.getAdapter();
        assertEquals(3, rows.size());
        assertEquals("Testi più visti", Tv.header(rows, 0));
        assertEquals("Top album", Tv.header(rows, 1));
        assertEquals("Top artisti", Tv.header(rows, 2));

        List<Object> songs = Tv.items(rows, 0);
        // Each row holds six items followed by a seventh "Vedi altri" item that opens the full
        // list.
        assertEquals(7, songs.size());
        assertEquals("Strade di sera", ((Song) songs.get(0)).titolo);
        assertEquals("Luce del mattino", ((Song) songs.get(1)).titolo);
        assertEquals("Vedi altri", ((Song) songs.get(6)).titolo);
        List<Object> albums = Tv.items(rows, 1);
        assertEquals("Strade di sera", ((Album) albums.get(0)).titolo);
        assertEquals("Luca Marino", ((Album) albums.get(0)).nomeArtista);
        assertEquals("Vedi altri", ((Album) albums.get(6)).titolo);
        List<Object> artists = Tv.items(rows, 2);
        assertEquals("Luca Marino", ((Artist) artists.get(0)).nome);
        assertEquals("Vedi altri", ((Artist) artists.get(6)).nome);
    }

    @Test
    public void eachCardOpensItsScreen() throws Exception {
        openHome();
        ObjectAdapter rows = home.getAdapter();

        Song song = (Song) Tv.items(rows, 0).get(1);
        Intent lyrics = click(song, 0);
        assertEquals(TestoActivity.class.getName(), lyrics.getComponent().getClassName());
        assertEquals("201", ((Song) lyrics.getSerializableExtra("song")).idSong);
        // The second card opens lyrics at index 1 of a 16-song queue that the intent carries.
        assertEquals(1, lyrics.getIntExtra("indexQueue", -1));
        assertEquals(16, ((ArrayList<?>) lyrics.getSerializableExtra("queue")).size());

        // The see-more item for songs opens the grid with value "song" plus title and artist
        // extras.
        Intent moreSongs = click(Tv.items(rows, 0).get(6), 0);
        assertEquals(VerticalGridActivity.class.getName(), moreSongs.getComponent().getClassName());
        assertEquals("song", moreSongs.getStringExtra("value"));
        assertEquals("Amore e vento", moreSongs.getStringExtra("title"));
        assertEquals("Sara Neri", moreSongs.getStringExtra("artist"));

        Intent album = click(Tv.items(rows, 1).get(0), 1);
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals("11", ((Album) album.getSerializableExtra("album")).idAlbum);
        Intent moreAlbums = click(Tv.items(rows, 1).get(6), 1);
        assertEquals("album", moreAlbums.getStringExtra("value"));
        // The see-more item for albums hands the grid nine albums under the "Album" extra.
        assertEquals(9, ((ArrayList<?>) moreAlbums.getSerializableExtra("Album")).size());

        Intent artist = click(Tv.items(rows, 2).get(1), 2);
        assertEquals(ArtistDeatilsActivity.class.getName(), artist.getComponent().getClassName());
        assertEquals("Giulia Ferri", ((Artist) artist.getSerializableExtra("Movie")).nome);
        Intent moreArtists = click(Tv.items(rows, 2).get(6), 2);
        assertEquals("artist", moreArtists.getStringExtra("value"));
        assertEquals("Davide Russo", moreArtists.getStringExtra("artist_nome"));
    }

    @Test
    public void favouritesRowComesFromTheDatabaseAndFollowsTheLyricsScreen() throws Exception {
        // One favourite is saved first, so home shows a fourth "Preferiti" row holding it, and
        // playing it queues just that song.
        SongDatabase db = new SongDatabase(RuntimeEnvironment.getApplication()).open();
        Song saved = new Song();
        saved.idSong = "301";
        saved.titolo = "Estate infinita";
        saved.artista.nome = "I Girasoli";
        db.aggiungiPreferito(saved);
        db.close();

        openHome();
        Tv.waitFor(() -> home.getAdapter().size() == 4);
        assertEquals("Preferiti", Tv.header(home.getAdapter(), 3));
        assertEquals("301", ((Song) Tv.items(home.getAdapter(), 3).get(0)).idSong);
        Intent fromFavourites = click(Tv.items(home.getAdapter(), 3).get(0), 3);
        assertEquals(1, ((ArrayList<?>) fromFavourites.getSerializableExtra("queue")).size());

        // a song added from its lyrics screen joins the row when home comes back
        controller.pause().stop();
        Song song = new Song();
        song.idSong = "101";
        song.titolo = "Strade di sera";
        TestoActivity testo = Robolectric.buildActivity(TestoActivity.class,
                new Intent().putExtra("song", song)).setup().get();
        TextView lyrics = testo.findViewById(R.id.testo_testo);
        // The lyrics text loads from the server, so it is awaited before the button is used.
        Tv.waitFor(() -> lyrics.getText().length() > 0);
        assertTrue(lyrics.getText().toString().startsWith("Le strade di sera si accendono piano"));
        assertEquals("Luca Marino", ((TextView) testo.findViewById(R.id.testo_artista)).getText().toString());
        TextView button = testo.findViewById(R.id.testo_preferito);
        assertEquals("Aggiungi ai preferiti", button.getText().toString());
        button.performClick();
        // Adding the favourite flips the label and sets Config.db_updated, which makes home reload
        // the row on resume.
        assertEquals("Rimuovi dai preferiti", button.getText().toString());
        assertTrue(Config.db_updated);

        controller.restart().resume();
        // The favourites row is the last one; it now lists the earlier favourite first, then the
        // song just added.
        List<Object> favourites = Tv.items(home.getAdapter(), home.getAdapter().size() - 1);
        assertEquals(2, favourites.size());
        assertEquals("Estate infinita", ((Song) favourites.get(0)).titolo);
        assertEquals("Strade di sera", ((Song) favourites.get(1)).titolo);
    }

    @Test
    public void withoutANetworkHomeSaysSo() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the home screen shows its "Connessione non disponibile" dialog
        // instead of loading rows.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Tv.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Connessione non disponibile", message.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
