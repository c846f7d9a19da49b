/*
 * Shows a five-column Leanback grid of song, album or artist cards and opens the matching detail
 * screen when a card is clicked. In onCreate the launching intent chooses the mode: with the
 * "search" flag set it checks connectivity through LoadHandler, which either starts a song or
 * artist search task or shows a retry dialog, and the task's result is passed to showSongs or
 * showArtists. Otherwise the lists carried in the intent are put into the grid by setupRows.
 * Clicks are handled by ItemClickListener, which relies on the fields (isSearch, searchSongs,
 * songs, artist) set by these earlier paths.
 */
package com.x3.angolotesti.lyricsmaniatv.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.dornenex.library.LyricsConnection;

import com.x3.angolotesti.R;
import com.x3.angolotesti.lyricsmaniatv.BackgroundTarget;
import com.x3.angolotesti.entity.Album;
import com.x3.angolotesti.entity.Artist;
import com.x3.angolotesti.entity.Song;
import com.x3.angolotesti.lyricsmaniatv.parser.AlbumParser;
import com.x3.angolotesti.lyricsmaniatv.presenter.CardPresenterArtist;
import com.x3.angolotesti.lyricsmaniatv.presenter.CardPresenterHome;
import com.x3.angolotesti.lyricsmaniatv.util.ErrorDialogs;
import com.x3.angolotesti.lyricsmaniatv.ui.AlbumActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.ArtistDeatilsActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.SearchActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.TestoActivity;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Grid screen that fills its adapter either from intent extras or from an asynchronous search, and
 * keeps the loaded data in fields so the click listener can build queues from it.
 */
public class VerticalGridFragment extends androidx.leanback.app.VerticalGridFragment {

    /**
     * At most one of these three lists is shown; setupRows checks songs first, then albums, then
     * artists.
     */
    private ArrayList<Album> albums;
    private ArrayList<Artist> artists;
    private ArrayList<Song> songs;
    private ArrayObjectAdapter adapter;
    /**
     * Values from the intent that replace the text and image of a "see more" song placeholder in
     * setupRows.
     */
    private String title;
    private String artistName;
    private String cover;
    /**
     * Name and photo from the intent that are written into a "see more" artist placeholder.
     */
    private String artistNameOther;
    private String artistCover;
    /**
     * Album details from the intent used for the "see more" album placeholder; albumTitle is also
     * copied into the album of a song placeholder.
     */
    private String albumTitle;
    private String albumYear;
    private String albumCover;
    private String albumArtist;
    /**
     * When present, its songs replace the "Song" extra, and song clicks then open the lyrics
     * screen without a queue.
     */
    private Artist artist;

    /**
     * Search state read from the intent; searchType "song" selects the song search and any other
     * value the artist search.
     */
    private String query;
    /**
     * Set by showSongs and used by the click listener as the playback queue while isSearch is
     * true.
     */
    private ArrayList<Song> searchSongs;
    private boolean isSearch;
    private String searchType;

    /**
     * Results arrive on LoadHandler, whose msg.arg1 decides whether a search task runs or an error
     * dialog appears.
     */
    private void loadSearchResults() {
        LyricsConnection.checkConnection(getActivity(), new LoadHandler());
    }

