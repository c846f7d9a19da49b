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
import androidx.leanback.app.q;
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

import core.network.api.HttpClient;

import com.x3.angolotesti.R;
import com.x3.angolotesti.lyricsmaniatv.BackgroundTarget;
import com.x3.angolotesti.lyricsmaniatv.model.Album;
import com.x3.angolotesti.lyricsmaniatv.model.Artist;
import com.x3.angolotesti.lyricsmaniatv.model.Song;
import com.x3.angolotesti.lyricsmaniatv.parser.AlbumParser;
import com.x3.angolotesti.lyricsmaniatv.presenter.ArtistPresenter;
import com.x3.angolotesti.lyricsmaniatv.presenter.CardPresenter;
import com.x3.angolotesti.lyricsmaniatv.util.ErrorDialogs;
import com.x3.angolotesti.lyricsmaniatv.ui.AlbumActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.ArtistDeatilsActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.DetailsActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.SearchActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.TestoActivity;

import java.util.ArrayList;

public class VerticalGridFragment extends q {

    private ArrayList<Album> albums;
    private ArrayList<Artist> artists;
    private ArrayList<Song> songs;
    private ArrayObjectAdapter adapter;
    private String title;
    private String artistName;
    private String cover;
    private String artistNameOther;
    private String artistCover;
    private String albumTitle;
    private String albumYear;
    private String albumCover;
    private String albumArtist;
    private Artist artist;

    private String query;
    private ArrayList<Song> searchSongs;
    private boolean isSearch;
    private String searchType;

    private void loadSearchResults() {
        HttpClient.checkConnection(getActivity(), new LoadHandler());
    }

