/*
 * Shows a song's lyrics on a watch-style page, either as two synced lines (current and next) or as
 * a full scrolling text, styled for round or square screens by Config.isSquare. All song data
 * comes in through static Config fields; main_method runs when the view is created and again on
 * each lyrics broadcast, and it first stops the other lyrics screens. In synced live mode a
 * SongCountDownTimer writes the elapsed song time into Config.currenttimeinapp, and a Handler task
 * polls that value every 200 ms. It then picks the line whose start time in tempi brackets it.
 * Receivers are registered in onResume and dropped in onPause and onDestroy.
 */
package com.x3.angolotesti.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.x3.angolotesti.LyricsActivity;
import com.x3.angolotesti.LyricsInbuiltActivity;
import com.x3.angolotesti.MyApplication;
import com.x3.angolotesti.R;
import com.x3.angolotesti.utils.Config;
import com.x3.angolotesti.views.TypefacedTextView;

import java.util.ArrayList;

/**
 * The view references, timer and polling task are static, so static calls such as pause() and the
 * polling task act on whichever instance last ran onCreateView.
 */
public class TestoIntFragment extends Fragment {
	View view;

	public static ImageView iv_bg;
	public static TypefacedTextView artist, title, linea1_circle,
			linea1_square, linea2_circle, linea2_square, linea3;
	public static ScrollView scrollView;
	public static RelativeLayout rl_lyrics, rl_header;
	public static LinearLayout ll_synch_square, ll_synch_circle;

	/**
	 * The no-argument Handler binds to the looper of the thread that first loads this class;
	 * main_method replaces it with a fresh Handler on the UI thread in the synced branch.
	 */
	private static Handler progressBarHandler = new Handler();
	/**
	 * Rebuilt on every live refresh; the old instance must be removed from the handler before this
	 * field is reassigned, or it can no longer be cancelled.
	 */
	public static Runnable mUpdateTimeTask;

	/**
	 * At most one timer is kept; any earlier one is cancelled before a new one is stored here.
	 */
	public static SongCountDownTimer countDownTimer;
	/**
	 * Start times in milliseconds of the synced lines; index i pairs with index i of the polling
	 * task's line list, whose index 0 is the "..." placeholder.
	 */
	public static ArrayList<Integer> tempi;

	/**
	 * Only stops the elapsed-time counter; a running polling task keeps reposting but sees a
	 * frozen Config.currenttimeinapp, so the shown lines stop changing.
	 */
	public static void pause() {
		Log.e("pos", ":TestoFragment");
		if (countDownTimer != null)
			countDownTimer.cancel();
	}

	/**
	 * Requires the fragment to be attached, since getActivity() and view are used without null
	 * checks.
	 */
	public void main_method() {

		// The other screens are paused inside a try, so a failure there does not block this
		// refresh.
		try {
			TestoExtFragment.pause();
			LyricsInbuiltActivity.pause();
			LyricsActivity.pause();
		} catch (Exception e) {
			e.printStackTrace();
		}

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (!Config.isSquare) {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						scrollView.setVerticalFadingEdgeEnabled(true);
						scrollView.setFadingEdgeLength(100);
					}
					linea1_circle.setTextSize(17);
					rl_lyrics.setBackgroundResource(R.drawable.smartwatch_bg);

					linea2_circle.setTextColor(getResources().getColor(
							R.color.black));
					linea3.setTextColor(getResources().getColor(R.color.black));
				} else {

					// These locals shadow the static artist and title only inside this block; note
					// that tv_title_square receives Config.artist and tv_artist_square receives
					// Config.title.
					TypefacedTextView artist, title;
					artist = (TypefacedTextView) view
							.findViewById(R.id.tv_title_square);
					title = (TypefacedTextView) view
							.findViewById(R.id.tv_artist_square);
					// The square header replaces the regular title views only for unsynced lyrics.
					if (!Config.isSynched) {
						artist.setVisibility(View.VISIBLE);
						title.setVisibility(View.VISIBLE);
						TestoIntFragment.artist.setVisibility(View.GONE);
						TestoIntFragment.title.setVisibility(View.GONE);
						title.setText(Config.title);
						artist.setText(Config.artist);
					}

					rl_header.setPadding(0, 0, 0, 0);
					scrollView.fullScroll(ScrollView.FOCUS_UP);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						scrollView.setVerticalFadingEdgeEnabled(true);
						scrollView.setFadingEdgeLength(80);
					}

