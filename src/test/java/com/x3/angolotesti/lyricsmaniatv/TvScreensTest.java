/*
 * Robolectric tests of the TV search, grid, artist and album screens: each is built with the
 * intent extras it reads, loads from the StandInServer on background threads awaited with
 * Tv.waitFor, and is clicked through its listener, with the started intent read back through
 * nextStarted. The album test also breaks the connection to check the error dialog, and the last
 * test checks that a tracking preference set to true stops screen hits.
 */
package com.x3.angolotesti.lyricsmaniatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;

import com.google.android.gms.analytics.Tracker;
import com.x3.angolotesti.R;
import com.x3.angolotesti.entity.Album;
import com.x3.angolotesti.entity.Artist;
import com.x3.angolotesti.entity.Song;
import com.x3.angolotesti.lyricsmaniatv.fragment.ArtistDetailsFragment;
import com.x3.angolotesti.lyricsmaniatv.fragment.SearchFragment;
import com.x3.angolotesti.lyricsmaniatv.fragment.VerticalGridFragment;
import com.x3.angolotesti.lyricsmaniatv.ui.AlbumActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.ArtistDeatilsActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.SearchActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.TestoActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.VerticalGridActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.StandInServer;

/** The TV's search, grid, artist and album screens. */
@RunWith(RobolectricTestRunner.class)
public class TvScreensTest {

    @Before
    public void setUp() {
        StandInServer.start();
    }

    /**
     * Returns null when nothing was started, so the getComponent calls that follow fail in that
     * case.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * A bare ImageCardView holder is enough for the click listeners under test.
     */
    private static Presenter.ViewHolder card(Activity activity) {
        return new Presenter.ViewHolder(new ImageCardView(activity));
    }

    @Test
    public void searchShowsSongsAndArtistsRows() throws Exception {
        Activity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchFragment search = (SearchFragment) activity.getFragmentManager().findFragmentById(R.id.search_fragment);
        search.onQueryTextSubmit("mar");
        // Advances the main looper's clock by a second, so search work posted with a delay up to
        // that long runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ObjectAdapter rows = search.getResultsAdapter();
        Tv.waitFor(() -> rows.size() == 2);

        // The two result rows can arrive in either order, so the songs row is found by its header:
        // if row 0 reads "Canzoni: mar", songs are 0 and artists are 1.
        int songsRow = Tv.header(rows, 0).startsWith("Canzoni") ? 0 : 1;
        assertEquals("Canzoni: mar", Tv.header(rows, songsRow));
        assertEquals("Artisti: mar", Tv.header(rows, 1 - songsRow));
        List<Object> songs = Tv.items(rows, songsRow);
        assertEquals(5, songs.size());
        assertEquals("Vedi altri", ((Song) songs.get(4)).titolo);
        List<Object> artists = Tv.items(rows, 1 - songsRow);
        assertEquals("Luca Marino", ((Artist) artists.get(0)).nome);
        assertEquals("Marco Bellini", ((Artist) artists.get(1)).nome);

        // Clicks on results go to the listener of the RowsFragment inside the search fragment's
        // results frame; the row arguments are null.
        androidx.leanback.widget.BaseOnItemViewClickedListener clicks = ((androidx.leanback.app.RowsFragment) search
                .getChildFragmentManager().findFragmentById(androidx.leanback.R.id.lb_results_frame)).getOnItemViewClickedListener();
        clicks.onItemClicked(card(activity), songs.get(1), null, null);
        Intent lyrics = nextStarted();
        assertEquals(TestoActivity.class.getName(), lyrics.getComponent().getClassName());
        assertEquals(1, lyrics.getIntExtra("indexQueue", -1));
        clicks.onItemClicked(card(activity), songs.get(4), null, null);
        Intent more = nextStarted();
        assertEquals(VerticalGridActivity.class.getName(), more.getComponent().getClassName());
        // The see-more item from a search opens the grid in search mode with the query.
        assertTrue(more.getBooleanExtra("search", false));
        assertEquals("mar", more.getStringExtra("query"));
        clicks.onItemClicked(card(activity), artists.get(1), null, null);
        assertEquals("Marco Bellini", ((Artist) nextStarted().getSerializableExtra("Movie")).nome);

        // cards of the last search still open their screens once a new search has replaced the rows
        search.onQueryTextSubmit("giulia");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The wait holds until both headers end with the new query, because the old rows match the
        // size test at once.
        Tv.waitFor(() -> rows.size() == 2 && Tv.header(rows, 0).endsWith("giulia") && Tv.header(rows, 1).endsWith("giulia"));
        // Items kept from the earlier search still open their screens.
        clicks.onItemClicked(card(activity), songs.get(1), null, null);
        assertEquals(TestoActivity.class.getName(), nextStarted().getComponent().getClassName());
        clicks.onItemClicked(card(activity), artists.get(1), null, null);
        assertEquals("Marco Bellini", ((Artist) nextStarted().getSerializableExtra("Movie")).nome);

        // a search without hits leaves no row of the last one
        StandInServer.start().clear();
        search.onQueryTextSubmit("zzz");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waits until the server has actually seen the "zzz" search before checking that the rows
        // emptied.
        assertTrue(StandInServer.start().await(c -> "zzz".equals(c.param("keyword"))) != null);
        Tv.waitFor(() -> rows.size() == 0);
        assertEquals(0, rows.size());
    }

