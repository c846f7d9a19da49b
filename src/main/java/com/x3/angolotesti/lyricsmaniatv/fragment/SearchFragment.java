/*
 * Leanback search screen that turns typed or spoken text into a delayed search, checks
 * connectivity, downloads combined song and artist results on a background task, and shows them as
 * up to two rows of cards. Each row holds at most five cards, and the fifth is relabelled as a
 * "see more" entry. The `query` field is set by the debounce step and read by the loader, the row
 * headers and the click handler. Parsed lists go from `songs`/`artists` into
 * `songQueue`/`artistQueue`, which the click listener later searches to turn a clicked card into a
 * position.
 */
package com.x3.angolotesti.lyricsmaniatv.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SpeechRecognitionCallback;

import androidx.appcompat.app.AlertDialog;

import com.dornenex.library.LyricsConnection;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.x3.angolotesti.R;
import com.x3.angolotesti.lyricsmaniatv.BackgroundTarget;
import com.x3.angolotesti.entity.Artist;
import com.x3.angolotesti.entity.Song;
import com.x3.angolotesti.lyricsmaniatv.presenter.CardPresenterHome;
import com.x3.angolotesti.lyricsmaniatv.parser.AlbumParser;
import com.x3.angolotesti.lyricsmaniatv.util.ErrorDialogs;
import com.x3.angolotesti.lyricsmaniatv.ui.ArtistDeatilsActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.TestoActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.VerticalGridActivity;

import java.io.InputStream;
import java.util.ArrayList;

