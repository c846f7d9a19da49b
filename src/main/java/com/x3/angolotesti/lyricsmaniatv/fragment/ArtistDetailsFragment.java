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

import androidx.leanback.app.g;
import androidx.leanback.widget.c_2;
import androidx.leanback.widget.d1;
import androidx.leanback.widget.g1;
import androidx.leanback.widget.i;
import androidx.leanback.widget.j0;
import androidx.leanback.widget.k;
import androidx.leanback.widget.k0;
import androidx.leanback.widget.l;
import androidx.leanback.widget.s0;
import androidx.leanback.widget.x0;
import androidx.leanback.widget.z;

import com.x3.angolotesti.lyricsmaniatv.MainActivity;
import com.x3.angolotesti.lyricsmaniatv.data.Album;
import com.x3.angolotesti.lyricsmaniatv.data.Artist;
import com.x3.angolotesti.lyricsmaniatv.data.Song;
import com.x3.angolotesti.lyricsmaniatv.parser.AlbumParser;
import com.x3.angolotesti.lyricsmaniatv.presenter.ArtistHeroPresenter;
import com.x3.angolotesti.lyricsmaniatv.presenter.ArtistPresenter;
import com.x3.angolotesti.lyricsmaniatv.ui.AlbumActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.DetailsActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.VerticalGridActivity;
import com.x3.angolotesti.lyricsmaniatv.util.ErrorDialogs;

import net.util.http.HttpClient;

import java.io.InputStream;

public class ArtistDetailsFragment extends g {

	private ProgressDialog progressDialog;
	private Artist artistData, artistDataCopy;
	private Artist currentArtist;

	private i presenterSelector;
	private c_2 rowsAdapter;
	private androidx.leanback.app.b_2 backgroundManager;
	private Drawable defaultBackground;
	private DisplayMetrics displayMetrics;

	private String albumTitle, albumYear, albumCover;
	private String songsTitle, songsAlbumTitle, songsCover;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("ArtistDetailsFragment", "onCreate ActivityDetailsFragment");
		super.onCreate(savedInstanceState);

		setupBackground();

		currentArtist = (Artist) getActivity().getIntent().getSerializableExtra("Movie");