    private void setupRows() {
        try {
            // A new presenter is set on every call, so the column count stays at 5 however the
            // grid was reached.
            VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
            gridPresenter.setNumberOfColumns(5);
            setGridPresenter(gridPresenter);
            // The presenter depends only on albums being non-null, while the loop below prefers
            // songs; with both lists present, songs are drawn with the artist card presenter.
            if (albums != null) {
                adapter = new ArrayObjectAdapter(new CardPresenterArtist());
            } else {
                adapter = new ArrayObjectAdapter(new CardPresenterHome());
            }

            // "see more" placeholder entries take the details passed in the intent
            if (songs != null) {
                for (int i = 0; i < songs.size(); i++) {
                    // Any entry whose title starts with the localized "see more" text is
                    // overwritten in place before being added, so the card shows the intent's
                    // title, artist, cover and, if given, album title.
                    if (songs.get(i).titolo.startsWith(getString(R.string.see_more))) {
                        songs.get(i).titolo = title;
                        songs.get(i).artista.nome = artistName;
                        songs.get(i).coverUrl = cover;
                        if (albumTitle != null) {
                            songs.get(i).album.titolo = albumTitle;
                        }
                    }
                    adapter.add(songs.get(i));
                }
            } else if (albums != null) {
                for (int i = 0; i < albums.size(); i++) {
                    if (albums.get(i).titolo.startsWith(getString(R.string.see_more))) {
                        // Year and artist are only replaced when the intent provided them, whereas
                        // title and cover are always overwritten, even with null.
                        albums.get(i).titolo = albumTitle;
                        if (albumYear != null)
                            albums.get(i).anno = albumYear;
                        if (albumArtist != null)
                            albums.get(i).nomeArtista = albumArtist;
                        albums.get(i).linkCopertina = albumCover;

                    }
                    adapter.add(albums.get(i));
                }
            } else if (artists != null) {
                for (int i = 0; i < artists.size(); i++) {
                    if (artists.get(i).nome.startsWith(getString(R.string.see_more))) {
                        artists.get(i).nome = artistNameOther;
                        artists.get(i).photoUrl = artistCover;
                    }
                    adapter.add(artists.get(i));
                }
            }

            // The adapter is set only if building it threw nothing; an exception is printed and
            // leaves the grid without this adapter.
            setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The same search, click and selection listeners are registered in showArtists and
        // showSongs, because in search mode setupRows never runs.
        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });

