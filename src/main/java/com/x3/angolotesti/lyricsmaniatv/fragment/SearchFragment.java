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
import androidx.leanback.app.p;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SpeechRecognitionCallback;
import androidx.leanback.widget.s0;

import c.b.a.a_2;
import c.d.a.c0;
import c.d.a.t;

import com.x3.angolotesti.R;
import com.x3.angolotesti.lyricsmaniatv.BackgroundTarget;
import com.x3.angolotesti.lyricsmaniatv.model.Artist;
import com.x3.angolotesti.lyricsmaniatv.model.Song;
import com.x3.angolotesti.lyricsmaniatv.presenter.CardPresenter;
import com.x3.angolotesti.lyricsmaniatv.parser.AlbumParser;
import com.x3.angolotesti.lyricsmaniatv.util.ErrorDialogs;
import com.x3.angolotesti.lyricsmaniatv.ui.ArtistDeatilsActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.TestoActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.VerticalGridActivity;

import java.io.InputStream;
import java.util.ArrayList;

public class SearchFragment extends p implements p.i {

    private static final int REQUEST_SPEECH = 16;

    private ArrayObjectAdapter rowsAdapter;

    ArrayList<Song> songs;
    ArrayList<Song> songQueue;
    ArrayList<Artist> artists;
    ArrayList<Artist> artistQueue;

    ProgressDialog progressDialog;

    private c0 backgroundTarget;
    private DisplayMetrics displayMetrics;

    private String query;
    private String savedSongTitle;
    private String savedArtistTitle;

    private final Handler searchHandler = new Handler();
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            loadSearchResults();
        }
    };

    private boolean hasPermission(final String permission) {
        final Context context = getActivity();
        return PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(
                permission, context.getPackageName());
    }

    private void scheduleSearch(String recText) {
        searchHandler.removeCallbacks(searchRunnable);

        if (!TextUtils.isEmpty(recText) && !recText.equals("nil")) {
            query = recText;
            searchHandler.postDelayed(searchRunnable, 1000);
        }
    }

    private void setupBackground() {
        BackgroundManager lbBackgroundManager = BackgroundManager.getInstance(getActivity());
        lbBackgroundManager.attach(getActivity().getWindow());
        backgroundTarget = new BackgroundTarget(lbBackgroundManager);
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        t.q(getActivity())
                .j(R.drawable.home_background)
                .h(displayMetrics.widthPixels, displayMetrics.heightPixels)
                .a()
                .g(backgroundTarget);
    }

    public boolean hasResults() {
        return rowsAdapter.size() > 0;
    }

    public void loadSearchResults() {
        a_2.a(getActivity(), new Handler() {
            @Override
            public void handleMessage(Message message) {
                if(getActivity() == null) return;

                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.caricamento));
                    progressDialog.setCanceledOnTouchOutside(true);
                }catch(Exception e) {
                    return;
                }

                androidx.appcompat.app.b_2.a_2 dialog = new androidx.appcompat.app.b_2.a_2(getActivity());
                dialog.g(true);

                // arg1: 0 = connection available, 1 = no connection, 2 = other problem
                switch(message.arg1) {
                    case 0:
                        new SearchFragment.LoadTask().execute();
                        break;

                    case 1:
                        dialog.q(getString(R.string.avviso));
                        dialog.i(getString(R.string.connessione_non_disponibile));
                        dialog.d(true);
                        dialog.n(getString(R.string.ricarica), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                loadSearchResults();
                            }
                        });
                        dialog.k(getString(R.string.annulla), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.a().show();
                        progressDialog.dismiss();
                        break;

                    case 2:
                        dialog.q(getString(R.string.avviso));
                        dialog.i(getString(R.string.ops_problema));
                        dialog.d(true);
                        dialog.n(getString(R.string.ricarica), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                loadSearchResults();
                            }
                        });
                        dialog.k(getString(R.string.annulla), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.a().show();
                        progressDialog.dismiss();
                        break;
                }
            }
        });
    }

    private class LoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {

                songs = new ArrayList<>();
                artists = new ArrayList<>();

                InputStream is = a_2.g(query);
                AlbumParser.parseSearchResults(is, songs, artists);

            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void results) {
            try {

                if(songs == null || artists == null) {
                    ErrorDialogs.showErrorDialog(getActivity());
                    return;
                }

                try {

                    if (songs.size() > 0) {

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
                                rowsAdapter.clear();

                                ArrayObjectAdapter songRowAdapter =
                                        new ArrayObjectAdapter(new CardPresenter());
                                songQueue = songs;
                                // Four songs are shown; the fifth card turns into a "see more" entry
                                for (int j = 0; j < songQueue.size(); j++) {
                                    if (j <= 3) {
                                        songRowAdapter.add(songQueue.get(j));
                                    } else {
                                        savedSongTitle = songQueue.get(4).title;

                                        songQueue.get(4).title =
                                                getString(R.string.see_more);
                                        songQueue.get(4).artist.name = "";

                                        songRowAdapter.add(songQueue.get(4));

                                        break;
                                    }
                                }
                                HeaderItem header = new HeaderItem(getString(R.string.canzoni, query));

                                return new ListRow(header, songRowAdapter);

                            }

                            @Override
                            protected void onPostExecute(ListRow row) {
                                rowsAdapter.add(row);

                            }

                        }.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR);
                    }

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
                                        new ArrayObjectAdapter(new CardPresenter());

                                artistQueue = artists;

                                // Four artists are shown; the fifth card turns into a "see more" entry
                                for (int j = 0; j < artistQueue.size(); j++) {
                                    if (j <= 3) {
                                        artistRowAdapter.add(artistQueue.get(j));
                                    } else {
                                        savedArtistTitle =
                                                artistQueue.get(4).name;


                                        artistQueue.get(4).name =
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
    public ObjectAdapter c() {
        return rowsAdapter;
    }

    @Override
    public boolean a(String newQuery) {
        Log.i("SearchFragment", String.format("Search Query Text Change %s", newQuery));
        scheduleSearch(newQuery);
        return true;
    }

    @Override
    public boolean b(String query) {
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
                        p(data, true);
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
        super.onCreate(savedInstanceState);

        setupBackground();
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        s(this);
        o(new SearchFragment.ResultClickListener());

        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            t(new SpeechRecognitionCallback() {
                @Override
                public void recognizeSpeech() {
                    try {
                        startActivityForResult(g(), REQUEST_SPEECH);
                    } catch (ActivityNotFoundException e) {
                        Log.e("SearchFragment", "Cannot find activity for speech recognizer", e);
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        searchHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    private final class ResultClickListener implements s0 {
        @Override
        public void a(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof Song) {
                Song song = (Song) item;
                Log.d("SearchFragment", "Song: " + song.toString());

                int i;
                int mIndexOfChoice = 0;
                for (i = 0; i <= songQueue.size(); i++) {
                    if (song.title.equals(songQueue.get(i).title)) {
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
                for (i = 0; i <= artistQueue.size(); i++) {
                    if (artist.name.equals(artistQueue.get(i).name)) {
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
                    intent.putExtra("Movie", artist);
                    Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                            ((ImageCardView) itemViewHolder.view).getMainImageView(),
                            "hero").toBundle();
                    getActivity().startActivity(intent, bundle);
                }
            } else {
                Toast.makeText(getActivity(), ((String) item), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
