/*
 * Shows a song's lyrics on a watch screen, either as one scrolling block of text or as two
 * synchronized lines that follow the playback position. onCreate binds the views into static
 * fields and registers a shape listener that styles the round and square layouts. It then sets a
 * background bitmap, taken from Config or decoded from an intent byte array, and picks a display
 * mode from Config flags. In the timed mode a SongCountDownTimer writes the elapsed position into
 * Config.currenttimeinapp on each tick. Meanwhile a Runnable on a static Handler reads that
 * position about every 200 ms, finds the matching interval in tempi and shows the current and next
 * lines. The timer, the task and the views are static, so a later screen, pause() or onDestroy can
 * stop what an earlier screen started.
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

import com.x3.angolotesti.utils.Config;
import com.x3.angolotesti.views.ShapeWear;
import com.x3.angolotesti.views.TypefacedTextView;

import java.util.ArrayList;

public class LyricsInbuiltActivity extends Activity {
    /**
     * Start times in milliseconds from the "data_time" extra, compared with
     * Config.currenttimeinapp; entry k pairs with entry k of the line list built in
     * mUpdateTimeTask, where entry 0 is the "..." placeholder.
     */
    public static ArrayList<Integer> tempi;
    String coverurl, lyrics;

    String command;
    /**
     * Static so that the static timer and the update task can write to them, and so that onDestroy
     * can check whether this instance still owns them.
     */
    public static TypefacedTextView linea1_circle, linea2_circle, linea1_square, linea2_square,linea3, artist, title;
    public static ScrollView scrollView;
    public static LinearLayout ll_synch_square, ll_synch_circle;
    public static RelativeLayout rl_lyrics, rl_header;
    public static SongCountDownTimer countDownTimer;


    public static ImageView iv_bg;
    /**
     * Only cancels the timer, so Config.currenttimeinapp stops advancing; mUpdateTimeTask stays
     * posted and keeps showing the lines for the frozen position. The null check covers the case
     * where no timed screen has started a timer yet.
     */
    public static void pause() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lyrics);
        Config.isHtc = false;
        Config.isFirstTime = false;

        ll_synch_square = (LinearLayout) findViewById(R.id.ll_synch_square);
        ll_synch_circle = (LinearLayout) findViewById(R.id.ll_synch_circle);
        rl_lyrics = (RelativeLayout) findViewById(R.id.rl_lyrics);
        rl_header = (RelativeLayout) findViewById(R.id.rl_title);
        scrollView = findViewById(R.id.scroll);
        linea1_circle = (TypefacedTextView) findViewById(R.id.tv_text1_circle);
        linea2_circle = (TypefacedTextView) findViewById(R.id.tv_text2_circle);
        linea1_square = (TypefacedTextView) findViewById(R.id.tv_text1_square);
        linea2_square = (TypefacedTextView) findViewById(R.id.tv_text2_square);
        linea3 = (TypefacedTextView) findViewById(R.id.tv_text3);
        artist = (TypefacedTextView) findViewById(R.id.tv_title);
        title = (TypefacedTextView) findViewById(R.id.tv_artist);


        ShapeWear.setOnShapeChangeListener(new ShapeWear.OnShapeChangeListener() {
            @Override
            public void shapeDetected(ShapeWear.ScreenShape screenShape) {
                {
                    TypefacedTextView tv_title, tv_artist;

                    // The shape is matched by its toString name; "MOTO_ROUND" and "ROUND" get the
                    // round styling, and every other shape falls to the square branch.
                    if ((ShapeWear.getShape().toString().equals("MOTO_ROUND")) | (ShapeWear.getShape().toString().equals("ROUND"))) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            scrollView.setVerticalFadingEdgeEnabled(true);
                            // Round screens fade 100 px at the scroll edges, while square screens
                            // use 80 px.
                            scrollView.setFadingEdgeLength(100);
                        }

                        linea1_circle.setTextSize(17);
                        rl_lyrics.setBackgroundResource(R.drawable.smartwatch_bg);
                        linea2_circle.setTextColor(getResources().getColor(R.color.black));
                        linea3.setTextColor(getResources().getColor(R.color.black));


                    } else {


                        tv_title = (TypefacedTextView) findViewById(R.id.tv_title_square);
                        tv_artist = (TypefacedTextView) findViewById(R.id.tv_artist_square);

                        // In untimed mode square screens hide the shared header views and fill in
                        // the square-specific pair instead.
                        if (!Config.isSynched) {
                            tv_title.setVisibility(View.VISIBLE);
                            tv_artist.setVisibility(View.VISIBLE);

                            title.setVisibility(View.GONE);
                            artist.setVisibility(View.GONE);

                            tv_artist.setText(Config.title);
                            tv_title.setText(Config.artist);


                        }

                        rl_header.setPadding(0, 0, 0, 0);
                        // Returns the lyrics block to its top so a square screen starts at the
                        // first line.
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
                }
            }
        });
        ShapeWear.initShapeWear(this);
        // The bitmap in Config takes precedence; otherwise it is decoded from the "bitmap" extra.
        // If that extra is absent, byteArray.length throws, the catch prints it, and the
        // background is left as it is.
        Bitmap bitmap = Config.bitmap;
        try {
            if (bitmap != null) {
                iv_bg = (ImageView)findViewById(R.id.iv_bg);
                iv_bg.setImageBitmap(Config.bitmap);

            } else {
                byte[] byteArray = getIntent().getByteArrayExtra("bitmap");
                Bitmap bitmap1 = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

                iv_bg = (ImageView)findViewById(R.id.iv_bg);
                iv_bg.setImageBitmap(bitmap1);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fixed display: no timer and no update task are started here. Timed mode shows
        // Config.line1 and line2 as they stand, and untimed mode shows the whole text.
        if (!Config.isPlaying && Config.pendingintent.equals("yes")) {

            lyrics = getIntent().getStringExtra("song_lyrics");
            try {


                title.setText(Config.title);
                artist.setText(Config.artist);

                if (Config.isSynched) {
                    if ((ShapeWear.getShape().toString().equals("MOTO_ROUND")) | (ShapeWear.getShape().toString().equals("ROUND"))) {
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
            // Live display: the duration (0 if missing) and the timings arrive with the intent,
            // and the lines are driven by the timer and the repeating task below.
            lyrics = getIntent().getStringExtra("song_lyrics");
            duration = getIntent().getLongExtra("duration", 0);
            command = getIntent().getStringExtra("command");



            try {


                title.setText(Config.title);
                artist.setText(Config.artist);

                if (Config.isSynched) {

                    if ((ShapeWear.getShape().toString().equals("MOTO_ROUND")) | (ShapeWear.getShape().toString().equals("ROUND"))) {
                        ll_synch_circle.setVisibility(View.VISIBLE);
                        ll_synch_square.setVisibility(View.GONE);
                    } else {
                        ll_synch_square.setVisibility(View.VISIBLE);
                        ll_synch_circle.setVisibility(View.GONE);
                    }

                    scrollView.setVisibility(View.GONE);
                    // The previous screen's list is emptied before tempi is pointed at the new
                    // extra.
                    if (tempi != null) {

                        tempi.clear();

                    }
                    tempi = getIntent().getIntegerArrayListExtra("data_time");

                    // Cancelled first so that only one timer writes Config.currenttimeinapp.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }

                    // Example: duration 200000 and mobileinapp_currenttime 50000 give 148900 ms
                    // under "yes" and 148650 ms under "no"; the first tick then reports about
                    // 51100 or 51350, so the derived position runs 1100 or 1350 ms ahead. Any
                    // other value of pendingintent starts no timer.
                    if (Config.pendingintent.equals("yes")) {

                        time = duration - Config.mobileinapp_currenttime;
                        countDownTimer = new SongCountDownTimer(time - 1100, 1);
                        countDownTimer.start();

                    } else if (Config.pendingintent.equals("no")) {

                        countDownTimer = new SongCountDownTimer((duration - Config.mobileinapp_currenttime - 1350), 1);
                        countDownTimer.start();

                    }

                    // The handler field is set when the class loads and is only ever replaced, so
                    // this runs. It removes the earlier screen's task and swaps in a fresh Handler
                    // that the new task is posted on below.
                    if (progressBarHandler != null) {


                        progressBarHandler.removeCallbacks(mUpdateTimeTask);
                        progressBarHandler = new Handler();


                    }

                } else {
                    linea3.setText(lyrics);
                    ll_synch_circle.setVisibility(View.GONE);
                    ll_synch_square.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);


                    // In untimed mode the new task below is still posted, and it stops on its
                    // first run only if tempi is null.
                    if (progressBarHandler != null) {


                        progressBarHandler.removeCallbacks(mUpdateTimeTask);


                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {


                // Periodically shows the lyric lines matching the current playback time
                mUpdateTimeTask = new Runnable() {
                    public void run() {


                        // The list is rebuilt on every run. Lines are trimmed, and those shorter
                        // than two characters are dropped. Example: "\nHello\n a \nWorld" becomes
                        // ["...", "Hello", "World"].
                        String[] arr = lyrics.split("\n");


                        ArrayList<String> lyricsText = new ArrayList<>();
                        lyricsText.remove(arr);
                        lyricsText.clear();
                        lyricsText.add("...");
                        for (int i = 0; i < arr.length; i++) {

                            arr[i] = arr[i].trim();
                            if ((!arr[i].equals("")) && (arr[i].length() > 1)) {
                                lyricsText.add(arr[i]);

                            }

                        }

                        // Read from the value the timer's onTick keeps updating.
                        long currenttime = Config.currenttimeinapp;


                        // Returning without reposting ends the repeating loop.
                        if (tempi == null) {
                            return;
                        }

                        try {
                            // Looks for k with tempi[k] <= time < tempi[k+1]. Example: tempi [0,
                            // 5000, 9000] and time 6000 give k = 1, so "Hello" goes on top and
                            // "World" below. At 9000 or later the last entry shows "World" and
                            // blanks the second line. Before tempi[0] nothing matches and the
                            // lines stay as they were.
                            for (int k = 0; k < tempi.size(); k++) {

                                if (k == tempi.size() - 1) {
                                    if (currenttime >= tempi.get(k)) {

                                        try {

                                            // Extra timestamps with no matching line leave the top
                                            // line unchanged instead of failing.
                                            if (k < lyricsText.size()) {
                                                linea1_circle.setText(lyricsText.get(k));
                                                linea1_square.setText(lyricsText.get(k));
                                            }
                                            linea2_circle.setText("");
                                            linea2_square.setText("");



                                            break;
                                        } catch (IndexOutOfBoundsException e) {
                                            // On an index error the timings are dropped and the
                                            // task is removed and not reposted, so updates stop
                                            // until a new screen supplies timings.
                                            if (tempi != null) {

                                                tempi.clear();

                                            }

                                            if (progressBarHandler != null) {

                                                progressBarHandler.removeCallbacks(mUpdateTimeTask);

                                            }
                                            return;

                                        }

                                    } else {

                                        break;
                                    }
                                } else if (currenttime >= tempi.get(k) && currenttime < tempi.get(k + 1)) {
                                    try {

                                        if (k < lyricsText.size()) {
                                            linea1_circle.setText(lyricsText.get(k));
                                            linea1_square.setText(lyricsText.get(k));
                                        }


                                        if (k + 1 < lyricsText.size()) {
                                            linea2_circle.setText(lyricsText.get(k + 1));
                                            linea2_square.setText(lyricsText.get(k + 1));

                                        } else {
                                            linea2_circle.setText("");
                                            linea2_square.setText("");
                                        }



                                        break;

                                    } catch (IndexOutOfBoundsException e) {
                                        if (tempi != null) {

                                            tempi.clear();
                                        }

                                        if (progressBarHandler != null) {

                                            progressBarHandler.removeCallbacks(mUpdateTimeTask);

                                        }
                                        return;

                                    }
                                }

                            }
                        } catch (IndexOutOfBoundsException e) {
                            if (tempi != null) {
                                tempi.clear();
                            }


                            if (progressBarHandler != null) {

                                progressBarHandler.removeCallbacks(mUpdateTimeTask);

                            }
                            return;
                        }

                        // Reposting on the static handler is what keeps the loop alive;
                        // removeCallbacks on that handler ends it.
                        progressBarHandler.postDelayed(this, 200);

                    }

                };
                // The first run is 100 ms after onCreate, on the handler chosen above.
                progressBarHandler.postDelayed(mUpdateTimeTask, 100);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }

    /**
     * Static because the static nested timer reads duration in onTick; time is only assigned in
     * the "yes" case.
     */
    static long duration, time;
    public static Runnable mUpdateTimeTask;
    /**
     * Static so that a later screen's onCreate can remove a task that an earlier screen posted.
     */
    private static Handler progressBarHandler = new Handler();

    /**
     * Turns the remaining countdown into an elapsed playback position; the 1 ms interval asks for
     * ticks as often as CountDownTimer can deliver them.
     */
    public static class SongCountDownTimer extends CountDownTimer {
        public SongCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {


            // Example: duration 200000 with 148900 ms left gives a position of 51100.
            Config.currenttimeinapp = (duration - millisUntilFinished);

        }

        @Override
        public void onFinish() {

            // After this, Config.currenttimeinapp keeps the value from the last tick, so the
            // update task keeps showing the lines for that position.
            countDownTimer.cancel();

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("OnPauseIbuilt",":>>>");
        // Reports the pause to MyApplication, matched by activityResumed in onResume.
        MyApplication.activityPaused();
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
            // Both steps are needed: pause only cancels the timer, and without removeCallbacks the
            // task would keep reposting itself every 200 ms.
            pause();
            progressBarHandler.removeCallbacks(mUpdateTimeTask);
        }
    }
}