public class SearchFragment extends androidx.leanback.app.SearchFragment
        implements androidx.leanback.app.SearchFragment.SearchResultProvider {

    /**
     * Request code for the speech recognizer activity, matched again in onActivityResult.
     */
    private static final int REQUEST_SPEECH = 16;

    /**
     * Rows shown under the search box; the same instance is handed to leanback through
     * getResultsAdapter and is cleared and refilled on each search.
     */
    private ArrayObjectAdapter rowsAdapter;

    /**
     * Parsed results of the latest fetch; both are set to null when the fetch or parse throws,
     * which onPostExecute reads as failure.
     */
    ArrayList<Song> songs;
    /**
     * Point at the same list objects as songs and artists once the rows are built, so the click
     * listener sees the relabelled fifth entry.
     */
    ArrayList<Song> songQueue;
    ArrayList<Artist> artists;
    ArrayList<Artist> artistQueue;

    /**
     * Kept in a field so a new load can dismiss a dialog still left from an earlier one.
     */
    ProgressDialog progressDialog;

    /**
     * Held in a field so the Picasso target stays reachable while the image loads, since Picasso
     * keeps only weak references to targets.
     */
    private Target backgroundTarget;
    private DisplayMetrics displayMetrics;

    /**
     * Last non-empty text accepted by scheduleSearch.
     */
    private String query;
    /**
     * The real title or name of the fifth result, saved before that entry is overwritten with the
     * "see more" label.
     */
    private String savedSongTitle;
    private String savedArtistTitle;

    /**
     * Created on the thread that builds the fragment, so the delayed search runs on that thread.
     */
    private final Handler searchHandler = new Handler();
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            loadSearchResults();
        }
    };

    /**
     * True only when the package manager reports the permission granted for this app's own
     * package.
     */
    private boolean hasPermission(final String permission) {
        final Context context = getActivity();
        return PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(
                permission, context.getPackageName());
    }

    /**
     * Each call cancels any pending search first. Typing "a", "ab", "abc" within a second
     * therefore gives one search for "abc", one second after the last change. Empty text or the
     * literal "nil" cancels the pending search and leaves query unchanged.
     */
    private void scheduleSearch(String recText) {
        searchHandler.removeCallbacks(searchRunnable);

        if (!TextUtils.isEmpty(recText) && !recText.equals("nil")) {
            query = recText;
            searchHandler.postDelayed(searchRunnable, 1000);
        }
    }

    /**
     * Attaches leanback's background manager to this window and loads the home drawable into it,
     * resized to the screen's pixel size and centre-cropped.
     */
    private void setupBackground() {
        BackgroundManager lbBackgroundManager = BackgroundManager.getInstance(getActivity());
        lbBackgroundManager.attach(getActivity().getWindow());
        backgroundTarget = new BackgroundTarget(lbBackgroundManager);
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        Picasso.with(getActivity())
                .load(R.drawable.home_background)
                .resize(displayMetrics.widthPixels, displayMetrics.heightPixels)
                .centerCrop()
                .into(backgroundTarget);
    }

    /**
     * True when at least one result row is present.
     */
    public boolean hasResults() {
        return rowsAdapter.size() > 0;
    }

    /**
     * Asks LyricsConnection for a connectivity check. The answer arrives as a Message on the
     * Handler created here, and its arg1 selects loading, a no-connection dialog or a generic
     * error dialog.
     */
    public void loadSearchResults() {
        LyricsConnection.checkConnection(getActivity(), new Handler() {
            @Override
            public void handleMessage(Message message) {
                // The check can finish after the fragment is detached; with no activity there is
                // nothing to show, so the reply is dropped.
                if(getActivity() == null) return;

                // If showing the progress dialog throws, for example because the window is gone,
                // the reply is abandoned and no load starts.
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.caricamento));
                    progressDialog.setCanceledOnTouchOutside(true);
                }catch(Exception e) {
                    return;
                }

                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setInverseBackgroundForced(true);

                // arg1: 0 = connection available, 1 = no connection, 2 = other problem
                switch(message.arg1) {
                    // Connection is fine: the progress dialog stays open while LoadTask fetches
                    // and builds the rows.
                    case 0:
                        new SearchFragment.LoadTask().execute();
                        break;

                    case 1:
                        dialog.setTitle(getString(R.string.avviso));
                        dialog.setMessage(getString(R.string.connessione_non_disponibile));
                        dialog.setCancelable(true);
                        // Retry runs the whole check again with the query that is already stored.
                        dialog.setPositiveButton(getString(R.string.ricarica), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                loadSearchResults();
                            }
                        });
                        dialog.setNegativeButton(getString(R.string.annulla), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.create().show();
                        progressDialog.dismiss();
                        break;

                    // Same retry and cancel dialog as the no-connection case, with a generic
                    // problem message.
                    case 2:
                        dialog.setTitle(getString(R.string.avviso));
                        dialog.setMessage(getString(R.string.ops_problema));
                        dialog.setCancelable(true);
                        dialog.setPositiveButton(getString(R.string.ricarica), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                loadSearchResults();
                            }
                        });
                        dialog.setNegativeButton(getString(R.string.annulla), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.create().show();
                        progressDialog.dismiss();
                        break;
                }
            }
        });
    }

    /**
     * Fetches and parses on a worker thread, then builds the rows from onPostExecute on the main
     * thread.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {

                // Fresh lists on every run, because the parser fills the lists it is given.
                songs = new ArrayList<>();
                artists = new ArrayList<>();

                InputStream is = LyricsConnection.getInputStreamSearchAll(query);
                AlbumParser.parseSearchResults(is, songs, artists);

            } catch (Exception exception) {
                exception.printStackTrace();
                // no answer: onPostExecute tells the user
                songs = null;
                artists = null;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void results) {
            try {

                // On failure the old rows are kept and an error dialog is shown instead.
                if(songs == null || artists == null) {
                    ErrorDialogs.show(getActivity());
                    return;
                }

                try {
                    // the rows of the last query go, even when this one finds nothing
                    rowsAdapter.clear();

                    // Songs and artists each get their own row-building task on the thread pool,
                    // so the two rows are built at the same time. Each row is added when its task
                    // finishes, in whichever order they complete.
                    if (songs.size() > 0) {

                        new AsyncTask<String, Void, ListRow>() {

                            String mQuery;

                            {
                                // Captures the query current when this task is created.
                                mQuery = query;

                            }

                            @Override
                            protected void onPreExecute() {
                                rowsAdapter.clear();

                            }

                            @Override
                            protected ListRow doInBackground(String... params) {
                                ArrayObjectAdapter songRowAdapter =
                                        new ArrayObjectAdapter(new CardPresenterHome());
                                // Same list object as songs, so the relabelling below also changes
                                // the entries the click listener searches.
                                songQueue = songs;
                                // Four songs are shown; the fifth card turns into a "see more" entry
                                for (int j = 0; j < songQueue.size(); j++) {
                                    // Example with 7 songs: indexes 0 to 3 are added unchanged. At
                                    // j = 4 the fifth song's title is saved, replaced by the
                                    // see-more text and its artist name blanked, then it is added
                                    // and the loop stops, giving 5 cards. With 4 or fewer songs no
                                    // see-more card appears.
                                    if (j <= 3) {
                                        songRowAdapter.add(songQueue.get(j));
                                    } else {
                                        savedSongTitle = songQueue.get(4).titolo;

                                        songQueue.get(4).titolo =
                                                getString(R.string.see_more);
                                        songQueue.get(4).artista.nome = "";

                                        songRowAdapter.add(songQueue.get(4));

                                        break;
                                    }
                                }
                                // The header text is formatted with the current query.
                                HeaderItem header = new HeaderItem(getString(R.string.canzoni, query));

                                return new ListRow(header, songRowAdapter);

                            }

                            @Override
                            protected void onPostExecute(ListRow row) {
                                // Runs on the main thread, so the shared adapter is changed only
                                // from the UI thread.
                                rowsAdapter.add(row);

                            }

                        }.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    // Artist row, built the same way as the song row.
                    if (artists.size() > 0) {
                        new AsyncTask<String, Void, ListRow>() {

                            String mQuery;

                            {
                                mQuery = query;
                            }

                            @Override
                            protected void onPreExecute() {
                                rowsAdapter.clear();

                            }

                            @Override
                            protected ListRow doInBackground(String... params) {
                                ArrayObjectAdapter artistRowAdapter =
                                        new ArrayObjectAdapter(new CardPresenterHome());

                                // Same list object as artists, so the renamed fifth artist is what
                                // the click listener matches against.
                                artistQueue = artists;

                                // Four artists are shown; the fifth card turns into a "see more" entry
                                for (int j = 0; j < artistQueue.size(); j++) {
                                    if (j <= 3) {
                                        artistRowAdapter.add(artistQueue.get(j));
                                    } else {
                                        // Only the name is replaced for artists; no other field is
                                        // blanked.
                                        savedArtistTitle =
                                                artistQueue.get(4).nome;


                                        artistQueue.get(4).nome =
                                                getString(R.string.see_more);

                                        artistRowAdapter.add(artistQueue.get(4));

                                        break;
                                    }
                                }

                                HeaderItem header = new HeaderItem(getString(R.string.artisti, query));

                                return new ListRow(header, artistRowAdapter);
                            }

                            @Override
                            protected void onPostExecute(ListRow row) {
                                rowsAdapter.add(row);
                            }

                        }.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    // Dismissed once both row tasks have been started, which can be before their
                    // rows appear.
                    progressDialog.dismiss();

                } catch (Exception exception) {
                    exception.printStackTrace();
                }

            }catch (Exception exception) {
                exception.printStackTrace();
            }
        }

    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        return rowsAdapter;
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        Log.i("SearchFragment", String.format("Search Query Text Change %s", newQuery));
        scheduleSearch(newQuery);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.i("SearchFragment", String.format("Search Query Text Submit %s", query));
        scheduleSearch(query);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SPEECH:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        setSearchQuery(data, true);
                        break;
                    case Activity.RESULT_CANCELED:
                        if (!hasResults()) {
                            // When a voice search ends with no results, we need to return to the
                            // previous activity. onBackPressed pops us off the back stack.
                            getActivity().onBackPressed();
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The adapter is created before this fragment registers itself as result provider, because
        // leanback asks the provider for its results adapter.
        super.onCreate(savedInstanceState);

        setupBackground();
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setSearchResultProvider(this);
        setOnItemViewClickedListener(new SearchFragment.ResultClickListener());

        // The custom speech callback is registered only when RECORD_AUDIO is not granted for the
        // app. It launches the recognizer activity and waits for its result.
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
                @Override
                public void recognizeSpeech() {
                    try {
                        startActivityForResult(getRecognizerIntent(), REQUEST_SPEECH);
                    } catch (ActivityNotFoundException e) {
                        // With no recognizer activity installed, the failure is only logged.
                        Log.e("SearchFragment", "Cannot find activity for speech recognizer", e);
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        // Drops any pending delayed search so that no search starts after the screen is left.
        searchHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Resolves a clicked card to a position in the matching queue and opens the related screen.
     */
    private final class ResultClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof Song) {
                Song song = (Song) item;
                Log.d("SearchFragment", "Song: " + song.toString());

                int i;
                int mIndexOfChoice = 0;
                // The first song with an equal title wins, and the index stays 0 when none
                // matches. The see-more card carries the see-more text, so it resolves to 4 unless
                // an earlier song has that same title.
                for (i = 0; i < songQueue.size(); i++) {
                    if (song.titolo.equals(songQueue.get(i).titolo)) {
                        mIndexOfChoice = i;
                        break;
                    }
                }

                // The fifth card is the "see more" entry
                if (mIndexOfChoice == 4) {
                    Intent vgIntent = new Intent(getActivity(), VerticalGridActivity.class);
                    vgIntent.putExtra("value", "song");
                    vgIntent.putExtra("search", true);
                    vgIntent.putExtra("query", query);
                    startActivity(vgIntent);
                } else {
                    Intent intent = new Intent(getActivity(), TestoActivity.class);
                    // The lyrics screen gets the song, its position and the whole list.
                    intent.putExtra("song", song);
                    intent.putExtra("indexQueue", mIndexOfChoice);
                    intent.putExtra("queue", songQueue);
                    startActivity(intent);
                }

            } else if (item instanceof Artist) {
                Artist artist = (Artist) item;
                Log.d("SearchFragment", "Item2: " + item.toString());

                int i;
                int mIndexOfChoice = 0;
                // Matched by name, with the same first-match and default-0 rules as songs.
                for (i = 0; i < artistQueue.size(); i++) {
                    if (artist.nome.equals(artistQueue.get(i).nome)) {
                        mIndexOfChoice = i;
                        break;
                    }
                }

                // The fifth card is the "see more" entry
                if (mIndexOfChoice == 4) {
                    Intent vgIntent = new Intent(getActivity(), VerticalGridActivity.class);
                    vgIntent.putExtra("value", "artist");
                    vgIntent.putExtra("search", true);
                    vgIntent.putExtra("query", query);
                    startActivity(vgIntent);
                } else {

                    Intent intent = new Intent(getActivity(), ArtistDeatilsActivity.class);
                    // Opens artist details with a shared-element transition on the card's main
                    // image, named "hero". This requires the card view to be an ImageCardView.
                    intent.putExtra("Movie", artist);
                    Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                            ((ImageCardView) itemViewHolder.view).getMainImageView(),
                            "hero").toBundle();
                    getActivity().startActivity(intent, bundle);
                }
            } else {
                // Any other item is shown as a toast and cast to String.
                Toast.makeText(getActivity(), ((String) item), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