		if (currentArtist != null) {
			j(currentArtist.name);
			setupAdapter();
			setupHeroRow();
			checkConnectionAndLoad();
			if (currentArtist.imageUrl != null) {
				if (currentArtist.imageUrl.equals("o"))
					backgroundManager.u(getResources().getDrawable(com.x3.angolotesti.R.drawable.home_background));
				else
					loadBackgroundImage(currentArtist.imageUrl);
			} else
				backgroundManager.u(getResources().getDrawable(com.x3.angolotesti.R.drawable.home_background));

			G(new ArtistDetailsFragment.ItemClickHandler());
		} else {
			Intent intent = new Intent(getActivity(), MainActivity.class);
			startActivity(intent);
		}
	}

	private void setupBackground() {
		backgroundManager = androidx.leanback.app.b_2.i(getActivity());
		backgroundManager.a(getActivity().getWindow());
		defaultBackground = getResources().getDrawable(com.x3.angolotesti.R.drawable.album_art);
		displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	}

	private void setupAdapter() {
		presenterSelector = new i();
		// Setup fragment
		rowsAdapter = new c_2(presenterSelector);
		F(rowsAdapter);
	}

	private void setupHeroRow() {
		l detailsPresenter = new l(new ArtistHeroPresenter());
		detailsPresenter.R(getResources().getColor(com.x3.angolotesti.R.color.brand_background));
		detailsPresenter.U(false);
		detailsPresenter.S(getActivity(), "hero");
		presenterSelector.c(k.class, detailsPresenter);
	}

	private void bindRows(Artist results) {
		artistData = results;
		artistDataCopy = results;

		String albumsTitle = getString(com.x3.angolotesti.R.string.albums);
		String topBraniTitle = getString(com.x3.angolotesti.R.string.top_brani);
		String similarArtistTitle = "Related Artists";
		String[] rowTitles = {albumsTitle, topBraniTitle, similarArtistTitle};

		for (int i = 0; i <= 3; i++) {
			if (i == 0) {
				c_2 listRowAdapter = new c_2(new ArtistPresenter());
				for (int j = 0; j < artistData.albums.size(); j++) {
					if (j <= 5) {
						listRowAdapter.p(artistData.albums.get(j));
					} else {
						albumTitle = artistData.albums.get(6).title;
						albumYear = artistData.albums.get(6).year;
						albumCover = artistData.albums.get(6).cover;
						artistData.albums.get(6).title = getString(com.x3.angolotesti.R.string.see_more);
						artistData.albums.get(6).year = "  ";
						listRowAdapter.p(artistData.albums.get(6));
						break;
					}
				}
				z header = new z(0, rowTitles[0]);
				rowsAdapter.p(new j0(header, listRowAdapter));
			} else if (i == 1) {
				c_2 listRowAdapter = new c_2(new ArtistPresenter());
				for (int j = 0; j < artistData.songs.size(); j++) {
					if (j <= 5) {
						listRowAdapter.p(artistData.songs.get(j));
					} else {
						songsTitle = artistData.songs.get(6).title;
						songsAlbumTitle = artistData.songs.get(6).album.title;
						songsCover = artistData.songs.get(6).cover;
						artistData.songs.get(6).title = getString(com.x3.angolotesti.R.string.see_more);
						artistData.songs.get(6).album.title = "  ";
						listRowAdapter.p(artistData.songs.get(6));
						break;
					}
				}
				z header = new z(1, rowTitles[1]);
				rowsAdapter.p(new j0(header, listRowAdapter));
			}
		}

	}
	
	private void setupDetailsPresenter() {
		presenterSelector.c(j0.class, new k0());
	}

	private void checkConnectionAndLoad() {
		HttpClient.checkConnection(getActivity(), new Handler() {
			@Override
			public void handleMessage(Message message) {
				try {

					androidx.appcompat.app.b_2.a_2 alertDialogBuilder = new androidx.appcompat.app.b_2.a_2(getActivity());
					alertDialogBuilder.g(true);
					switch (message.arg1) {
						case 0:
							(new LoadArtistTask()).execute();
							break;
						case 1:
							alertDialogBuilder.q(getString(com.x3.angolotesti.R.string.avviso));
							alertDialogBuilder.i(getString(com.x3.angolotesti.R.string.connessione_non_disponibile));
							alertDialogBuilder.d(true);
							alertDialogBuilder.n(getString(com.x3.angolotesti.R.string.ricarica), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									checkConnectionAndLoad();
								}
							});
							alertDialogBuilder.k(getString(com.x3.angolotesti.R.string.annulla), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
							// create alert dialog
							androidx.appcompat.app.b_2 alertDialog = alertDialogBuilder.a();

							// show it
							alertDialog.show();
							break;
						case 2:
							alertDialogBuilder.q(getString(com.x3.angolotesti.R.string.avviso));
							alertDialogBuilder.i(getString(com.x3.angolotesti.R.string.ops_problema));
							alertDialogBuilder.d(true);
							alertDialogBuilder.n(getString(com.x3.angolotesti.R.string.ricarica), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									checkConnectionAndLoad();
								}
							});
							alertDialogBuilder.k(getString(com.x3.angolotesti.R.string.annulla), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
							// create alert dialog
							androidx.appcompat.app.b_2 alertDialog2 = alertDialogBuilder.a();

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
	
	protected void loadBackgroundImage(String url) {
		c.a.a.b_2<String> bld = c.a.a.g.p(getActivity())
				.t(url)
				.z();
		
		bld.q();
		bld.u(defaultBackground);
		bld.i(new c.a.a.r.h.b_2<Bitmap>(displayMetrics.widthPixels, displayMetrics.heightPixels) {
			@Override
			public void b(Bitmap resource, c.a.a.r.g.c_2<? super Bitmap> glideAnimation) {
				backgroundManager.t(resource);
			}
		});
		
	}

	private final class ItemClickHandler implements s0 {
		@Override
		public void a(x0.a_2 itemViewHolder, Object item,
				g1.b_2 rowViewHolder, d1 row) {
			Log.e("ArtistDetailsFragment", "Artist Item: " + item.toString());
			try {
				int position = 0;
				if (item.toString().contains("Album")) {
					Album album = (Album) item;
					for (int i = 0; i <= artistData.albums.size(); i++) {
						if (album.id.equals(artistData.albums.get(i).id)) {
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
					for (int i = 0; i <= artistData.songs.size(); i++) {
						if (song.id.equals(artistData.songs.get(i).id)) {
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
						Intent intent = new Intent(getActivity(), DetailsActivity.class);
						intent.putExtra("Movie", song);
						startActivity(intent);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	private class LoadArtistTask extends AsyncTask<Void, Void, Artist> {

		@Override
		protected Artist doInBackground(Void... params) {
			if (currentArtist.albums.size() > 0)
				return currentArtist;
			else {
				try {
					InputStream streamToParse = HttpClient.openStream(currentArtist.url);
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
				if (getActivity() == null)
					return;

				if (result == null) {
					ErrorDialogs.showErrorDialog(getActivity());
				} else {
					if (progressDialog != null)
						progressDialog.dismiss();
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
