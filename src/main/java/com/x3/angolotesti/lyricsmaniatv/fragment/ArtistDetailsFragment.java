/*
 * Shows one artist on a leanback details screen. The Artist arrives as a serializable intent extra
 * and its photo sets the backdrop. A connection check then gates an AsyncTask that fills in albums
 * and songs when they are missing. Once loaded, bindRows builds an albums row and a top-songs row
 * of at most seven cards each. It turns the seventh card into a "see more" card and saves that
 * card's real values in fields. The click handler uses those fields and the card's position to
 * open the full grid, an album, or a song's lyrics.
 */
package com.x3.angolotesti.lyricsmaniatv.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.DetailsFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.DetailsOverviewRowPresenter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dornenex.library.LyricsConnection;
import com.x3.angolotesti.entity.Album;
import com.x3.angolotesti.entity.Artist;
import com.x3.angolotesti.entity.Song;
import com.x3.angolotesti.lyricsmaniatv.MainActivity;
import com.x3.angolotesti.lyricsmaniatv.parser.AlbumParser;
import com.x3.angolotesti.lyricsmaniatv.presenter.ArtistDetailsDescriptionPresenter;
import com.x3.angolotesti.lyricsmaniatv.presenter.CardPresenterArtist;
import com.x3.angolotesti.lyricsmaniatv.ui.AlbumActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.TestoActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.VerticalGridActivity;
import com.x3.angolotesti.lyricsmaniatv.util.ErrorDialogs;

import java.io.InputStream;

public class ArtistDetailsFragment extends DetailsFragment {

	/**
	 * Kept in a field so onPreExecute and onPostExecute can dismiss a dialog left over from an
	 * earlier load.
	 */
	private ProgressDialog progressDialog;
	/**
	 * bindRows sets both fields to the same object, so the see-more relabeling done there is
	 * visible through either one.
	 */
	private Artist artistData, artistDataCopy;
	private Artist currentArtist;

	private ClassPresenterSelector presenterSelector;
	private ArrayObjectAdapter rowsAdapter;
	private BackgroundManager backgroundManager;
	private Drawable defaultBackground;
	private DisplayMetrics displayMetrics;

	/**
	 * Original title, year and cover of the seventh album or song, saved before its card is
	 * relabeled as see-more and passed on when that card is clicked.
	 */
	private String albumTitle, albumYear, albumCover;
	private String songsTitle, songsAlbumTitle, songsCover;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("ArtistDetailsFragment", "onCreate ActivityDetailsFragment");
		super.onCreate(savedInstanceState);

		setupBackground();

		// The artist is read from the "Movie" extra. Without it the screen starts MainActivity
		// instead of building rows.
		currentArtist = (Artist) getActivity().getIntent().getSerializableExtra("Movie");

