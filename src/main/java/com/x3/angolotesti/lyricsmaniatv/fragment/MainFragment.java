/*
 * Builds the Leanback home browse screen and starts three connection checks whose handlers each
 * launch a background download of songs, albums or top artists. The song and album tasks only
 * store their lists in fields, while the artist task builds every row from those fields, its own
 * result and the favorites in the local database. So the song and album rows show only what had
 * arrived by then. Each preview row holds up to six real cards plus a seventh see-more card, which
 * the click listener recognises by position 6. onResume rebuilds just the favorites row when a
 * shared flag is set.
 */
package com.x3.angolotesti.lyricsmaniatv.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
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
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.dornenex.library.LyricsConnection;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import com.x3.angolotesti.lyricsmaniatv.BackgroundTarget;
import com.x3.angolotesti.lyricsmaniatv.database.SongDatabase;
import com.x3.angolotesti.entity.Album;
import com.x3.angolotesti.entity.Artist;
import com.x3.angolotesti.entity.Song;
import com.x3.angolotesti.lyricsmaniatv.entity.Config;
import com.x3.angolotesti.lyricsmaniatv.parser.AlbumParser;
import com.x3.angolotesti.lyricsmaniatv.presenter.CardPresenterHome;
import com.x3.angolotesti.lyricsmaniatv.ui.AlbumActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.ArtistDeatilsActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.SearchActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.TestoActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.VerticalGridActivity;
import com.x3.angolotesti.lyricsmaniatv.util.ErrorDialogs;

import java.util.ArrayList;

/**
 * Main browse screen with rows of songs, albums, artists and favorites.
 */
public class MainFragment extends BrowseFragment {
    private static final String TAG = "MainFragment";

    /**
     * songArtist, songTitle and songCover keep the seventh song's original artist, title and
     * cover, saved before RowsLoadTask overwrites that item as the see-more card, and are sent as
     * extras when that card opens the grid.
     */
    private String songArtist;
    private String songTitle;
    /**
     * albumTitle, albumArtist and albumCover play the same role for the seventh album.
     */
    private String albumTitle;
    /**
     * artistName and artistCover play the same role for the seventh artist; for artists only the
     * name is overwritten, so the photo stays on the see-more card.
     */
    private String artistName;
    private String songCover;
    private String albumCover;
    private String artistCover;
    private String albumArtist;

    /**
     * Shown by SongsLoadTask before the song download and dismissed in its onPostExecute; null
     * until the first such task runs.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the most recent song load started by SongsHandler; each success message replaces it
     * with a new task.
     */
    private SongsLoadTask songsTask;
    /**
     * Full lists from the three downloads, each empty from onActivityCreated until its task
     * succeeds, and passed whole to the grid screen by the see-more cards.
     */
    private ArrayList<Song> songs;
    private ArrayList<Artist> artists;
    private ArrayList<Album> albums;
    /**
     * The previews are assigned the same list objects as songs, albums and artists, so the
     * see-more relabelling at index 6 also changes the full lists; clicks look up a card's
     * position in these lists.
     */
    private ArrayList<Song> songPreview;
    private ArrayList<Artist> artistPreview;
    private ArrayList<Album> albumPreview;

    /**
     * Created by RowsLoadTask with header ids 0 songs, 1 albums, 2 artists and, when favorites
     * exist, 3 favorites; null until that task succeeds. A size of 4 is what tells onResume a
     * favorites row is present.
     */
    private ArrayObjectAdapter rowsAdapter;
    /**
     * Kept in a field because Picasso holds its targets only through weak references, so a target
     * held nowhere else could be collected before the image arrives.
     */
    private Target backgroundTarget;
    private DisplayMetrics displayMetrics;
    /**
     * Shared by every row; onResume reuses it for the rebuilt favorites row, so it is only set
     * once RowsLoadTask has run.
     */
    CardPresenterHome cardPresenter;
    /**
     * Header of the current favorites row, replaced each time that row is rebuilt.
     */
    HeaderItem favoritesHeader;

    /**
     * Each check reports back to its own handler, which starts its own download on success, so the
     * three tasks start in whatever order the handlers receive their messages.
     */
    private void registerLoadHandlers() {
        LyricsConnection.checkConnection(getActivity(), new SongsHandler());
        LyricsConnection.checkConnection(getActivity(), new AlbumsHandler());
        LyricsConnection.checkConnection(getActivity(), new RowsHandler());
    }

