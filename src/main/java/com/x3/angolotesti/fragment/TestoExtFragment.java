/*
 * Shows song lyrics on a watch-style screen, either as one scrolling text or as two synchronised
 * lines (the current line and the next) that follow the playback position. All input comes from
 * static Config fields. main_method renders them when the view is created and each time the testo
 * broadcast arrives, and the "no lyrics" broadcast swaps in a placeholder text. In live sync, a
 * SongCountDownTimer writes the position into Config.currenttime, and mUpdateTimeTask reads it
 * every 200 ms and matches it against the start times in tempi to pick the lines. Views, timer,
 * handler and task are static, so the static pause() and other screens can reach them.
 */
package com.x3.angolotesti.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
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
import com.x3.angolotesti.views.ShapeWear;
import com.x3.angolotesti.views.TypefacedTextView;

import java.util.ArrayList;

/**
 * Fragment for lyrics
 */
public class TestoExtFragment extends Fragment {
    public static TypefacedTextView artist, title;
    public static TypefacedTextView linea3, linea1_square, linea2_square, linea1_circle, linea2_circle;
    public static RelativeLayout rl_lyrics, rl_header;
    public static ScrollView scrollView;
    /**
     * Start time in milliseconds of each lyric line, indexed like lyrics_line in the update task,
     * whose entry 0 is the "..." placeholder. After main_method's synced branch this is the same
     * list object as Config.tempi_fragment, not a copy.
     */
    public static ArrayList<Integer> tempi;
    /**
     * Rebuilt on every live-sync call of main_method; it is kept static so removeCallbacks can
     * find the instance that is currently posted.
     */
    public static Runnable mUpdateTimeTask;
    /**
     * Countdown length used when pendingintent is "yes"; see the worked example in main_method.
     */
    static long time;
    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class.
     * main_method replaces it before posting in the synced case.
     */
    private static Handler progressBarHandler = new Handler();
    public static LinearLayout ll_synch_square, ll_synch_circle;
    /*For text synchonisation*/
    public static SongCountDownTimer countDownTimer;
    public static ImageView iv_bg;
    /**
     * Stops the synchronisation timer.
     */
    public static void pause() {
        Log.e("pos", ":12");
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
    View view;
    /*Reloads the lyrics on broadcast*/
    private BroadcastReceiver testoAction = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            main_method();
            Log.e("sendingTesto>", ">>>");
        }
    };
    /*Shows the "no lyrics" text on broadcast*/
    private BroadcastReceiver nolyricsAction = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {

                        // Uses the same shape styling as main_method, except that the square
                        // branch here always shows the square title and artist views and scrolls
                        // the text back to the top.
                        if (Config.isSquare != true) {
                          /*RoundView*/
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                scrollView.setVerticalFadingEdgeEnabled(true);
                                scrollView.setFadingEdgeLength(100);
                            }
                            linea1_circle.setTextSize(17);
                            rl_lyrics.setBackgroundResource(R.drawable.smartwatch_bg);
                            linea2_circle.setTextColor(getResources().getColor(R.color.black));
                            linea3.setTextColor(getResources().getColor(R.color.black));

                        } else { /*SquareView*/

                            TypefacedTextView tv_title_square = (TypefacedTextView) view.findViewById(R.id.tv_title_square);
                            TypefacedTextView tv_artist_square = (TypefacedTextView) view.findViewById(R.id.tv_artist_square);
                            tv_title_square.setVisibility(View.VISIBLE);
                            tv_artist_square.setVisibility(View.VISIBLE);
                            title.setVisibility(View.GONE);
                            artist.setVisibility(View.GONE);

                            tv_artist_square.setText(Config.title);
                            tv_title_square.setText(Config.artist);

                            rl_header.setPadding(0, 0, 0, 0);
                            scrollView.fullScroll(ScrollView.FOCUS_UP);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                scrollView.setVerticalFadingEdgeEnabled(true);
                                scrollView.setFadingEdgeLength(80);
                            }
                            linea1_square.setTextSize(14);
                            rl_lyrics.setBackgroundResource(R.drawable.smartwatch_top);
                            linea2_square.setTextColor(getResources().getColor(R.color.white));
                            linea3.setTextColor(getResources().getColor(R.color.white));

                        }

                        // Background comes from Config.bitmap when set, otherwise from decoding
                        // Config.byte_fragment. A null byte array throws inside the try and leaves
                        // the old image. Undecodable bytes make decodeByteArray return null, which
                        // clears the image.
                        Bitmap b = Config.bitmap;
                        try {
                            if (b != null) {

                                iv_bg = (ImageView) view.findViewById(R.id.iv_bg);
                                iv_bg.setImageBitmap(Config.bitmap);

                            } else {

                                byte[] tempByte = Config.byte_fragment;
                                Bitmap bitMap = BitmapFactory.decodeByteArray(tempByte, 0, tempByte.length);
                                iv_bg = (ImageView) view.findViewById(R.id.iv_bg);
                                iv_bg.setImageBitmap(bitMap);
                            }

                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }

                        title.setText(Config.title);
                        artist.setText(Config.artist);
                        // The placeholder goes into the scrolling text view, and both synchronised
                        // panels are hidden so that this view is the one on screen.
                        linea3.setText(getResources().getString(R.string.no_testo));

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

    /**
     * Renders Config's current song. It needs onCreateView to have bound the static views first.
     * When the song is not playing and pendingintent is "yes", it shows a fixed pair of lines or
     * the full text. Otherwise it starts live sync: a new countdown that tracks position plus a
     * polling task that picks the lines.
     */
    public void main_method() {
        try {
            // Stops the other lyrics screens' timers first. One shared try means an exception in
            // an earlier call skips the later pause calls but not the rest of this method.
            TestoIntFragment.pause();
            LyricsInbuiltActivity.pause();
            LyricsActivity.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A default fade length that both shape branches below set again; the square branch
        // changes it to 80.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            scrollView.setVerticalFadingEdgeEnabled(true);
            scrollView.setFadingEdgeLength(100);
        }
        if (Config.isSquare != true) {
          /*RoundView*/
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                scrollView.setVerticalFadingEdgeEnabled(true);
                scrollView.setFadingEdgeLength(100);
            }

            linea1_circle.setTextSize(17);
            rl_lyrics.setBackgroundResource(R.drawable.smartwatch_bg);
            linea2_circle.setTextColor(getResources().getColor(R.color.black));
            linea3.setTextColor(getResources().getColor(R.color.black));

        } else { /*SquareView*/

            TypefacedTextView tv_title_square = (TypefacedTextView) view.findViewById(R.id.tv_title_square);
            TypefacedTextView tv_artist_square = (TypefacedTextView) view.findViewById(R.id.tv_artist_square);

            // For synced lyrics on a square screen, the ordinary title and artist views stay
            // visible, and the square-only header views are left as they are.
            if(Config.isSynched!=true) {
                tv_title_square.setVisibility(View.VISIBLE);
                tv_artist_square.setVisibility(View.VISIBLE);
                title.setVisibility(View.GONE);
                artist.setVisibility(View.GONE);
                tv_artist_square.setText(Config.title);
                tv_title_square.setText(Config.artist);
            }
            rl_header.setPadding(0, 0, 0, 0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                scrollView.setVerticalFadingEdgeEnabled(true);
                scrollView.setFadingEdgeLength(80);
            }

            linea1_square.setTextSize(14);
            rl_lyrics.setBackgroundResource(R.drawable.smartwatch_top);
            linea2_square.setTextColor(getResources().getColor(R.color.white));
            linea3.setTextColor(getResources().getColor(R.color.white));


        }

        // Both flags are cleared on every render, whichever branch follows.
        Config.isHtc = false;
        Config.isFirstTime = false;
        Bitmap b = Config.bitmap;
        try {
            if (b != null) {

                iv_bg = (ImageView) view.findViewById(R.id.iv_bg);
                iv_bg.setImageBitmap(Config.bitmap);

            } else {

                byte[] tempByte = Config.byte_fragment;
                Bitmap bitMap = BitmapFactory.decodeByteArray(tempByte, 0, tempByte.length);
                iv_bg = (ImageView) view.findViewById(R.id.iv_bg);
                iv_bg.setImageBitmap(bitMap);
            }

        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Config.pendingintent is dereferenced outside any try, so it must be non-null here. Both
        // conditions pick the static display; any other combination goes to live sync.
        if (!Config.isPlaying && Config.pendingintent.equals("yes")) {
            try {
                title.setText(Config.title);
                artist.setText(Config.artist);

                if (Config.isSynched) {
                    // A shape string of "ROUND" or "MOTO_ROUND" selects the circle panel, and any
                    // other shape the square panel. The non-short-circuit | evaluates both
                    // comparisons.
                    if (ShapeWear.getShape().toString().equals("MOTO_ROUND")
                            | ShapeWear.getShape().toString().equals("ROUND")) { /*Circle*/

                        ll_synch_circle.setVisibility(View.VISIBLE);
                        ll_synch_square.setVisibility(View.GONE);
                        scrollView.setVisibility(View.GONE);

                        linea1_circle.setText(Config.line1);
                        linea2_circle.setText(Config.line2);

                    } else { /*Square*/

                        ll_synch_square.setVisibility(View.VISIBLE);
                        ll_synch_circle.setVisibility(View.GONE);
                        scrollView.setVisibility(View.GONE);


                        linea1_square.setText(Config.line1);
                        linea2_square.setText(Config.line2);

                    }

                } else {
                    // Unsynced lyrics are shown whole in the scroll view, and both synchronised
                    // panels are hidden.
                    linea3.setText(Config.lyrics_fragment);

                    ll_synch_circle.setVisibility(View.GONE);
                    ll_synch_square.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                title.setText(Config.title);
                artist.setText(Config.artist);
                /*for text synchronisation*/

                if (Config.isSynched) {
                    if (ShapeWear.getShape().toString().equals("MOTO_ROUND")
                            | ShapeWear.getShape().toString().equals("ROUND")) { /*Circle*/
                        linea2_circle.setTextColor(getResources().getColor(R.color.black));
                        linea3.setTextColor(getResources().getColor(R.color.black));

                        ll_synch_circle.setVisibility(View.VISIBLE);
                        ll_synch_square.setVisibility(View.GONE);

                    } else { /*Square*/

                        ll_synch_square.setVisibility(View.VISIBLE);
                        ll_synch_circle.setVisibility(View.GONE);
                        linea2_square.setTextColor(getResources().getColor(R.color.white));
                        linea3.setTextColor(getResources().getColor(R.color.white));

                    }

                    // In sync mode only the two-line panel is shown; the full text stays hidden.
                    scrollView.setVisibility(View.GONE);

                    // the old timings go, unless they are the song's own (Config's list)
                    if (tempi != null && tempi != Config.tempi_fragment) {
                        tempi.clear();
                    }
                    // The task now reads Config's list directly, so the task's clear() on an index
                    // error empties Config.tempi_fragment as well.
                    tempi = Config.tempi_fragment;

                    // Cancelling before replacing stops an old timer from writing
                    // Config.currenttime alongside the new one.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    if (Config.pendingintent.equals("yes")) {
                        // Example: wear_time 180000 and mobile_currenttime 30000 give time 149000.
                        // onTick sets position = 180000 − remaining, which starts at 31000 (mobile
                        // time plus one second) and then rises in real time.
                        time = Config.wear_time - Config.mobile_currenttime - 1000;
                        countDownTimer = new SongCountDownTimer(time, 1); /*Coundowntimer*/
                        countDownTimer.start();

                    } else if (Config.pendingintent.equals("no")) {

                        // For these three play-state actions, onTick computes the position from
                        // duration_fragment instead of wear_time. If the two are equal, say
                        // 200000, the countdown is 198000 and the position starts at 2000.
                        if (Config.command_fragment.equals("com.android.music.playstatechanged") //Android
                                | Config.command_fragment.equals("com.spotify.music.playbackstatechanged") //Spotify
                                | Config.command_fragment.equals("com.rdio.android.playstatechanged"))//Rdio
                        {

                            countDownTimer = new SongCountDownTimer(Config.wear_time - 2000, 1);
                            countDownTimer.start();

                        } else {

                            // Same scheme as the "yes" case with a 2500 ms lead: the position
                            // starts at mobile_currenttime + 2500.
                            countDownTimer = new SongCountDownTimer(Config.wear_time - Config.mobile_currenttime - 2500, 1);
                            countDownTimer.start();

                        }
                    }

                    /*Stop the pending lyrics update*/
                    if (progressBarHandler != null) {
                        // Removes the previous task before a new one is posted below. The fresh
                        // Handler binds to the calling thread's looper, which is the main thread
                        // from onCreateView or the receiver.
                        progressBarHandler.removeCallbacks(mUpdateTimeTask);
                        progressBarHandler = new Handler();
                    }
                } else {

                    // Removing callbacks here does not stop polling: the try block below still
                    // builds and posts a new task in this case.
                    linea3.setText(Config.lyrics_fragment);

                    ll_synch_square.setVisibility(View.GONE);
                    ll_synch_circle.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);

                    /*Stop the pending lyrics update*/
                    if (progressBarHandler != null) {
                        progressBarHandler.removeCallbacks(mUpdateTimeTask);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs for both the synced and unsynced cases of the live branch.
            try {
                mUpdateTimeTask = new Runnable() {
                    public void run() {
                        // The line list is rebuilt from the lyrics on every run. Lines are
                        // trimmed, and blank or one-character lines are dropped. Example:
                        // "Hello\n\nA\nWorld" gives ["...", "Hello", "World"].
                        String str = Config.lyrics_fragment;
                        String str1[] = str.split("\n");
                        ArrayList<String> lyrics_line = new ArrayList<String>();
                        lyrics_line.remove(str1);
                        lyrics_line.clear();
                        lyrics_line.add("...");

                        for (int j = 0; j < str1.length; j++) {

                            str1[j] = str1[j].trim();


                            if (!str1[j].equals("") && str1[j].length() > 1) {
                                lyrics_line.add(str1[j]);
                            }

                        }

                        // Set by SongCountDownTimer.onTick; this task only reads it.
                        long currentPosition = Config.currenttime;
                        // A null list ends the polling, because nothing is reposted.
                        if (tempi == null)
                            return;

                        try {
                            for (int j = 0; j < tempi.size(); j++) {
                                // The last start time has no upper bound, so it holds from that
                                // time to the end.
                                if (j == tempi.size() - 1) {
                                    if (currentPosition >= tempi.get(j)) {
                                        if (j < lyrics_line.size()) {
                                            linea1_circle.setText(lyrics_line.get(j));
                                            linea1_square.setText(lyrics_line.get(j));
                                        }
                                        linea2_circle.setText("");

                                        linea2_square.setText("");
                                        break;
                                    }
                                } else if (currentPosition >= tempi.get(j) && currentPosition < tempi.get(j + 1)) {
                                    if (j < lyrics_line.size()) {
                                        linea1_circle.setText(lyrics_line.get(j));
                                        linea1_square.setText(lyrics_line.get(j));
                                    }

                                    if (j + 1 < lyrics_line.size()){
                                        linea2_circle.setText(lyrics_line.get(j + 1));
                                        linea2_square.setText(lyrics_line.get(j + 1));
                                    }else{
                                        linea2_circle.setText("");
                                        linea2_square.setText("");
                                    }

                                    break;
                                }
                            }
                        } catch (IndexOutOfBoundsException e) {
                            // On an index error the timings are cleared and the task returns
                            // without reposting, so the lines stay frozen until main_method runs
                            // again.
                            e.printStackTrace();
                            if(tempi!=null) {
                                tempi.clear();
                            }
                            /*Stop the pending lyrics update*/
                            if (progressBarHandler != null)
                                progressBarHandler.removeCallbacks(mUpdateTimeTask);
                            return;
                        }

                        // Reposts itself every 200 ms after the first run, which is delayed 100
                        // ms. The loop ends only through removeCallbacks, a null tempi or the
                        // index-error return.
                        progressBarHandler.postDelayed(this, 200);
                    }
                };
                progressBarHandler.postDelayed(mUpdateTimeTask, 100);
            } catch (Exception e) {
                // If building or posting fails, any earlier task instance is removed so that no
                // stale loop keeps running.
                e.printStackTrace();
                /*Stop the pending lyrics update*/
                if (progressBarHandler != null)
                    progressBarHandler.removeCallbacks(mUpdateTimeTask);
            }

        }


    }

    /**
     * Binds each static view field to this layout before main_method, which uses them without null
     * checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_lyrics, container, false);
        ll_synch_square = (LinearLayout) view.findViewById(R.id.ll_synch_square);
        ll_synch_circle = (LinearLayout) view.findViewById(R.id.ll_synch_circle);
        rl_lyrics = (RelativeLayout) view.findViewById(R.id.rl_lyrics);
        rl_header = (RelativeLayout) view.findViewById(R.id.rl_title);
        scrollView = (ScrollView) view.findViewById(R.id.scroll);
        linea1_circle = (TypefacedTextView) view.findViewById(R.id.tv_text1_circle);
        linea2_circle = (TypefacedTextView) view.findViewById(R.id.tv_text2_circle);
        linea1_square = (TypefacedTextView) view.findViewById(R.id.tv_text1_square);
        linea2_square = (TypefacedTextView) view.findViewById(R.id.tv_text2_square);

        linea3 = (TypefacedTextView) view.findViewById(R.id.tv_text3);
        artist = (TypefacedTextView) view.findViewById(R.id.tv_title);
        title = (TypefacedTextView) view.findViewById(R.id.tv_artist);
        // Runs before onResume registers the receivers, so the first render comes from the Config
        // state at creation time.
        main_method();

        return view;
    }

    /**
     * The receivers are normally unregistered already in onPause, and unregistering again throws.
     * The empty catch absorbs that.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getActivity().unregisterReceiver(testoAction);
            getActivity().unregisterReceiver(nolyricsAction);
        } catch (Throwable t) {
        }
        // the timer and the update task are static: a newer page may hold them already
        if (linea3 == view.findViewById(R.id.tv_text3)) {
            // The identity check passes only when the static linea3 still refers to this
            // fragment's view. Only then are the shared timer and task this page's to stop.
            pause();
            progressBarHandler.removeCallbacks(mUpdateTimeTask);
        }
    }

    /**
     * On pause of activity then this is call
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.e("OnPauseActivitytesto", ":>>>");
        MyApplication.fragactivityPaused();
        // registered again in onResume
        try {
            // Together with onResume, this keeps both receivers registered only while the fragment
            // is resumed.
            getActivity().unregisterReceiver(testoAction);
            getActivity().unregisterReceiver(nolyricsAction);
        } catch (Throwable t) {
        }
    }

    /**
     * On resume of activity this method is call.
     */
    @Override
    public void onResume() {
        super.onResume();
        MyApplication.fragactivityResumed();
        // The action strings must match the ones the senders use, or main_method and the "no
        // lyrics" view are never triggered.
        getActivity().registerReceiver(testoAction, new IntentFilter("com.x3.angolotesti.testoACTION"));
        getActivity().registerReceiver(nolyricsAction, new IntentFilter("com.x3.angolotesti.lyricsACTION"));
    }

    /*Tracks the current playback position in Config.currenttime*/
    public static class SongCountDownTimer extends CountDownTimer {
        /**
         * Used with a 1 ms interval, so onTick fires about as often as the looper allows. Each
         * tick recomputes the position from the time left instead of adding to it, so missed ticks
         * cause no drift.
         */
        public SongCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Cancels the timer when the countdown ends.
         */
        public void onFinish() {
            // After the countdown ends, Config.currenttime stops changing, so the update task
            // keeps showing the last matched lines.
            countDownTimer.cancel();
        }

        /**
         * @param millisUntilFinished time left until the countdown ends
         */
        @Override
        public void onTick(long millisUntilFinished) {
            // Position = base − time left, with wear_time or duration_fragment as the base, so it
            // grows as the countdown runs. A pendingintent other than "yes" or "no" leaves
            // Config.currenttime untouched.
            if (Config.pendingintent.equals("yes")) {
                Config.currenttime = Config.wear_time - millisUntilFinished;
            } else if (Config.pendingintent.equals("no")) {
                if (Config.command_fragment.equals("com.android.music.playstatechanged") //Android
                        | Config.command_fragment.equals("com.spotify.music.playbackstatechanged") //Spotify
                        | Config.command_fragment.equals("com.rdio.android.playstatechanged"))//Rdio
                {
                    Config.currenttime = Config.duration_fragment - millisUntilFinished;
                } else {
                    Config.currenttime = Config.wear_time - millisUntilFinished;
                }
            }
        }
    }

}