		if (currentArtist != null) {
			setTitle(currentArtist.nome);
			// setupAdapter must run before setupHeroRow, which registers its presenter on the
			// selector created there. setupBackground above has already created the
			// backgroundManager used below.
			setupAdapter();
			setupHeroRow();
			checkConnectionAndLoad();
			// A null photoUrl, or one equal to exactly "o", falls back to the home background. Any
			// other value is loaded as an image URL.
			if (currentArtist.photoUrl != null) {
				if (currentArtist.photoUrl.equals("o"))
					backgroundManager.setDrawable(getResources().getDrawable(com.x3.angolotesti.R.drawable.home_background));
				else
					loadBackgroundImage(currentArtist.photoUrl);
			} else
				backgroundManager.setDrawable(getResources().getDrawable(com.x3.angolotesti.R.drawable.home_background));

			setOnItemViewClickedListener(new ArtistDetailsFragment.ItemClickHandler());
		} else {
			Intent intent = new Intent(getActivity(), MainActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Attaches the background manager to the activity window and records the display size, which
	 * loadBackgroundImage uses as the target bitmap size.
	 */
	private void setupBackground() {
		backgroundManager = BackgroundManager.getInstance(getActivity());
		backgroundManager.attach(getActivity().getWindow());
		defaultBackground = getResources().getDrawable(com.x3.angolotesti.R.drawable.album_art);
		displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	}

	private void setupAdapter() {
		presenterSelector = new ClassPresenterSelector();
		// Setup fragment
		rowsAdapter = new ArrayObjectAdapter(presenterSelector);
		setAdapter(rowsAdapter);
	}

	/**
	 * Registers the presenter for DetailsOverviewRow items, using the shared element name "hero"
	 * for the enter transition.
	 */
	private void setupHeroRow() {
		DetailsOverviewRowPresenter detailsPresenter = new DetailsOverviewRowPresenter(new ArtistDetailsDescriptionPresenter());
		detailsPresenter.setBackgroundColor(getResources().getColor(com.x3.angolotesti.R.color.brand_background));
		detailsPresenter.setStyleLarge(false);
		detailsPresenter.setSharedElementEnterTransition(getActivity(), "hero");
		presenterSelector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);
	}

	/**
	 * Items 0 to 5 are added as they are. If a seventh item exists, it is relabeled in place and
	 * added last, and the loop stops. Example: ten albums give cards 0–5 plus a see-more card from
	 * album 6, and albums 7–9 get no card. With six or fewer, no see-more card appears. Only i
	 * values 0 and 1 build rows.
	 */
	private void bindRows(Artist results) {
		artistData = results;
		artistDataCopy = results;

		String albumsTitle = getString(com.x3.angolotesti.R.string.albums);
		String topBraniTitle = getString(com.x3.angolotesti.R.string.top_brani);
		String similarArtistTitle = "Related Artists";
		String[] rowTitles = {albumsTitle, topBraniTitle, similarArtistTitle};

		for (int i = 0; i <= 3; i++) {
			if (i == 0) {
				ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new CardPresenterArtist());
				for (int j = 0; j < artistData.albums.size(); j++) {
					if (j <= 5) {
						listRowAdapter.add(artistData.albums.get(j));
					} else {
						// The card shows the model object itself, so its title and year are
						// overwritten here after the originals are saved.
						albumTitle = artistData.albums.get(6).titolo;
						albumYear = artistData.albums.get(6).anno;
						albumCover = artistData.albums.get(6).linkCopertina;
						artistData.albums.get(6).titolo = getString(com.x3.angolotesti.R.string.see_more);
						artistData.albums.get(6).anno = "  ";
						listRowAdapter.add(artistData.albums.get(6));
						break;
					}
				}
				HeaderItem header = new HeaderItem(0, rowTitles[0]);
				rowsAdapter.add(new ListRow(header, listRowAdapter));
			} else if (i == 1) {
				ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new CardPresenterArtist());
				for (int j = 0; j < artistData.songs.size(); j++) {
					if (j <= 5) {
						listRowAdapter.add(artistData.songs.get(j));
					} else {
						// Same pattern for songs, except the album title is blanked instead of a
						// year. This assumes the seventh song has an album.
						songsTitle = artistData.songs.get(6).titolo;
						songsAlbumTitle = artistData.songs.get(6).album.titolo;
						songsCover = artistData.songs.get(6).coverUrl;
						artistData.songs.get(6).titolo = getString(com.x3.angolotesti.R.string.see_more);
						artistData.songs.get(6).album.titolo = "  ";
						listRowAdapter.add(artistData.songs.get(6));
						break;
					}
				}
				HeaderItem header = new HeaderItem(1, rowTitles[1]);
				rowsAdapter.add(new ListRow(header, listRowAdapter));
			}
		}

	}
	
	/**
	 * Called only after bindRows, so ListRow items get a presenter once the rows exist.
	 */
	private void setupDetailsPresenter() {
		presenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());
	}

	/**
	 * LyricsConnection reports a status in message.arg1. A value of 0 starts the load task. Values
	 * 1 and 2 show a warning whose reload button runs this check again. Any other value does
	 * nothing. Exceptions, such as from a detached fragment, are printed and ignored.
	 */
	private void checkConnectionAndLoad() {
		LyricsConnection.checkConnection(getActivity(), new Handler() {
			@Override
			public void handleMessage(Message message) {
				try {

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
					alertDialogBuilder.setInverseBackgroundForced(true);
					switch (message.arg1) {
						case 0:
							(new LoadArtistTask()).execute();
							break;
						case 1:
							alertDialogBuilder.setTitle(getString(com.x3.angolotesti.R.string.avviso));
							alertDialogBuilder.setMessage(getString(com.x3.angolotesti.R.string.connessione_non_disponibile));
							alertDialogBuilder.setCancelable(true);
							alertDialogBuilder.setPositiveButton(getString(com.x3.angolotesti.R.string.ricarica), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									checkConnectionAndLoad();
								}
							});
							alertDialogBuilder.setNegativeButton(getString(com.x3.angolotesti.R.string.annulla), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
							// create alert dialog
							AlertDialog alertDialog = alertDialogBuilder.create();

							// show it
							alertDialog.show();
							break;
						case 2:
							alertDialogBuilder.setTitle(getString(com.x3.angolotesti.R.string.avviso));
							alertDialogBuilder.setMessage(getString(com.x3.angolotesti.R.string.ops_problema));
							alertDialogBuilder.setCancelable(true);
							alertDialogBuilder.setPositiveButton(getString(com.x3.angolotesti.R.string.ricarica), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									checkConnectionAndLoad();
								}
							});
							alertDialogBuilder.setNegativeButton(getString(com.x3.angolotesti.R.string.annulla), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
							// create alert dialog
							AlertDialog alertDialog2 = alertDialogBuilder.create();

							// show it
							alertDialog2.show();
							break;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Loads the image as a bitmap center-cropped to the screen size and hands it to the background
	 * manager when it is ready. defaultBackground is given to Glide as the error drawable.
	 */
	protected void loadBackgroundImage(String url) {
		BitmapTypeRequest<String> bld = Glide.with(getActivity())
				.load(url)
				.asBitmap();
		
		bld.centerCrop();
		bld.error(defaultBackground);
		bld.into(new SimpleTarget<Bitmap>(displayMetrics.widthPixels, displayMetrics.heightPixels) {
			@Override
			public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
				backgroundManager.setBitmap(resource);
			}
		});
		
	}

	/**
	 * Tells albums from songs by whether the item's toString contains "Album". Anything else is
	 * cast to Song.
	 */
	private final class ItemClickHandler implements OnItemViewClickedListener {
		@Override
		public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
				RowPresenter.ViewHolder rowViewHolder, Row row) {
			Log.e("ArtistDetailsFragment", "Artist Item: " + item.toString());
			try {
				int position = 0;
				if (item.toString().contains("Album")) {
					Album album = (Album) item;
					// Finds the clicked card's index by id in the displayed list. Index 6 is the
					// see-more card, so it opens the grid with the whole album list and the saved
					// original values. Any other index opens that album.
					for (int i = 0; i <= artistData.albums.size(); i++) {
						if (album.idAlbum.equals(artistData.albums.get(i).idAlbum)) {
							position = i;
							break;
						}
					}
					if (position == 6) {
						Intent intent = new Intent(getActivity(), VerticalGridActivity.class);
						intent.putExtra("Album", artistDataCopy.albums);
						intent.putExtra("album_title", albumTitle);
						intent.putExtra("album_year", albumYear);
						intent.putExtra("album_cover", albumCover);
						startActivity(intent);
					} else {
						Intent intent = new Intent(getActivity(), AlbumActivity.class);
						intent.putExtra("album", album);
						startActivity(intent);
					}
				} else {
					Song song = (Song) item;
					// Same lookup for songs. The grid gets the whole artist, the saved values, and
					// "value" set to "song".
					for (int i = 0; i <= artistData.songs.size(); i++) {
						if (song.idSong.equals(artistData.songs.get(i).idSong)) {
							position = i;
							break;
						}
					}
					if (position == 6) {
						Intent intent = new Intent(getActivity(), VerticalGridActivity.class);
						intent.putExtra("artist_object", artistDataCopy);
						intent.putExtra("title", songsTitle);
						intent.putExtra("album_title", songsAlbumTitle);
						intent.putExtra("cover", songsCover);
						intent.putExtra("value", "song");
						startActivity(intent);
					} else {
						Intent intent = new Intent(getActivity(), TestoActivity.class);
						intent.putExtra("song", song);
						startActivity(intent);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	/**
	 * Loads the artist off the main thread.
	 */
	private class LoadArtistTask extends AsyncTask<Void, Void, Artist> {

		@Override
		protected Artist doInBackground(Void... params) {
			// If albums are already present, the artist needs no fetch. Otherwise the stream is
			// parsed into currentArtist in place. Any failure returns null, which onPostExecute
			// turns into an error dialog.
			if (currentArtist.albums.size() > 0)
				return currentArtist;
			else {
				try {
					InputStream streamToParse = LyricsConnection.getInputStreamArtist(currentArtist.idArtista);
					AlbumParser.parseArtist(streamToParse, currentArtist);
					return currentArtist;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}
		}

		@Override
		protected void onPostExecute(Artist result) {
			try {
				// The fragment may have been detached while loading. In that case nothing is
				// touched.
				if (getActivity() == null)
					return;

				if (progressDialog != null)
					progressDialog.dismiss();
				if (result == null) {
					ErrorDialogs.show(getActivity());
				} else {
					bindRows(result);
					setupDetailsPresenter();
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			try {
				// Dismissing first keeps a reload from stacking a second progress dialog.
				if (progressDialog != null)
					progressDialog.dismiss();

				progressDialog = ProgressDialog.show(getActivity(), null, getString(com.x3.angolotesti.R.string.caricamento));
				progressDialog.setCanceledOnTouchOutside(true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

	}
}