    private void setupRows() {
        try {
            VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
            gridPresenter.setNumberOfColumns(5);
            A(gridPresenter);
            if (albums != null) {
                adapter = new ArrayObjectAdapter(new ArtistPresenter());
            } else {
                adapter = new ArrayObjectAdapter(new CardPresenter());
            }

            // "see more" placeholder entries take the details passed in the intent
            if (songs != null) {
                for (int i = 0; i < songs.size(); i++) {
                    if (songs.get(i).title.startsWith(getString(R.string.see_more))) {
                        songs.get(i).title = title;
                        songs.get(i).artist.name = artistName;
                        songs.get(i).cover = cover;
                        if (albumTitle != null) {
                            songs.get(i).album.title = albumTitle;
                        }
                    }
                    adapter.p(songs.get(i));
                }
            } else if (albums != null) {
                for (int i = 0; i < albums.size(); i++) {
                    if (albums.get(i).title.startsWith(getString(R.string.see_more))) {
                        albums.get(i).title = albumTitle;
                        if (albumYear != null)
                            albums.get(i).year = albumYear;
                        if (albumArtist != null)
                            albums.get(i).artist = albumArtist;
                        albums.get(i).cover = albumCover;

                    }
                    adapter.p(albums.get(i));
                }
            } else if (artists != null) {
                for (int i = 0; i < artists.size(); i++) {
                    if (artists.get(i).name.startsWith(getString(R.string.see_more))) {
                        artists.get(i).name = artistNameOther;
                        artists.get(i).cover = artistCover;
                    }
                    adapter.p(artists.get(i));
                }
            }

            y(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        g(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });

        B(new ItemClickListener());
        C(new EmptySelectionListener());

    }

    private void showArtists(ArrayList<Artist> artists) {
        try {
            adapter = new ArrayObjectAdapter(new ArtistPresenter());
            for (int i = 0; i < artists.size(); i++) {
                adapter.p(artists.get(i));
            }

            y(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        g(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });

        B(new ItemClickListener());
        C(new EmptySelectionListener());

    }

    private void showSongs(ArrayList<Song> songs) {
        try {
            adapter = new ArrayObjectAdapter(new CardPresenter());
            searchSongs = songs;
            for (int i = 0; i < songs.size(); i++) {
                adapter.p(songs.get(i));
            }

            y(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        g(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });

        B(new ItemClickListener());
        C(new EmptySelectionListener());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("VerticalGridFragment", "onCreate");
        super.onCreate(savedInstanceState);

        final BackgroundManager backgroundManager = BackgroundManager.getInstance(getActivity());
        backgroundManager.attach(getActivity().getWindow());
        BackgroundTarget backgroundTarget = new BackgroundTarget(backgroundManager);

        // Get display metrics.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RequestCreator request = Picasso.with(getActivity())
                .load(R.drawable.home_background);
        request.h(metrics.widthPixels, metrics.heightPixels);
        request.a();
        request.into(backgroundTarget);

        h(getResources().getColor(R.color.search_background));
        f(getActivity().getResources().getDrawable(R.drawable.logo_title));
        Intent intent = getActivity().getIntent();
        isSearch = intent.getBooleanExtra("search", false);
        if (isSearch) {
            searchType = intent.getStringExtra("value");
            query = intent.getStringExtra("query");
            VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
            gridPresenter.setNumberOfColumns(5);
            A(gridPresenter);
            // Do a search
            loadSearchResults();

        } else {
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

            if (artist != null)
                songs = artist.songs;
            setupRows();
        }
    }

    private final class ItemClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof Song) {
                    Song song = (Song)item;
                if (isSearch) {
                    int indexQueue = 0;
                    for (int i = 0; i <= searchSongs.size(); i++) {
                        if (song.id.equals(searchSongs.get(i).id)) {
                            indexQueue = i;
                            break;
                        }
                    }
                    Intent testo = new Intent(getActivity(), TestoActivity.class);
                    testo.putExtra("song", song);
                    testo.putExtra("indexQueue", indexQueue);
                    testo.putExtra("queue", searchSongs);
                    startActivity(testo);
                } else {
                    if (artist == null) {
                        int indexQueue = 0;
                        for (int i = 0; i <= songs.size(); i++) {
                            if (song.id.equals(songs.get(i).id)) {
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
                        Intent testo = new Intent(getActivity(), DetailsActivity.class);
                        Log.e("VerticalGridFragment", "album id: " + song);
                        testo.putExtra("Movie", song);
                        startActivity(testo);
                    }
                }
            } else if (item instanceof Artist) {
                Artist clickedArtist = (Artist)item;
                Log.d("VerticalGridFragment", "Item2: " + item.toString());
                Intent intent = new Intent(getActivity(), ArtistDeatilsActivity.class);
                intent.putExtra("Movie", clickedArtist);
                Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        getActivity(),
                        ((ImageCardView)itemViewHolder.view).getMainImageView(),
                        "hero").toBundle();
                getActivity().startActivity(intent, bundle);
            } else if (item instanceof Album) {
                Album album = (Album) item;
                Intent intent = new Intent(getActivity(), AlbumActivity.class);
                Log.e("VerticalGridFragment", "album id: " + album.id);
                intent.putExtra("album", album);
                startActivity(intent);
            }
        }
    }

    private final class EmptySelectionListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        }
    }

    private class LoadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (getActivity() == null) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.g(true);

                switch (msg.arg1) {
                    case 0:
                        if (searchType.equals("song"))
                            new SongSearchTask().execute();
                        else
                            new ArtistSearchTask().execute();
                        break;
                    case 1:
                        builder.q(getActivity().getString(R.string.avviso));
                        builder.i(getActivity().getString(R.string.connessione_non_disponibile));
                        builder.d(true);

                        builder.n(getActivity().getString(R.string.ricarica),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                        HttpClient.checkConnection(getActivity(), new LoadHandler());
                                    }
                                });

                        builder.k(getActivity().getString(R.string.annulla),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                    }
                                });

                        Dialog errorDialog = builder.a();
                        if (getActivity() == null)
                            return;
                        errorDialog.show();
                        break;
                    case 2:
                        builder.q(getActivity().getString(R.string.avviso));
                        builder.i(getActivity().getString(R.string.ops_problema));
                        builder.d(true);

                        builder.n(getActivity().getString(R.string.ricarica),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                        HttpClient.checkConnection(getActivity(), new LoadHandler());
                                    }
                                });

                        builder.k(getActivity().getString(R.string.annulla),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                    }
                                });

                        errorDialog = builder.a();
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

    private class SongSearchTask extends AsyncTask<Void, Void, ArrayList<Song>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<Song> doInBackground(Void... voids) {
            if (VerticalGridFragment.this.getActivity() == null) {
                return null;
            }
            try {
                String content = HttpClient.fetchSongSearch(query);

                return AlbumParser.parseSongs(content);
            } catch (Exception eo) {
                eo.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Song> songs) {
            try {
                if (VerticalGridFragment.this.getActivity() == null)
                    return;
                if (songs == null) {
                    ErrorDialogs.showError(VerticalGridFragment.this.getActivity());
                } else {
                    showSongs(songs);
                }
            } catch (Exception v) {
                v.printStackTrace();
            }
        }
    }


    private class ArtistSearchTask extends AsyncTask<Void, Void, ArrayList<Artist>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<Artist> doInBackground(Void... voids) {
            if (VerticalGridFragment.this.getActivity() == null) {
                return null;
            }
            try {
                String content = HttpClient.fetchArtistSearch(query);

                return AlbumParser.parseArtists(content);
            } catch (Exception eo) {
                eo.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Artist> artists) {
            try {
                if (VerticalGridFragment.this.getActivity() == null)
                    return;
                if (artists == null) {
                    ErrorDialogs.showError(VerticalGridFragment.this.getActivity());
                } else {
                    showArtists(artists);
                }
            } catch (Exception v) {
                v.printStackTrace();
            }
        }
    }

}