        setOnItemViewClickedListener(new ItemClickListener());
        setOnItemViewSelectedListener(new EmptySelectionListener());

    }

    /**
     * Replaces the grid content with the artist search results; unlike showSongs it stores no
     * copy, since artist clicks need no queue.
     */
    private void showArtists(ArrayList<Artist> artists) {
        try {
            adapter = new ArrayObjectAdapter(new CardPresenterArtist());
            for (int i = 0; i < artists.size(); i++) {
                adapter.add(artists.get(i));
            }

            setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });

        setOnItemViewClickedListener(new ItemClickListener());
        setOnItemViewSelectedListener(new EmptySelectionListener());

    }

    private void showSongs(ArrayList<Song> songs) {
        try {
            adapter = new ArrayObjectAdapter(new CardPresenterHome());
            // Kept so a later song click can find the clicked song's index and pass the whole
            // result list as the queue.
            searchSongs = songs;
            for (int i = 0; i < songs.size(); i++) {
                adapter.add(songs.get(i));
            }

            setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });

        setOnItemViewClickedListener(new ItemClickListener());
        setOnItemViewSelectedListener(new EmptySelectionListener());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("VerticalGridFragment", "onCreate");
        super.onCreate(savedInstanceState);

        // Attaching the BackgroundManager to the activity window lets the Picasso target below
        // draw the loaded image as the screen background.
        final BackgroundManager backgroundManager = BackgroundManager.getInstance(getActivity());
        backgroundManager.attach(getActivity().getWindow());
        BackgroundTarget backgroundTarget = new BackgroundTarget(backgroundManager);

        // Get display metrics.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RequestCreator request = Picasso.with(getActivity())
                .load(R.drawable.home_background);
        // The image is resized to the display size and center-cropped so it covers the screen
        // without stretching; a 1920x1080 display yields a 1920x1080 bitmap.
        request.resize(metrics.widthPixels, metrics.heightPixels);
        request.centerCrop();
        request.into(backgroundTarget);

        setSearchAffordanceColor(getResources().getColor(R.color.search_background));
        setBadgeDrawable(getActivity().getResources().getDrawable(R.drawable.logo_title));
        Intent intent = getActivity().getIntent();
        // Without the "search" extra the fragment shows whatever lists the intent carries.
        isSearch = intent.getBooleanExtra("search", false);
        if (isSearch) {
            searchType = intent.getStringExtra("value");
            query = intent.getStringExtra("query");
            // Set here because search mode skips setupRows, which otherwise installs the grid
            // presenter.
            VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
            gridPresenter.setNumberOfColumns(5);
            setGridPresenter(gridPresenter);
            // Do a search
            loadSearchResults();

        } else {
            // Unchecked casts from the Serializable extras; a missing extra leaves the field null,
            // which setupRows treats as "not this list".
            songs = (ArrayList<Song>) intent.getSerializableExtra("Song");
            albums = (ArrayList<Album>) intent.getSerializableExtra("Album");
            artists = (ArrayList<Artist>) intent.getSerializableExtra("Artist");
            artist = (Artist) intent.getSerializableExtra("artist_object");
            title = intent.getStringExtra("title");
            artistName = intent.getStringExtra("artist");
            cover = intent.getStringExtra("cover");

            artistNameOther = intent.getStringExtra("artist_nome");
            artistCover = intent.getStringExtra("artist_cover");

            albumTitle = intent.getStringExtra("album_title");
            albumYear = intent.getStringExtra("album_year");
            albumCover = intent.getStringExtra("album_cover");
            albumArtist = intent.getStringExtra("album_artist");

            // An artist object takes priority over the "Song" extra, so its songs are what the
            // grid shows.
            if (artist != null)
                songs = artist.songs;
            setupRows();
        }
    }

    /**
     * Chooses the target screen from the runtime type of the clicked card: songs go to the lyrics
     * screen, artists to the artist details and albums to the album screen.
     */
    private final class ItemClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof Song) {
                    Song song = (Song)item;
                if (isSearch) {
                    // The index defaults to 0 and is set to the first position whose idSong equals
                    // the clicked song's; with ids [a, b, c] and b clicked, indexQueue is 1.
                    int indexQueue = 0;
                    for (int i = 0; i <= searchSongs.size(); i++) {
                        if (song.idSong.equals(searchSongs.get(i).idSong)) {
                            indexQueue = i;
                            break;
                        }
                    }
                    // The lyrics screen receives the song, its position and the full search list
                    // so it can step through the results.
                    Intent testo = new Intent(getActivity(), TestoActivity.class);
                    testo.putExtra("song", song);
                    testo.putExtra("indexQueue", indexQueue);
                    testo.putExtra("queue", searchSongs);
                    startActivity(testo);
                } else {
                    // Only without an artist object is the grid's song list sent as a queue; songs
                    // taken from an artist are opened singly.
                    if (artist == null) {
                        int indexQueue = 0;
                        for (int i = 0; i <= songs.size(); i++) {
                            if (song.idSong.equals(songs.get(i).idSong)) {
                                indexQueue = i;
                                break;
                            }
                        }
                        Intent testo = new Intent(getActivity(), TestoActivity.class);
                        testo.putExtra("song", song);
                        testo.putExtra("indexQueue", indexQueue);
                        testo.putExtra("queue", songs);
                        startActivity(testo);
                    } else {
                        Intent testo = new Intent(getActivity(), TestoActivity.class);
                        Log.e("VerticalGridFragment", "album id: " + song);
                        testo.putExtra("song", song);
                        startActivity(testo);
                    }
                }
            } else if (item instanceof Artist) {
                Artist clickedArtist = (Artist)item;
                Log.d("VerticalGridFragment", "Item2: " + item.toString());
                Intent intent = new Intent(getActivity(), ArtistDeatilsActivity.class);
                intent.putExtra("Movie", clickedArtist);
                // Shared-element transition named "hero" from the card's main image; the cast
                // assumes the artist presenter draws ImageCardView cards.
                Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        getActivity(),
                        ((ImageCardView)itemViewHolder.view).getMainImageView(),
                        "hero").toBundle();
                // Started through the activity rather than the fragment so the transition bundle
                // is applied.
                getActivity().startActivity(intent, bundle);
            } else if (item instanceof Album) {
                Album album = (Album) item;
                Intent intent = new Intent(getActivity(), AlbumActivity.class);
                Log.e("VerticalGridFragment", "album id: " + album.idAlbum);
                intent.putExtra("album", album);
                startActivity(intent);
            }
        }
    }

    /**
     * Selection changes are ignored; the listener has no effect on the grid.
     */
    private final class EmptySelectionListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        }
    }

    /**
     * Receives the outcome of LyricsConnection.checkConnection: arg1 0 starts the search, 1 and 2
     * show a dialog with reload and cancel buttons, and other values do nothing.
     */
    private class LoadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Messages can arrive after the fragment has been detached, and building a dialog
                // then would need a missing activity.
                if (getActivity() == null) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setInverseBackgroundForced(true);

                switch (msg.arg1) {
                    case 0:
                        // A searchType of "song" runs the song search; every other value runs the
                        // artist search.
                        if (searchType.equals("song"))
                            new SongSearchTask().execute();
                        else
                            new ArtistSearchTask().execute();
                        break;
                    case 1:
                        builder.setTitle(getActivity().getString(R.string.avviso));
                        builder.setMessage(getActivity().getString(R.string.connessione_non_disponibile));
                        builder.setCancelable(true);

                        builder.setPositiveButton(getActivity().getString(R.string.ricarica),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                        // Reload repeats the connectivity check with a fresh
                                        // handler, so the dialog can reappear until the connection
                                        // works or the user cancels.
                                        LyricsConnection.checkConnection(getActivity(), new LoadHandler());
                                    }
                                });

                        builder.setNegativeButton(getActivity().getString(R.string.annulla),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                    }
                                });

                        Dialog errorDialog = builder.create();
                        // Checked again right before showing, as the activity may have gone away
                        // while the dialog was being built.
                        if (getActivity() == null)
                            return;
                        errorDialog.show();
                        break;
                    case 2:
                        builder.setTitle(getActivity().getString(R.string.avviso));
                        // Same dialog flow as case 1, but with the generic problem message instead
                        // of the no-connection one.
                        builder.setMessage(getActivity().getString(R.string.ops_problema));
                        builder.setCancelable(true);

                        builder.setPositiveButton(getActivity().getString(R.string.ricarica),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                        LyricsConnection.checkConnection(getActivity(), new LoadHandler());
                                    }
                                });

                        builder.setNegativeButton(getActivity().getString(R.string.annulla),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                    }
                                });

                        errorDialog = builder.create();
                        if (getActivity() == null)
                            return;
                        errorDialog.show();
                        break;
                }
            } catch (Exception ex) {

                ex.printStackTrace();
            }

        }
    }

    /**
     * Fetches and parses the song results for query off the main thread; the parsed list is shown
     * by showSongs or, when null, an error dialog is shown.
     */
    private class SongSearchTask extends AsyncTask<Void, Void, ArrayList<Song>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<Song> doInBackground(Void... voids) {
            // Skips the network request when the fragment is no longer attached.
            if (VerticalGridFragment.this.getActivity() == null) {
                return null;
            }
            try {
                InputStream content = LyricsConnection.getInputStreamSearchSong(query);

                // Any exception from the request or the parser is printed and turned into a null
                // result.
                return AlbumParser.parseSongs(content);
            } catch (Exception eo) {
                eo.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Song> songs) {
            try {
                // The fragment may have detached during the request; in that case the result is
                // dropped.
                if (VerticalGridFragment.this.getActivity() == null)
                    return;
                // Null means the fetch or parse failed, so the shared error dialog is shown in
                // place of an empty grid.
                if (songs == null) {
                    ErrorDialogs.show(VerticalGridFragment.this.getActivity());
                } else {
                    showSongs(songs);
                }
            } catch (Exception v) {
                v.printStackTrace();
            }
        }
    }


    /**
     * Same flow as SongSearchTask, using the artist search endpoint and parser and handing the
     * result to showArtists.
     */
    private class ArtistSearchTask extends AsyncTask<Void, Void, ArrayList<Artist>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<Artist> doInBackground(Void... voids) {
            // Skips the network request when the fragment is no longer attached.
            if (VerticalGridFragment.this.getActivity() == null) {
                return null;
            }
            try {
                InputStream content = LyricsConnection.getInputStreamSearchArtist(query);

                // Exceptions are printed and yield null, which onPostExecute reports through
                // ErrorDialogs.
                return AlbumParser.parseArtists(content);
            } catch (Exception eo) {
                eo.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Artist> artists) {
            try {
                // Results that arrive after the fragment has detached are discarded.
                if (VerticalGridFragment.this.getActivity() == null)
                    return;
                if (artists == null) {
                    ErrorDialogs.show(VerticalGridFragment.this.getActivity());
                } else {
                    showArtists(artists);
                }
            } catch (Exception v) {
                v.printStackTrace();
            }
        }
    }

}