    @Test
    public void gridListsWhatItIsHandedOrWhatItSearches() throws Exception {
        // Each song's id equals its title; the third is the "Vedi altri" item.
        ArrayList<Song> songs = new ArrayList<>();
        for (String title : new String[]{"Uno", "Due", "Vedi altri"}) {
            Song song = new Song();
            song.idSong = title;
            song.titolo = title;
            songs.add(song);
        }
        Activity list = Robolectric.buildActivity(VerticalGridActivity.class, new Intent()
                .putExtra("value", "song").putExtra("Song", songs)
                .putExtra("title", "Tre").putExtra("artist", "Qualcuno").putExtra("cover", "http://app.lyrics-backend.example/copertine/11.png"))
                .setup().get();
        VerticalGridFragment grid = (VerticalGridFragment) list.getFragmentManager().findFragmentById(R.id.vertical_grid_fragment);
        ObjectAdapter items = grid.getAdapter();
        // The grid keeps all three items, but the last one takes its title and artist from the
        // intent's "title" and "artist" extras.
        assertEquals(3, items.size());
        assertEquals("Tre", ((Song) items.get(2)).titolo);
        assertEquals("Qualcuno", ((Song) items.get(2)).artista.nome);
        grid.getOnItemViewClickedListener().onItemClicked(card(list), items.get(1), null, null);
        Intent lyrics = nextStarted();
        assertEquals(TestoActivity.class.getName(), lyrics.getComponent().getClassName());
        assertEquals(1, lyrics.getIntExtra("indexQueue", -1));

        // In search mode, the grid fetches artists for the query "a" from the server instead of
        // reading a list from the intent.
        Activity search = Robolectric.buildActivity(VerticalGridActivity.class, new Intent()
                .putExtra("search", true).putExtra("value", "artist").putExtra("query", "a")).setup().get();
        VerticalGridFragment found = (VerticalGridFragment) search.getFragmentManager().findFragmentById(R.id.vertical_grid_fragment);
        Tv.waitFor(() -> found.getAdapter() != null && found.getAdapter().size() > 0);
        assertEquals(7, found.getAdapter().size());
        assertEquals("Luca Marino", ((Artist) found.getAdapter().get(0)).nome);
        found.getOnItemViewClickedListener().onItemClicked(card(search), found.getAdapter().get(2), null, null);
        assertEquals("I Girasoli", ((Artist) nextStarted().getSerializableExtra("Movie")).nome);
    }

