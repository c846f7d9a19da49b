/*
 * Shows a song's lyrics on a watch screen, either as scrolling full text or as two synchronized
 * lines, the current one and the next. onCreate stores the views in static fields, styles them for
 * a round or square screen through the ShapeWear listener, and picks the mode from
 * Config.isSynched and Config.pendingintent. In the timed path a SongCountDownTimer writes an
 * estimated playback position into Config.currenttime on each tick. Meanwhile a Runnable reposted
 * on progressBarHandler every 200 ms reads that position, finds its slot in the start-time list
 * tempi and fills the two lines. Each new screen cancels the previous timer and update task before
 * starting its own.
 */
package com.x3.angolotesti;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.x3.angolotesti.utils.Config;
import com.x3.angolotesti.views.ShapeWear;
import com.x3.angolotesti.views.TypefacedTextView;

import java.util.ArrayList;

/**
 * Views, timer and update task are static so that pause() and a later instance can reach them, and
 * each onCreate overwrites them.
 */
public class LyricsActivity extends Activity {


    public static ScrollView scrollView;

    public static TypefacedTextView title, artist;

    /**
     * Raw text from the song_lyrics extra; the update task splits it into lines on every run.
     */
    static String lyrics;

    /**
     * Intent extra that, when pendingintent is no, selects which reference length both onCreate
     * and onTick use.
     */
    static String command;

    /**
     * Song length in ms from the duration extra, 0 when the extra is absent; onTick uses it as the
     * reference for the three listed player commands.
     */
    static long duration;

    public static RelativeLayout rl_lyrics, rl_header;

    public static ImageView iv_bg;

    public static LinearLayout ll_synch_square, ll_synch_circle;

    public static TypefacedTextView linea1_circle, linea2_circle, linea1_square, linea2_square, linea3;

    /**
     * Start time in ms of each lyric slot; index i lines up with index i of lyricsText in the
     * update task.
     */
    public static ArrayList<Integer> tempi = null;

    public static SongCountDownTimer countDownTimer;

    public static Runnable mUpdateTimeTask;