    /**
     * Attaches the Leanback background to this window, then has Picasso load the home drawable
     * resized to the display's pixel size and centre-cropped, so it fills the screen without
     * distortion; the bitmap is handed to BackgroundTarget, which wraps the background manager.
     */
    private void setupBackground() {
        // Attach the background manager to this window.
        BackgroundManager lbBackgroundManager = BackgroundManager.getInstance(getActivity());
        lbBackgroundManager.attach(getActivity().getWindow());
        backgroundTarget = new BackgroundTarget(lbBackgroundManager);

        // Width and height of the default display in pixels, for example 1920 by 1080 on a full-HD
        // screen, become the resize target below.
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        RequestCreator request = Picasso.with(getActivity())
                .load(com.x3.angolotesti.R.drawable.home_background);
        request.resize(displayMetrics.widthPixels,displayMetrics.heightPixels);
        request.centerCrop();
        request.into(backgroundTarget);
    }


    /**
     * Search opens SearchActivity; card clicks are routed to ItemClickListener, which chooses
     * between the grid and the detail screens.
     */
    private void setupActions() {
        // Set a listener for when the search icon has been clicked.
        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),
                        SearchActivity.class);
                startActivity(intent);
            }
        });

        // Set a listener for when the user has clicked on a card.
        setOnItemViewClickedListener(new ItemClickListener());
    }

    private void setupBranding() {
        // Show the logo in the title area.
        setBadgeDrawable(getActivity().getResources().getDrawable(com.x3.angolotesti.R.drawable.logo_title));
        // Header list is shown, and back from the rows returns focus to the headers.
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);
        // Set background colors.
        setBrandColor(getResources().getColor(com.x3.angolotesti.R.color.brand_background));
        setSearchAffordanceColor(getResources().getColor(com.x3.angolotesti.R.color.search_background));

    }

    /**
     * The lists are created before the connection checks so RowsLoadTask finds non-null songs and
     * albums even when their own downloads have not finished or have failed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        Log.i(TAG, "onCreate");
        super.onActivityCreated(savedInstanceState);
        songs = new ArrayList<>();
        artists = new ArrayList<>();
        albums = new ArrayList<>();
        setupBackground();
        setupBranding();
        registerLoadHandlers();
        setupActions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rebuilds only the favorites row, and only when the shared Config.db_updated flag is true;
     * otherwise the rows stay as built.
     */
    @Override
    public void onResume(){
        super.onResume();

        ArrayList<Song> favorites;
        try{
            if(!Config.db_updated) {
                return;
            }
            // The flag is cleared before the read, so a failed read or a missing adapter is not
            // retried until the flag is set again.
            Config.db_updated = false;

            SongDatabase dbHandler = new SongDatabase( getActivity().getApplicationContext() );
            dbHandler.open();
            favorites = dbHandler.getFavorites("titolo");
            dbHandler.close();
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }

        try {
            if (favorites.size() > 0) {



                // Rows 0 to 2 are always added by RowsLoadTask, so a size of 4 means a favorites
                // row exists; it is removed before adding the new one so the screen never holds
                // two favorites rows.
                if(rowsAdapter.size()==4){
                    rowsAdapter.remove(favoritesHeader);
                    // Index 3 is the existing favorites ListRow, the last row in the adapter.
                    rowsAdapter.remove(rowsAdapter.get(3));

                }

                ArrayObjectAdapter lista = new ArrayObjectAdapter(cardPresenter);
                for (int j = 0; j < favorites.size(); j++) {
                    lista.add(favorites.get(j));

                }
                // Header id 3 is what ItemClickListener checks to treat a click as a favorite and
                // rebuild its queue from the database.
                favoritesHeader = new HeaderItem(3, getString(com.x3.angolotesti.R.string.fav));
                rowsAdapter.add(new ListRow(favoritesHeader, lista));

            } else {

                // No favorites left: drop the existing fourth row, if any, and set the adapter
                // again so the screen redraws without it.
                if (rowsAdapter.size() == 4) {

                    rowsAdapter.remove(favoritesHeader);
                    rowsAdapter.remove(rowsAdapter.get(3));
                    setAdapter(rowsAdapter);

                }
            }
        } catch (Exception e) {
            // Any failure here, including rowsAdapter still being null because RowsLoadTask has
            // not finished, is printed and ignored; RowsLoadTask adds the favorites row itself
            // when it runs.
            e.printStackTrace();
        }
    }




    /**
     * Reacts to the outcome of a connection check: success starts SongsLoadTask, failure shows a
     * cancelable warning whose reload button runs the check again with a new SongsHandler, so the
     * user can retry until the connection works or they cancel.
     */
    private class SongsHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {


            try {

              // Messages can arrive after the fragment has detached, when there is no activity to
              // build dialogs or strings from.
              if(getActivity() == null)
                  return;



            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setInverseBackgroundForced(true);

            // 0: request completed, 1: connection error, 2: response error
            switch(msg.arg1) {

                case 0:
                    // The progress dialog is shown by the task itself in onPreExecute.
                    songsTask = new SongsLoadTask();
                    songsTask.execute();
                    break;

                case 1:

                    dialogBuilder.setTitle(getActivity().getString(com.x3.angolotesti.R.string.avviso));
                    dialogBuilder.setMessage(getActivity().getString(com.x3.angolotesti.R.string.connessione_non_disponibile));
                    dialogBuilder.setCancelable(true);
                    dialogBuilder.setPositiveButton(getActivity().getString(com.x3.angolotesti.R.string.ricarica), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Retry starts a fresh check whose result goes to a new handler and
                            // may show this dialog again.
                            LyricsConnection.checkConnection(getActivity(), new SongsHandler());
                        }
                    });
                    dialogBuilder.setNegativeButton(getActivity().getString(com.x3.angolotesti.R.string.annulla), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    Dialog dialog = dialogBuilder.create();
                    if(getActivity() == null) return;
                    dialog.show();
                    break;

                case 2:

                    dialogBuilder.setTitle(getActivity().getString(com.x3.angolotesti.R.string.avviso));
                    // Same dialog as the connection case, but with the generic problem message.
                    dialogBuilder.setMessage(getActivity().getString(com.x3.angolotesti.R.string.ops_problema));
                    dialogBuilder.setCancelable(true);
                    dialogBuilder.setPositiveButton(getActivity().getString(com.x3.angolotesti.R.string.ricarica), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            LyricsConnection.checkConnection(getActivity(), new SongsHandler());
                        }
                    });
                    dialogBuilder.setNegativeButton(getActivity().getString(com.x3.angolotesti.R.string.annulla), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    Dialog dialog2 = dialogBuilder.create();

                    if(getActivity() == null) return;

                    dialog2.show();
                    break;
            }

            }catch(Exception e){
                // Failures while building or showing a dialog are printed and dropped here rather
                // than thrown out of the message loop.
                e.printStackTrace();
            }

        }
    }

    /**
     * Same message codes and retry dialogs as SongsHandler, but success starts AlbumsLoadTask,
     * which shows no progress dialog.
     */
    private class AlbumsHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {




            if(getActivity() == null)
                return;

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setInverseBackgroundForced(true);

            // 0: request completed, 1: connection error, 2: response error
            switch(msg.arg1) {

                case 0:
                    // The task is not kept in a field.
                    new AlbumsLoadTask().execute();
                    break;

                case 1:

                    dialogBuilder.setTitle(getActivity().getString(com.x3.angolotesti.R.string.avviso));
                    dialogBuilder.setMessage(getActivity().getString(com.x3.angolotesti.R.string.connessione_non_disponibile));
                    dialogBuilder.setCancelable(true);
                    dialogBuilder.setPositiveButton(getActivity().getString(com.x3.angolotesti.R.string.ricarica), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Retry runs the check again with a new AlbumsHandler.
                            LyricsConnection.checkConnection(getActivity(), new AlbumsHandler());
                        }
                    });
                    dialogBuilder.setNegativeButton(getActivity().getString(com.x3.angolotesti.R.string.annulla), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.create().show();
                    break;

                case 2:

                    dialogBuilder.setTitle(getActivity().getString(com.x3.angolotesti.R.string.avviso));
                    dialogBuilder.setMessage(getActivity().getString(com.x3.angolotesti.R.string.ops_problema));
                    dialogBuilder.setCancelable(true);
                    dialogBuilder.setPositiveButton(getActivity().getString(com.x3.angolotesti.R.string.ricarica), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            LyricsConnection.checkConnection(getActivity(), new AlbumsHandler());
                        }
                    });
                    dialogBuilder.setNegativeButton(getActivity().getString(com.x3.angolotesti.R.string.annulla), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.create().show();
                    break;
            }
        }
    }

    /**
     * Success starts RowsLoadTask, the only task that builds and sets the row adapter, so until it
     * succeeds the screen has no rows.
     */
    private class RowsHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {


            if(getActivity() == null)
                return;

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setInverseBackgroundForced(true);

            // 0: request completed, 1: connection error, 2: response error
            switch(msg.arg1) {

                case 0:
                    // Started independently of the song and album loads, so it may build the rows
                    // before either of them has finished.
                    new RowsLoadTask().execute();
                    break;

                case 1:

                    dialogBuilder.setTitle(getActivity().getString(com.x3.angolotesti.R.string.avviso));
                    dialogBuilder.setMessage(getActivity().getString(com.x3.angolotesti.R.string.connessione_non_disponibile));
                    dialogBuilder.setCancelable(true);
                    dialogBuilder.setPositiveButton(getActivity().getString(com.x3.angolotesti.R.string.ricarica), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Retry runs the check again with a new RowsHandler.
                            LyricsConnection.checkConnection(getActivity(), new RowsHandler());
                        }
                    });
                    dialogBuilder.setNegativeButton(getActivity().getString(com.x3.angolotesti.R.string.annulla), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.create().show();
                    break;

                case 2:

                    dialogBuilder.setTitle(getActivity().getString(com.x3.angolotesti.R.string.avviso));
                    dialogBuilder.setMessage(getActivity().getString(com.x3.angolotesti.R.string.ops_problema));
                    dialogBuilder.setCancelable(true);
                    dialogBuilder.setPositiveButton(getActivity().getString(com.x3.angolotesti.R.string.ricarica), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            LyricsConnection.checkConnection(getActivity(), new RowsHandler());
                        }
                    });
                    dialogBuilder.setNegativeButton(getActivity().getString(com.x3.angolotesti.R.string.annulla), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.create().show();
                    break;
            }
        }
    }

    /**
     * Chooses the target screen from the clicked item's type, its row id and its position in the
     * matching list: position 6 is the see-more card and opens the full grid, any other position
     * opens a detail screen. Positions are found by comparing ids or names, and every exception is
     * printed and ignored.
     */
    private final class ItemClickListener implements OnItemViewClickedListener {

        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder,
                           Row row) {

            try {

                    if (item instanceof Song) {
                        Song song = (Song) item;
                        int index=0;

                        // Header id 0 is the song row built by RowsLoadTask.
                        if(row.getId() == 0) {

                            // The see-more card keeps its idSong, since only its title and artist
                            // name were overwritten, so it is matched at position 6.
                            for(int i=0; i<= songPreview.size() ; i++){
                                if (song.idSong.equals(songPreview.get(i).idSong)) {
                                    index = i;
                                    break;
                                }
                            }

                            // Position 6 can only be the see-more card, since real cards fill
                            // positions 0 to 5; the grid gets the full song list and the seventh
                            // song's saved title, artist and cover.
                            if(index == 6){
                                Intent intent = new Intent(getActivity(), VerticalGridActivity.class);
                                intent.putExtra("Song", songs);
                                intent.putExtra("value", "song");
                                intent.putExtra("title", songTitle  );
                                intent.putExtra("artist", songArtist);
                                intent.putExtra("cover", songCover);
                                startActivity(intent);
                            }else {

                                // Any other card opens the lyrics screen with the full song list
                                // as the queue and the card's position as the starting index;
                                // positions 0 to 5 line up with the queue because the preview is
                                // that same list.
                                Intent intent = new Intent(getActivity(), TestoActivity.class);
                                intent.putExtra("song", song);
                                intent.putExtra("indexQueue", index);
                                intent.putExtra("queue", songs);

                                startActivity(intent);
                            }


                        }else if(row.getId() == 3) {

                            // The queue is read fresh from the database rather than from the row,
                            // and the card's position is found by idSong in that list.
                            SongDatabase dbHandler = new SongDatabase( getActivity().getApplicationContext() );
                            dbHandler.open();
                            ArrayList<Song> favorites = dbHandler.getFavorites("titolo");
                            dbHandler.close();

                            for(int j=0; j<=favorites.size(); j++){
                                if (song.idSong.equals(favorites.get(j).idSong)) {
                                    index = j;
                                    break;
                                }
                            }


                            Intent intent = new Intent(getActivity(), TestoActivity.class);
                            intent.putExtra("song", song);
                            intent.putExtra("indexQueue", index);
                            intent.putExtra("queue", favorites);
                            startActivity(intent);



                        }



                    } else if (item instanceof Artist) {
                        Artist artist = (Artist) item;
                        int index=0;

                        Log.d(TAG, "Item2: " + item.toString());
                        // Artists are matched by nome; the see-more card is the same object as
                        // artists item 6, whose nome now holds the see-more text, so it still
                        // matches itself at position 6.
                        for(int i=0; i<=artistPreview.size(); i++){
                            if (artist.nome.equals(artistPreview.get(i).nome)) {
                                index = i;
                                break;
                            }
                        }
                        // The grid gets the full artist list plus the seventh artist's saved name
                        // and photo.
                        if(index == 6){
                            Intent intent = new Intent(getActivity(), VerticalGridActivity.class);
                            intent.putExtra("value","artist");
                            intent.putExtra("Artist", artists);
                            intent.putExtra("artist_nome", artistName);
                            intent.putExtra("artist_cover",artistCover);
                            startActivity(intent);
                        }else {



                            // The artist travels under the key "Movie", and the card's main image
                            // is passed as the shared element named "hero" so the framework
                            // animates it into the next screen.
                            Intent intent = new Intent(getActivity(), ArtistDeatilsActivity.class);
                            intent.putExtra("Movie", artist);
                            Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                                    ((ImageCardView) itemViewHolder.view).getMainImageView(),
                                    "hero").toBundle();
                            getActivity().startActivity(intent, bundle);
                        }
                    } else if (item instanceof Album) {
                        Album album = (Album) item;
                        int index=0;
                        Log.d(TAG, "Item3: " + item.toString());

                        for(int i=0; i<=albumPreview.size(); i++){
                            // Albums are matched by idAlbum, which the see-more relabelling leaves
                            // untouched.
                            if (album.idAlbum.equals(albumPreview.get(i).idAlbum)) {
                                index = i;
                                break;
                            }
                        }

                        // The grid gets the full album list plus the seventh album's saved title,
                        // artist and cover.
                        if(index == 6){

                            Intent intent = new Intent(getActivity(), VerticalGridActivity.class);
                            intent.putExtra("Album", albums);
                            intent.putExtra("album_title", albumTitle);
                            intent.putExtra("album_artist",albumArtist);
                            intent.putExtra("album_cover",albumCover);
                            intent.putExtra("value","album");
                            startActivity(intent);

                        }else {

                            // Any other album card opens the album screen for that single album.
                            Intent intent = new Intent(getActivity(), AlbumActivity.class);
                            intent.putExtra("album", album);

                            startActivity(intent);
                        }
                    } else if (item instanceof String) {

                    }

            }catch(Exception e){
                e.printStackTrace();
            }

        }
    }


    /**
     * Downloads the top artists in the background, then on the main thread builds every row from
     * that result, the current songs and albums fields and the database favorites, and installs
     * the adapter. A null result shows the shared error dialog and leaves any earlier rows in
     * place.
     */
    private class RowsLoadTask extends AsyncTask<Void, Void, ArrayList<Artist>> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected ArrayList<Artist> doInBackground(Void... params) {

            // Null signals failure; network and parser exceptions are swallowed so onPostExecute
            // can show the error dialog.
            ArrayList<Artist> res = null;

            try {
                res = AlbumParser.parseArtists(LyricsConnection.getInputStreamTopArtist());
            }
            catch(Exception e) {
                // ignored, will show connection error
            }

            return res;
        }

        @Override
        protected void onPostExecute(ArrayList<Artist> result) {

            try {
                if (result == null) {
                    ErrorDialogs.show(getActivity());
                    return;
                }


                artists = result;

                try {
                    // A new adapter each run, so a retry replaces the rows instead of appending a
                    // second set.
                    rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
                    cardPresenter = new CardPresenterHome();


                    // The loop index doubles as the header id, giving the ids 0 to 3 that onResume
                    // and the click listener rely on; i equal to 4 matches no branch.
                    for (int i = 0; i < 5; i++) {
                        if (i == 0) {

                            songPreview = songs;

                            ArrayObjectAdapter lista = new ArrayObjectAdapter(cardPresenter);
                            for (int j = 0; j < songPreview.size(); j++) {

                                // Positions 0 to 5 become cards; reaching position 6, which only
                                // happens when the list has seven or more items, turns item 6 into
                                // the see-more card and stops. For example 20 songs give six song
                                // cards plus one see-more card, while 4 songs give four cards and
                                // no see-more card.
                                if (j <= 5) {
                                    lista.add(songPreview.get(j));
                                } else {
                                    // The real title, artist and cover are saved before being
                                    // overwritten, since the item itself now carries the see-more
                                    // label.
                                    songTitle = songPreview.get(6).titolo;
                                    songArtist = songPreview.get(6).artista.nome;
                                    songCover = songPreview.get(6).coverUrl;
                                    songPreview.get(6).titolo = getString(com.x3.angolotesti.R.string.see_more);
                                    // The artist name is set to two spaces, so this card carries
                                    // only the see-more text as its title.
                                    songPreview.get(6).artista.nome = "  ";
                                    lista.add(songPreview.get(6));
                                    break;
                                }
                            }

                            HeaderItem header = new HeaderItem(i, getString(com.x3.angolotesti.R.string.testi_visti));
                            rowsAdapter.add(new ListRow(header, lista));
                        }else if(i == 1){

                            // Same preview scheme for albums; if the album download has not
                            // finished, albums is still the empty list from onActivityCreated and
                            // this row has no cards.
                            albumPreview = albums;
                            ArrayObjectAdapter lista = new ArrayObjectAdapter(cardPresenter);
                            for (int j = 0; j < albumPreview.size(); j++) {

                                if (j <= 5) {
                                    lista.add(albumPreview.get(j));
                                } else {
                                    albumTitle = albumPreview.get(6).titolo;
                                    albumArtist = albumPreview.get(6).nomeArtista;
                                    albumCover = albumPreview.get(6).linkCopertina;
                                    albumPreview.get(6).titolo = getString(com.x3.angolotesti.R.string.see_more);
                                    albumPreview.get(6).nomeArtista = "  ";
                                    lista.add(albumPreview.get(6));
                                    break;
                                }
                            }

                            HeaderItem header = new HeaderItem(i, getString(com.x3.angolotesti.R.string.top_album));
                            rowsAdapter.add(new ListRow(header, lista));

                        }else if (i == 2){

                            // Artists come from this task's own result, so this row always
                            // reflects the current download.
                            artistPreview = artists;
                            ArrayObjectAdapter lista = new ArrayObjectAdapter(cardPresenter);
                            for (int j = 0; j < artistPreview.size(); j++) {
                                if (j <= 5) {
                                    lista.add(artistPreview.get(j));
                                } else {
                                    artistName = artistPreview.get(6).nome;
                                    artistCover = artistPreview.get(6).photoUrl;
                                    artistPreview.get(6).nome = getString(com.x3.angolotesti.R.string.see_more);
                                    lista.add(artistPreview.get(6));
                                    break;
                                }
                            }

                            HeaderItem header = new HeaderItem(i, getString(com.x3.angolotesti.R.string.top_artisti));
                            rowsAdapter.add(new ListRow(header, lista));
                        }else if(i == 3){


                            // Favorites are read on the main thread; the row is added only when
                            // there is at least one, so the adapter ends with three or four rows.
                            SongDatabase dbHandler = new SongDatabase( getActivity().getApplicationContext() );
                            dbHandler.open();
                            ArrayList<Song> favorites = dbHandler.getFavorites("titolo");
                            dbHandler.close();

                            if(favorites.size() > 0) {
                                ArrayObjectAdapter lista = new ArrayObjectAdapter(cardPresenter);
                                for (int j = 0; j < favorites.size(); j++) {
                                    lista.add(favorites.get(j));
                                }
                                favoritesHeader = new HeaderItem(i, getString(com.x3.angolotesti.R.string.fav));
                                rowsAdapter.add(new ListRow(favoritesHeader, lista));
                            }

                        }


                    }
                    setAdapter(rowsAdapter);

                } catch (Exception e) {
                    // A failure while building the rows is printed, and the new adapter is not
                    // set, leaving the screen with its previous rows, if any.
                    e.printStackTrace();

                }

            }catch(Throwable t) {
                // ignored
            }
        }
    }

    /**
     * Downloads the home song list behind a cancelable progress dialog and stores it in songs. It
     * never touches the rows, so these songs appear only if RowsLoadTask builds the rows
     * afterwards. An empty list gets the same connection warning and reload button as
     * SongsHandler.
     */
    private class SongsLoadTask extends AsyncTask<Void, Void, ArrayList<Song>> {

        @Override
        protected void onPreExecute() {
            if(getActivity() != null) {
                // Indeterminate, cancelable and without a title; skipped when the fragment has no
                // activity.
                progressDialog = ProgressDialog.show(getActivity(), null, getString(com.x3.angolotesti.R.string.caricamento), true,true);
            }
        }

        @Override
        protected ArrayList<Song> doInBackground(Void... params) {

            ArrayList<Song> res = null;

            try {
                // getActivity() is read on the background thread here to give the request its
                // context.
                res = AlbumParser.parseSongs(LyricsConnection.getInputStreamTopHomeSong(getActivity()));
            }
            catch(Exception e) {
                e.printStackTrace();
                // ignored, will show connection error
            }

            return res;
        }

        @Override
        protected void onPostExecute(ArrayList<Song> result) {

            try {
                    // Dismissed before any other check so every exit path below, errors included,
                    // removes the spinner.
                    if(progressDialog != null)
                        progressDialog.dismiss();

                    if(isCancelled()) {
                        // cancelled from outside
                        return;
                    }

                    // Null means the download or the parse threw in doInBackground.
                    if (result == null) {
                        ErrorDialogs.show(getActivity());
                        return;
                    }

                    songs = result;

                    // A successful but empty response is still treated as a problem, and reload
                    // starts a new connection check.
                    if (songs.size() == 0) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        dialogBuilder.setInverseBackgroundForced(true);
                        dialogBuilder.setTitle(getActivity().getString(com.x3.angolotesti.R.string.avviso));
                        dialogBuilder.setMessage(getActivity().getString(com.x3.angolotesti.R.string.connessione_non_disponibile));
                        dialogBuilder.setCancelable(true);
                        dialogBuilder.setPositiveButton(getActivity().getString(com.x3.angolotesti.R.string.ricarica), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                LyricsConnection.checkConnection(getActivity(), new SongsHandler());
                            }
                        });
                        dialogBuilder.setNegativeButton(getActivity().getString(com.x3.angolotesti.R.string.annulla), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });


                        Dialog dialog = dialogBuilder.create();
                        if(getActivity() == null) return;
                        dialog.show();
                    }

            }catch(Throwable t) {
                // ignored
            }

        }
    }

    /**
     * Downloads the top albums and only stores them in albums. The album row is filled from this
     * field by RowsLoadTask, so albums that arrive after the rows are built stay hidden until the
     * rows are built again.
     */
    private class AlbumsLoadTask extends AsyncTask<Void, Void, ArrayList<Album>> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected ArrayList<Album> doInBackground(Void... params) {

            ArrayList<Album> res = null;

            try {
                res = AlbumParser.parseAlbums(LyricsConnection.getInputStreamTopAlbum());
            }
            catch(Exception e) {
                // ignored, will show connection error
            }

            return res;
        }

        @Override
        protected void onPostExecute(ArrayList<Album> result) {

            try {

                if(getActivity() == null) {
                    // not attached to an activity
                    return;
                }

                if (result == null) {
                    ErrorDialogs.show(getActivity());
                    return;
                }

                // No row is updated here; the list waits for the next RowsLoadTask.
                albums = result;





            }catch(Throwable t) {
                // ignored
            }

        }
    }
}