    @Test
    public void artistPageShowsAlbumsAndSongs() throws Exception {
        Artist luca = new Artist();
        luca.idArtista = "1";
        luca.nome = "Luca Marino";
        // The artist travels under the "Movie" key, as the home screen sends it.
        Activity activity = Robolectric.buildActivity(ArtistDeatilsActivity.class, new Intent().putExtra("Movie", luca))
                .setup().get();
        ArtistDetailsFragment page = (ArtistDetailsFragment) activity.getFragmentManager().findFragmentById(R.id.details_fragment);
        // Two rows load for the artist: albums, then top songs, ending with "Vedi altri".
        Tv.waitFor(() -> page.getAdapter().size() == 2);
        ObjectAdapter rows = page.getAdapter();
        assertEquals("Album", Tv.header(rows, 0));
        assertEquals("Top brani", Tv.header(rows, 1));
        List<Object> albums = Tv.items(rows, 0);
        assertEquals(2, albums.size());
        assertEquals("2008", ((Album) albums.get(1)).anno);
        List<Object> songs = Tv.items(rows, 1);
        assertEquals(7, songs.size());
        assertEquals("Vedi altri", ((Song) songs.get(6)).titolo);

        page.getOnItemViewClickedListener().onItemClicked(card(activity), albums.get(1), null, null);
        assertEquals("12", ((Album) nextStarted().getSerializableExtra("album")).idAlbum);
        page.getOnItemViewClickedListener().onItemClicked(card(activity), songs.get(0), null, null);
        assertEquals("101", ((Song) nextStarted().getSerializableExtra("song")).idSong);
        page.getOnItemViewClickedListener().onItemClicked(card(activity), songs.get(6), null, null);
        Intent more = nextStarted();
        assertEquals(VerticalGridActivity.class.getName(), more.getComponent().getClassName());
        // See-more on the artist page opens the grid with the title of one of the artist's songs.
        assertEquals("Finestre", more.getStringExtra("title"));

        Tracker primary = MainApplication.getPrimaryTracker();
        // "&tid" is the tracker id; the artist screen logs a screenview named "Artist" to the
        // primary tracker.
        assertEquals("UA-XXXXXXX-1", primary.hits.get(primary.hits.size() - 1).get("&tid"));
        assertEquals("Artist", primary.hits.get(primary.hits.size() - 1).get("&cd"));
        assertEquals("screenview", primary.hits.get(primary.hits.size() - 1).get("&t"));
    }

    @Test
    public void albumPageListsItsSongsAndYear() throws Exception {
        Album album = new Album();
        album.idAlbum = "12";
        album.titolo = "Mare d'inverno";
        album.nomeArtista = "Luca Marino";
        AlbumActivity activity = Robolectric.buildActivity(AlbumActivity.class, new Intent().putExtra("album", album))
                .setup().get();
        assertEquals("Mare d'inverno", ((TextView) activity.findViewById(R.id.album_page_title)).getText().toString());
        TextView year = activity.findViewById(R.id.album_page_anno);
        // The year loads from the server after the title, which comes from the intent.
        Tv.waitFor(() -> year.getText().length() > 0);
        assertEquals("2008", year.getText().toString());
        ListView songs = activity.findViewById(android.R.id.list);
        assertEquals(3, songs.getAdapter().getCount());
        assertEquals("Amore lento", ((Song) songs.getAdapter().getItem(1)).titolo);

        // Position 2 is the third song, id 107, which opens at index 2 of a three-song queue.
        songs.performItemClick(null, 2, 2);
        Intent lyrics = nextStarted();
        assertEquals("107", ((Song) lyrics.getSerializableExtra("song")).idSong);
        assertEquals(2, lyrics.getIntExtra("indexQueue", -1));
        assertEquals(3, ((ArrayList<?>) lyrics.getSerializableExtra("queue")).size());

        // the server can't be reached: the loading dialog goes and the error shows
        String port = System.getProperty("http.proxyPort");
        // Port 0 binds a free ephemeral port. Closing the socket leaves it unused, so requests
        // sent through the proxy set by http.proxyPort find nothing listening.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
        }
        try {
            Robolectric.buildActivity(AlbumActivity.class, new Intent().putExtra("album", album)).setup();
            Tv.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        } finally {
            // The proxy port is restored even when the wait fails, so later tests reach the
            // server.
            System.setProperty("http.proxyPort", port);
        }
        // After the failure, the shown dialog is the AlertDialog, and no ProgressDialog is still
        // showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof android.app.ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void theTrackingChoiceHoldsAfterACollection() throws Exception {
        android.content.SharedPreferences prefs = android.preference.PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Garbage collection runs before the preference changes, so the check covers a tracking
        // choice that must still take effect after collections.
        for (int i = 0; i < 3; i++) {
            System.gc();
            Thread.sleep(50);
        }
        // commit writes synchronously, so the preference is in place before the screen is built.
        prefs.edit().putBoolean("trackingPreference", true).commit();
        try {
            Tracker primary = MainApplication.getPrimaryTracker();
            int hits = primary.hits.size();
            Artist luca = new Artist();
            luca.idArtista = "1";
            luca.nome = "Luca Marino";
            Robolectric.buildActivity(ArtistDeatilsActivity.class, new Intent().putExtra("Movie", luca)).setup();
            // With trackingPreference true, opening the artist screen adds no hit to the primary
            // tracker.
            assertEquals(hits, primary.hits.size());
        } finally {
            // Reset to false in finally, so later tests still see hits.
            prefs.edit().putBoolean("trackingPreference", false).commit();
        }
    }
}