    /**
     * Runs mUpdateTimeTask; the synched path removes the old task from this Handler and then swaps
     * in a new one.
     */
    private static Handler progressBarHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lyrics);

        ll_synch_square = (LinearLayout) findViewById(R.id.ll_synch_square);

        ll_synch_circle = (LinearLayout) findViewById(R.id.ll_synch_circle);

        rl_lyrics = (RelativeLayout) findViewById(R.id.rl_lyrics);

        rl_header = (RelativeLayout) findViewById(R.id.rl_title);

        scrollView = (ScrollView) findViewById(R.id.scroll);

        linea1_circle = (TypefacedTextView) findViewById(R.id.tv_text1_circle);

        linea2_circle = (TypefacedTextView) findViewById(R.id.tv_text2_circle);

        linea1_square = (TypefacedTextView) findViewById(R.id.tv_text1_square);

        linea2_square = (TypefacedTextView) findViewById(R.id.tv_text2_square);

        linea3 = (TypefacedTextView) findViewById(R.id.tv_text3);

        artist = (TypefacedTextView) findViewById(R.id.tv_title);

        title = (TypefacedTextView) findViewById(R.id.tv_artist);

        // Fading edge length is in pixels: 100 here, kept for round screens and reduced to 80 for
        // square ones by the listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            scrollView.setVerticalFadingEdgeEnabled(true);

            scrollView.setFadingEdgeLength(100);
        }


        // Initialized before getShape() is read later in this method.
        ShapeWear.initShapeWear(LyricsActivity.this);

        ShapeWear.setOnShapeChangeListener(new ShapeWear.OnShapeChangeListener() {
            @Override
            public void shapeDetected(ShapeWear.ScreenShape shape) {
                // ROUND and MOTO_ROUND get the circle style, with the first line at 17 sp and dark
                // lines on smartwatch_bg; every other shape gets the square style with white
                // lines.
                if (ShapeWear.getShape().toString().equals("MOTO_ROUND") | ShapeWear.getShape().toString().equals("ROUND")) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        scrollView.setVerticalFadingEdgeEnabled(true);

                        scrollView.setFadingEdgeLength(100);
                    }

                    linea1_circle.setTextSize(17);

                    rl_lyrics.setBackgroundResource(R.drawable.smartwatch_bg);

                    linea2_circle.setTextColor(getResources().getColor(R.color.black));

                    linea3.setTextColor(getResources().getColor(R.color.black));

                } else {

                    // These locals shadow the static title and artist, which is why the
                    // class-qualified names are used to hide the shared header below.
                    TextView title = (TypefacedTextView) findViewById(R.id.tv_title_square);

                    TextView artist = (TypefacedTextView) findViewById(R.id.tv_artist_square);

                    // Only scrolling mode swaps in the square-screen header; synched mode keeps
                    // the default one.
                    if (!Config.isSynched) {

                        title.setVisibility(View.VISIBLE);

                        artist.setVisibility(View.VISIBLE);

                        LyricsActivity.title.setVisibility(View.GONE);

                        LyricsActivity.artist.setVisibility(View.GONE);

                        artist.setText(Config.title);

                        title.setText(Config.artist);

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
            }

        });

        Config.isHtc = false;

        Config.isFirstTime = false;

        // The background comes from Config.bitmap when set, otherwise from the bitmap byte extra;
        // with no extra, reading its length throws and the catch leaves the image unset.
        Bitmap bitmap = Config.bitmap;

        try {

            if (bitmap != null) {

                iv_bg = (ImageView) findViewById(R.id.iv_bg);

                iv_bg.setImageBitmap(Config.bitmap);

            } else {

                byte[] receivedData = getIntent().getByteArrayExtra("bitmap");

                Bitmap bm = BitmapFactory.decodeByteArray(receivedData, 0, receivedData.length);

                iv_bg = (ImageView) findViewById(R.id.iv_bg);

                iv_bg.setImageBitmap(bm);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Not playing with pendingintent yes shows a still snapshot, either Config.line1 and line2
        // or the full text, with no timer and no update task; every other case reads the timing
        // extras and runs the live path.
        if (!Config.isPlaying && (Config.pendingintent.equals("yes"))) {

            lyrics = getIntent().getStringExtra("song_lyrics");


            try {

                title.setText(Config.title);

                artist.setText(Config.artist);

                if (Config.isSynched) {

                    if (ShapeWear.getShape().toString().equals("MOTO_ROUND") | ShapeWear.getShape().toString().equals("ROUND")) {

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

                    linea3.setText(lyrics);

                    ll_synch_circle.setVisibility(View.GONE);

                    ll_synch_square.setVisibility(View.GONE);

                    scrollView.setVisibility(View.VISIBLE);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            lyrics = getIntent().getStringExtra("song_lyrics");

            duration = getIntent().getLongExtra("duration", 0);

            command = getIntent().getStringExtra("command");

            try {

                title.setText(Config.title);

                artist.setText(Config.artist);

                if (Config.isSynched) {

                    if (ShapeWear.getShape().toString().equals("MOTO_ROUND") | ShapeWear.getShape().toString().equals("ROUND")) {

                        linea2_circle.setTextColor(getResources().getColor(R.color.black));

                        linea3.setTextColor(getResources().getColor(R.color.black));

                        ll_synch_circle.setVisibility(View.VISIBLE);

                        ll_synch_square.setVisibility(View.GONE);

                        scrollView.setVisibility(View.GONE);

                        // The old list is emptied before the reference is replaced; a missing
                        // data_time extra leaves tempi null, which stops the update task on its
                        // first run.
                        if (tempi != null) {
                            tempi.clear();
                        }

                        tempi = getIntent().getIntegerArrayListExtra("data_time");

                        // Only one timer should drive Config.currenttime, so the previous one is
                        // cancelled first.
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }

                        // If pendingintent is neither yes nor no, no new timer starts and the old
                        // one stays cancelled.
                        if (Config.pendingintent.equals("yes")) {

                            // Sized so the first tick puts the position about one second past the
                            // phone's: wear_time 200000 and mobile_currenttime 50000 give 149000
                            // ms, and onTick yields 200000 - 149000 = 51000.
                            time = Config.wear_time - Config.mobile_currenttime - 1000;

                            countDownTimer = new SongCountDownTimer(time, 1);

                            countDownTimer.start();

                        } else if (Config.pendingintent.equals("no")) {

                            // For these three commands, onTick subtracts the time left from
                            // duration instead; with duration and wear_time both 180000, the first
                            // tick reads about 2000.
                            if (command.equals("com.android.music.playstatechanged") || command.equals("com.spotify.music.playbackstatechanged") || command.equals("com.rdio.android.playstatechanged")) {

                                countDownTimer = new SongCountDownTimer(Config.wear_time - 2000, 1);

                            } else {

                                // Other commands start 2.5 s past the phone's position: wear_time
                                // 200000 and mobile_currenttime 50000 give 147500 ms and a first
                                // position near 52500.
                                countDownTimer = new SongCountDownTimer(Config.wear_time - Config.mobile_currenttime - 2500, 1);

                            }

                            countDownTimer.start();

                        }

                        if ((progressBarHandler != null)) {
                            // Removes the previous screen's task, still held in mUpdateTimeTask,
                            // before the new task is assigned below, so the old loop does not keep
                            // writing the lines.
                            progressBarHandler.removeCallbacks(mUpdateTimeTask);

                            progressBarHandler = new Handler();
                        }

                    } else {

                        // Square screens repeat the round-screen timing steps; only the colors and
                        // the visible line views differ.
                        linea2_square.setTextColor(getResources().getColor(R.color.white));

                        linea3.setTextColor(getResources().getColor(R.color.white));

                        ll_synch_square.setVisibility(View.VISIBLE);

                        ll_synch_circle.setVisibility(View.GONE);

                        scrollView.setVisibility(View.GONE);

                        if (tempi != null) {
                            tempi.clear();
                        }

                        tempi = getIntent().getIntegerArrayListExtra("data_time");

                        if (countDownTimer != null) {

                            countDownTimer.cancel();
                        }


                        if (Config.pendingintent.equals("yes")) {

                            time = Config.wear_time - Config.mobile_currenttime - 1000;

                            countDownTimer = new SongCountDownTimer(time, 1);

                            countDownTimer.start();

                        } else if (Config.pendingintent.equals("no")) {

                            if (command.equals("com.android.music.playstatechanged") || command.equals("com.spotify.music.playbackstatechanged") || command.equals("com.rdio.android.playstatechanged")) {

                                countDownTimer = new SongCountDownTimer(Config.wear_time - 2000, 1);

                            } else {

                                countDownTimer = new SongCountDownTimer(Config.wear_time - Config.mobile_currenttime - 2500, 1);

                            }

                            countDownTimer.start();

                        }

                        if ((progressBarHandler != null)) {

                            progressBarHandler.removeCallbacks(mUpdateTimeTask);

                            progressBarHandler = new Handler();
                        }
                    }

                } else {

                    // Scrolling mode stops the previous update loop, but the new task below is
                    // still created and posted.
                    linea3.setText(lyrics);

                    ll_synch_square.setVisibility(View.GONE);

                    ll_synch_circle.setVisibility(View.GONE);

                    scrollView.setVisibility(View.VISIBLE);

                    if ((progressBarHandler != null)) {

                        progressBarHandler.removeCallbacks(mUpdateTimeTask);

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                mUpdateTimeTask = new Runnable() {
                    @Override
                    public void run() {

                        // The text is split and filtered on every run, so lyricsText is rebuilt
                        // every 200 ms rather than cached.
                        String[] arr = lyrics.split("\n");

                        ArrayList<String> lyricsWithoutEmptyLines = new ArrayList<String>();

                        ArrayList<String> lyricsText = new ArrayList<String>();

                        lyricsWithoutEmptyLines.remove(arr);

                        lyricsText.clear();

                        // Slot 0 holds a placeholder shown from tempi[0] until tempi[1], so lyric
                        // line k sits at index k.
                        lyricsText.add("...");

                        for (int i = 0; i < arr.length; i++)

                        {
                            arr[i] = arr[i].trim();

                            // Blank lines and one-character lines are dropped: the lines Hello,
                            // blank, A, World give the list "...", Hello, World.
                            if (!arr[i].equals("") && arr[i].length() > 1) {
                                lyricsText.add(arr[i]);
                            }
                        }

                        // Read once per run; the timer keeps advancing it between runs.
                        long currenttime = Config.currenttime;

                        // Returning without reposting ends the loop for good.
                        if (tempi == null) {
                            return;
                        }

                        try {

                            // Show the line whose time window contains the current position
                            for (int i = 0; i < tempi.size(); i++) {

                                // The last slot has no end, so from its start time on its line
                                // shows alone and the second line is cleared.
                                if (i == (tempi.size() - 1)) {

                                    if (currenttime >= tempi.get(i)) {

                                        if (i < lyricsText.size()) {

                                            linea1_circle.setText(lyricsText.get(i));

                                            linea1_square.setText(lyricsText.get(i));
                                        }

                                        linea2_circle.setText("");

                                        linea2_square.setText("");
                                    }

                                    break;
                                }

                                // With tempi 0, 5000, 9000 and currenttime 6000, i is 1, so Hello
                                // goes on top and World below. Before tempi[0], no slot matches
                                // and the lines keep their text.
                                if (currenttime >= tempi.get(i) && currenttime < tempi.get(i + 1)) {

                                    // Slots beyond the kept lines leave the top line unchanged.
                                    if (i < lyricsText.size()) {

                                        linea1_circle.setText(lyricsText.get(i));

                                        linea1_square.setText(lyricsText.get(i));
                                    }

                                    if ((i + 1) < lyricsText.size()) {

                                        linea2_circle.setText(lyricsText.get(i + 1));

                                        linea2_square.setText(lyricsText.get(i + 1));

                                    } else {

                                        linea2_circle.setText("");

                                        linea2_square.setText("");
                                    }

                                    break;

                                }

                            }

                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();

                            // An index error clears tempi and stops the loop, so timing does not
                            // resume until a new screen loads data_time.
                            if (tempi != null) {
                                tempi.clear();
                            }

                            if ((progressBarHandler != null)) {

                                progressBarHandler.removeCallbacks(mUpdateTimeTask);

                            }

                            return;
                        }

                        // Reposting itself every 200 ms keeps the loop alive until its callbacks
                        // are removed.
                        progressBarHandler.postDelayed(this, 200);

                    }
                };

                // The first run comes 100 ms after creation.
                progressBarHandler.postDelayed(mUpdateTimeTask, 100);


            } catch (Exception e) {
                e.printStackTrace();

                if ((progressBarHandler != null)) {

                    progressBarHandler.removeCallbacks(mUpdateTimeTask);

                }

            }
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        Log.e("OnPauseActivity", ":>>>");
        MyApplication.activityPaused();
    }

    /**
     * Stops only the timer, so Config.currenttime freezes; the update task keeps reposting unless
     * it is removed separately.
     */
    public static void pause() {

        Log.e("pos", ":12");

        if (countDownTimer != null) {

            countDownTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the timer and the update task are static: a newer screen may hold them already
        if (linea3 == findViewById(R.id.tv_text3)) {
            // linea3 equals this screen's view only if no later onCreate has reassigned it, so an
            // older screen that closes leaves the newer timer and task running.
            pause();
            progressBarHandler.removeCallbacks(mUpdateTimeTask);
        }
    }


    /**
     * Countdown length in ms computed in the pendingintent yes branches.
     */
    static long time;

    public static class SongCountDownTimer extends CountDownTimer {

        /**
         * An interval of 1 ms asks for ticks as often as the looper can deliver them; a
         * non-positive length finishes at once without ticking.
         */
        public SongCountDownTimer(long millisInFuture, long countDownInterval) {

            super(millisInFuture, countDownInterval);

        }

        @Override
        public void onFinish() {

            // The cancel acts on whichever timer the static field holds at that moment.
            Log.e("timerfinished", ">>" + Config.currenttime);

            countDownTimer.cancel();

        }

        @Override
        public void onTick(long millisUntilFinished) {

            // Current playback position is the reference length minus the time left
            if (Config.pendingintent.equals("yes")) {

                // wear_time is the reference here, matching how onCreate sized the timer, so the
                // position is wear_time minus the time left.
                Config.currenttime = (Config.wear_time - millisUntilFinished);

            } else if (Config.pendingintent.equals("no")) {

                if (command.equals("com.android.music.playstatechanged") || command.equals("com.spotify.music.playbackstatechanged") || command.equals("com.rdio.android.playstatechanged")) {

                    // duration is the reference here, which pairs with the wear_time - 2000 length
                    // set in onCreate.
                    Config.currenttime = (duration - millisUntilFinished);

                } else {

                    Config.currenttime = (Config.wear_time - millisUntilFinished);

                }

            } else {

                // Any other pendingintent value leaves the position unchanged.
                return;

            }
        }
    }
}