					linea1_square.setTextSize(14);
					rl_lyrics.setBackgroundResource(R.drawable.smartwatch_top);

					linea2_square.setTextColor(getResources().getColor(
							R.color.white));

					linea3.setTextColor(getResources().getColor(R.color.white));
				}

				// Config.bitmap is preferred; otherwise Config.byte_fragment is decoded, and if
				// that array is null the exception is caught and the image is left unchanged.
				Bitmap bitmap = Config.bitmap;
				try {
					if (bitmap != null) {
						iv_bg = (ImageView) view.findViewById(R.id.iv_bg);
						iv_bg.setImageBitmap(bitmap);
					} else {
						Bitmap bitmapDisplay;
						byte[] byteArray;

						byteArray = Config.byte_fragment;
						bitmapDisplay = BitmapFactory.decodeByteArray(
								byteArray, 0, byteArray.length);

						iv_bg = (ImageView) view.findViewById(R.id.iv_bg);
						iv_bg.setImageBitmap(bitmapDisplay);
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}

				// When not playing and pendingintent is "yes", a static snapshot of Config.line1
				// and line2 is shown; every other case takes the live path below.
				if (!Config.isPlaying && Config.pendingintent.equals("yes")) {
					try {
						title.setText(Config.title);
						artist.setText(Config.artist);
						if (Config.isSynched) {
							if (!Config.isSquare) {
								ll_synch_circle.setVisibility(View.VISIBLE);
								ll_synch_square.setVisibility(View.GONE);
								scrollView.setVisibility(View.GONE);
								linea1_circle.setText(Config.line1);
								linea2_circle.setText(Config.line2);
							} else {
								ll_synch_square.setVisibility(View.VISIBLE);
								ll_synch_circle.setVisibility(View.GONE);
								scrollView.setVisibility(View.GONE);
								linea1_square.setText(Config.line1);
								linea2_square.setText(Config.line2);
							}
						} else {
							linea3.setText(Config.lyrics_fragment);
							ll_synch_circle.setVisibility(View.GONE);
							ll_synch_square.setVisibility(View.GONE);
							scrollView.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Returning here skips the timer and polling task, so the snapshot lines never
					// advance.
					return;
				} else {

					try {
						title.setText(Config.title);
						artist.setText(Config.artist);

						if (Config.isSynched) {
							if (!Config.isSquare) {
								ll_synch_circle.setVisibility(View.VISIBLE);
								ll_synch_square.setVisibility(View.GONE);
							} else {
								ll_synch_square.setVisibility(View.VISIBLE);
								ll_synch_circle.setVisibility(View.GONE);
							}
							scrollView.setVisibility(View.GONE);

							// the old timings go, unless they are the song's own (Config's list)
							if (tempi != null && tempi != Config.tempi_fragment)
								tempi.clear();

							tempi = Config.tempi_fragment;

							if (countDownTimer != null)
								countDownTimer.cancel();

							// Example: duration 200000 and current 50000 give time 150000 and a
							// 148900 ms countdown. The first tick then reports 200000 - 148900 =
							// 51100, so the lines lead playback by 1100 ms ("no" uses 1350). Any
							// other value starts no timer, and a null value throws and is caught
							// below.
							if (Config.pendingintent.equals("yes")) {
								time = Config.duration_fragment
										- Config.mobileinapp_currenttime;
								countDownTimer = new SongCountDownTimer(
										time - 1100, 1);
								countDownTimer.start();
							} else if (Config.pendingintent.equals("no")) {
								countDownTimer = new SongCountDownTimer(
										Config.duration_fragment
												- Config.mobileinapp_currenttime
												- 1350, 1);
								countDownTimer.start();
							}

							// Removing the old task first keeps two polling loops from running at
							// once.
							if (progressBarHandler != null) {
								progressBarHandler
										.removeCallbacks(mUpdateTimeTask);
								progressBarHandler = new Handler();
							}
						} else {
							linea3.setText(Config.lyrics_fragment);
							ll_synch_square.setVisibility(View.GONE);
							ll_synch_circle.setVisibility(View.GONE);
							scrollView.setVisibility(View.VISIBLE);
							if (progressBarHandler != null) {
								progressBarHandler
										.removeCallbacks(mUpdateTimeTask);
							}
						}

					}

					catch (Exception e1) {
						e1.printStackTrace();
					}
					try {
						// Shows the current and next synced line, polling every 200 ms
						mUpdateTimeTask = new Runnable() {

							public void run() {
								// Builds the line list: "..." first, then each trimmed line longer
								// than one character. For example, "Hello\n\n a \nWorld" gives
								// ["...", "Hello", "World"].
								String lyricsrMethod = Config.lyrics_fragment;
								if (lyricsrMethod != null) {
									String lyricsarr[] = lyricsrMethod
											.split("\n");

									new ArrayList<Integer>();
									ArrayList<String> lyricsarrlist = new ArrayList<String>();

									lyricsarrlist.remove(lyricsarr);
									lyricsarrlist.clear();
									lyricsarrlist.add("...");
									for (int i = 0; i < lyricsarr.length; i++) {
										lyricsarr[i] = lyricsarr[i].trim();
										if (!lyricsarr[i].equals("")
												&& lyricsarr[i].length() > 1)
											lyricsarrlist.add(lyricsarr[i]);
									}
						// Elapsed song position in ms, as written by SongCountDownTimer.onTick.
						long currenttimeinapp = Config.currenttimeinapp;
						try {
							// Returning without reposting ends the polling loop.
							if (TestoIntFragment.tempi == null)
								return;
							// Linear scan for the slot tempi[i] <= t < tempi[i+1]; with tempi [0,
							// 5000, 9000] and t 6200, i is 1, so line one shows list[1] and line
							// two list[2]. Past the last start time, the last line is shown with a
							// blank second line.
							for (int i = 0; i < TestoIntFragment.tempi.size();	i++) {
									if (i == TestoIntFragment.tempi.size() - 1) {
										if (currenttimeinapp >= TestoIntFragment.tempi.get(i)) {
											if (i < lyricsarrlist.size()) {
												linea1_circle.setText(lyricsarrlist.get(i));
												linea1_square.setText(lyricsarrlist.get(i));
											}
											linea2_circle.setText("");

											linea2_square.setText("");
										}
										break;
									}

									if (currenttimeinapp >= TestoIntFragment.tempi.get(i)
											&& currenttimeinapp < TestoIntFragment.tempi
													.get(i + 1)) {
										if (i < lyricsarrlist.size()) {
											linea1_circle.setText(lyricsarrlist.get(i));
											linea1_square.setText(lyricsarrlist.get(i));
										}
										if (i + 1 < lyricsarrlist.size()) {
											linea2_circle.setText(lyricsarrlist.get(i + 1));
											linea2_square.setText(lyricsarrlist.get(i + 1));
										} else {
											linea2_circle.setText("");
											linea2_square.setText("");
										}
										break;
									}

								    }

									} catch (IndexOutOfBoundsException e) {
										// Any out-of-range index clears the timings and stops
										// polling for good.
										if (tempi != null)
											tempi.clear();
										if (progressBarHandler != null)
											progressBarHandler.removeCallbacks(mUpdateTimeTask);
										return;
									}

									// Reached only while lyrics are non-null, so null lyrics also
									// end the loop.
									progressBarHandler.postDelayed(this, 200);
								}
							}
						};
						// The first poll runs 100 ms after posting.
						progressBarHandler.postDelayed(mUpdateTimeTask, 100);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Every view must be cached into the static fields before main_method runs below, since it
		// reads them right away.
		view = inflater.inflate(R.layout.activity_lyrics, container, false);
		Config.isHtc = false;
		Config.isFirstTime = false;
		ll_synch_square = (LinearLayout) view
				.findViewById(R.id.ll_synch_square);
		ll_synch_circle = (LinearLayout) view.findViewById(R.id.ll_synch_circle);
		rl_lyrics = (RelativeLayout) view.findViewById(R.id.rl_lyrics);
		rl_header = (RelativeLayout) view.findViewById(R.id.rl_title);
		scrollView = (ScrollView) view.findViewById(R.id.scroll);
		linea1_circle = (TypefacedTextView) view
				.findViewById(R.id.tv_text1_circle);
		linea2_circle = (TypefacedTextView) view
				.findViewById(R.id.tv_text2_circle);

		linea1_square = (TypefacedTextView) view
				.findViewById(R.id.tv_text1_square);
		linea2_square = (TypefacedTextView) view
				.findViewById(R.id.tv_text2_square);

		linea3 = (TypefacedTextView) view.findViewById(R.id.tv_text3);
		artist = (TypefacedTextView) view.findViewById(R.id.tv_title);
		title = (TypefacedTextView) view.findViewById(R.id.tv_artist);
		main_method();
		return view;
	}

	/**
	 * Each lyrics broadcast rebuilds the page from the current Config values.
	 */
	private BroadcastReceiver testoAction = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			main_method();
		}
	};

	/**
	 * Applies the same screen styling and background as main_method, but always swaps in the
	 * square header and shows the no-lyrics text without touching the timer or polling task.
	 */
	private BroadcastReceiver nolyricsAction = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (!Config.isSquare) {
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								scrollView.setVerticalFadingEdgeEnabled(true);
								scrollView.setFadingEdgeLength(100);
							}
							linea1_circle.setTextSize(17);
							rl_lyrics
									.setBackgroundResource(R.drawable.smartwatch_bg);

							linea2_circle.setTextColor(getResources().getColor(
									R.color.black));
							linea3.setTextColor(getResources().getColor(
									R.color.black));
						} else {

							TypefacedTextView artist, title;
							artist = (TypefacedTextView) view
									.findViewById(R.id.tv_title_square);
							title = (TypefacedTextView) view
									.findViewById(R.id.tv_artist_square);

							artist.setVisibility(View.VISIBLE);
							title.setVisibility(View.VISIBLE);
							TestoIntFragment.artist.setVisibility(View.GONE);
							TestoIntFragment.title.setVisibility(View.GONE);
							title.setText(Config.title);
							artist.setText(Config.artist);
							rl_header.setPadding(0, 0, 0, 0);
							scrollView.fullScroll(ScrollView.FOCUS_UP);
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								scrollView.setVerticalFadingEdgeEnabled(true);
								scrollView.setFadingEdgeLength(80);
							}
							linea1_square.setTextSize(14);
							rl_lyrics
									.setBackgroundResource(R.drawable.smartwatch_top);

							linea2_square.setTextColor(getResources().getColor(
									R.color.white));

							linea3.setTextColor(getResources().getColor(
									R.color.white));

						}

						Bitmap bitmap = Config.bitmap;
						try {
							if (bitmap != null) {
								iv_bg = (ImageView) view.findViewById(R.id.iv_bg);
								iv_bg.setImageBitmap(bitmap);
							} else {
								Bitmap bitmapDisplay;
								byte[] byteArray;

								byteArray = Config.byte_fragment;
								bitmapDisplay = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

								iv_bg = (ImageView) view.findViewById(R.id.iv_bg);
								iv_bg.setImageBitmap(bitmapDisplay);
							}
						} catch (Exception e2) {
							e2.printStackTrace();
						}

						title.setText(Config.title);
						artist.setText(Config.artist);
						linea3.setText(getResources().getString(
								R.string.no_testo));
						ll_synch_circle.setVisibility(View.GONE);
						ll_synch_square.setVisibility(View.GONE);
						scrollView.setVisibility(View.VISIBLE);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering a receiver that onPause already removed throws IllegalArgumentException,
		// which is swallowed here.
		try {
			getActivity().unregisterReceiver(testoAction);
			getActivity().unregisterReceiver(nolyricsAction);
		} catch (Throwable e1) {
		}
		// the timer and the update task are static: a newer page may hold them already
		if (linea3 == view.findViewById(R.id.tv_text3)) {
			pause();
			progressBarHandler.removeCallbacks(mUpdateTimeTask);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.e("OnPauseActivitytesto", ":>>>");
		MyApplication.fragactivityPaused();
		// registered again in onResume
		try {
			getActivity().unregisterReceiver(testoAction);
			getActivity().unregisterReceiver(nolyricsAction);
		} catch (Throwable e1) {
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		MyApplication.fragactivityResumed();
		// Registration happens on every resume to pair with the unregister in onPause.
		getActivity().registerReceiver(testoAction, new IntentFilter("com.x3.angolotesti.testoACTION"));
		getActivity().registerReceiver(nolyricsAction, new IntentFilter("com.x3.angolotesti.lyricsACTION"));
	}

	/**
	 * Remaining song time in ms, set only when pendingintent is "yes".
	 */
	static long time;

	/**
	 * Turns a countdown over the remaining song time into an elapsed position for the polling
	 * task.
	 */
	public static class SongCountDownTimer extends CountDownTimer {

		public SongCountDownTimer(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {
			// Cancels whichever timer the static field holds, normally this one;
			// Config.currenttimeinapp keeps its last tick value.
			countDownTimer.cancel();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Example: a 200000 ms duration with 148900 ms left gives an elapsed position of 51100
			// ms.
			Config.currenttimeinapp = Config.duration_fragment
					- millisUntilFinished;
		}
	}
}
