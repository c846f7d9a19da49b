/*
 * Drives the watch's home screen and the screens it opens by sending data from Phone and checking
 * views, toasts, started intents and Config's statics. Each test begins with Phone.reset, since
 * those statics outlive a single test. The flows covered are the now-playing area before and after
 * a title arrives, the round and square halves of the layout, the chart list and a chart song's
 * lyrics, artwork fallback, and music recognition behind the microphone permission. Because
 * Phone.send drains the main looper before returning, most assertions can follow a send directly.
 */
package com.x3.angolotesti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.wearable.DataMap;
import com.x3.angolotesti.utils.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The watch's home screen and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class WatchHomeTest {

    @Before
    public void setUp() throws Exception {
        // Config and the other statics keep their values across tests in one JVM, so they are
        // reset before each test.
        Phone.reset();
    }

    private static String text(View root, int id) {
        // The view under id must be a TextView, otherwise the cast throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void nothingPlayingThenATitleArrives() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a round qualifier the screen counts as square, so the square half is shown with
        // its nothing-playing area.
        assertEquals(View.VISIBLE, home.findViewById(R.id.rlnoPlaying_sqr).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.linearPlaying_sqr).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.linearSquare).getVisibility());
        assertTrue(Config.isSquare);

        // the now-playing area without a title
        home.findViewById(R.id.rl_playing_sqr).performClick();
        // A tap with no title only shows the nosong toast and leaves isPlayClicked false.
        assertEquals(home.getString(R.string.nosong), ShadowToast.getTextOfLatestToast());
        assertFalse(Config.isPlayClicked);

        new Phone().send("/lyrics", ListenerServiceTest.lyrics(true, true, "no", true));
        // The title may arrive after send returns, so this polls up to 100 times with 10 ms sleeps
        // and a looper drain, about one second in all.
        for (int i = 0; i < 100 && !"Strade di sera".equals(text(home.getWindow().getDecorView(), R.id.textTitle_sqr)); i++) {
            Thread.sleep(10);
            Phone.idle();
        }
        assertEquals("Strade di sera", text(home.getWindow().getDecorView(), R.id.textTitle_sqr));
        // The artist is checked on the round half's view, which is filled even though the square
        // half is the one shown.
        assertEquals("Luca Marino", text(home.getWindow().getDecorView(), R.id.textArtist_cir));
        assertEquals(View.VISIBLE, home.findViewById(R.id.linearPlaying_sqr).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.rlnoPlaying_sqr).getVisibility());

        // with a title the tap asks the phone for the song, once
        home.findViewById(R.id.rl_playing_sqr).performClick();
        assertTrue(Config.isPlayClicked);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "round")
    public void aRoundWatchShowsTheRoundHalf() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The round qualifier flips the layout: the circle half shows, the square half is gone and
        // isSquare is false.
        assertEquals(View.VISIBLE, home.findViewById(R.id.linearCircle).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.linearSquare).getVisibility());
        assertFalse(Config.isSquare);
    }

    @Test
    public void chartsThenTheLyricsOfAChartSong() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        home.findViewById(R.id.linearChart_sqr).performClick();
        // The tap only shows progress and opens nothing until the phone answers with the charts.
        assertEquals(View.VISIBLE, home.findViewById(R.id.linearProgress).getVisibility());
        assertNull(Phone.nextStartedActivity());

        new Phone().send("/topcharts", map -> {
            ArrayList<DataMap> charts = new ArrayList<>();
            String[][] songs = {{"101", "Strade di sera", "Luca Marino"}, {"201", "Luce del mattino", "Giulia Ferri"}};
            for (String[] song : songs) {
                DataMap row = new DataMap();
                row.putString("id", song[0]);
                row.putString("title", song[1]);
                row.putString("artist", song[2]);
                row.putString("coverurl", "http://app.lyrics-backend.example/copertine/11.png");
                charts.add(row);
            }
            // The payload carries the row count in size next to the rows themselves.
            map.putInt("size", charts.size());
            map.putDataMapArrayList("charts", charts);
        });
        // Both rows land in Config.songs_arr in the order sent, so index 1 is the second song.
        assertEquals(2, Config.songs_arr.size());
        assertEquals("Giulia Ferri", Config.songs_arr.get(1).artista.nome);
        Intent opened = Phone.nextStartedActivity();
        assertEquals(ChartActivity.class.getName(), opened.getComponent().getClassName());

        // the screen left and opened again still listens once, and only while it is shown
        ActivityController<ChartActivity> chartsController = Robolectric.buildActivity(ChartActivity.class, opened).setup();
        // Two pause and resume cycles before checking that only one answer below opens a screen.
        chartsController.pause().resume().pause().resume();
        ChartActivity charts = chartsController.get();
        Phone.idle();
        RecyclerView list = charts.findViewById(R.id.wearable_list);
        assertEquals(2, list.getChildCount());
        View second = list.getChildAt(1);
        assertEquals("Luce del mattino", text(second, R.id.name));
        assertEquals("Giulia Ferri", text(second, R.id.artist));
        // Positions are numbered from one with a leading space, so the second row reads " 2.".
        assertEquals(" 2.", text(second, R.id.position));
        second.findViewById(R.id.ll_main).performClick();
        // Tapping a row marks the request and shows progress while the lyrics are awaited.
        assertTrue(Config.isItemClicked);
        assertEquals(View.VISIBLE, charts.findViewById(R.id.linearProgress).getVisibility());

        new Phone().send("/testocharts", map -> {
            map.putString("testo", "Luce del mattino sulla tua schiena");
            map.putString("title", "Luce del mattino");
            map.putString("artist", "Giulia Ferri");
            map.putString("cover", "http://app.lyrics-backend.example/copertine/21.png");
        });
        Intent lyrics = Phone.nextStartedActivity();
        assertEquals(ChartTestoActivity.class.getName(), lyrics.getComponent().getClassName());
        // Only one lyrics screen was started for the single answer.
        assertNull(Phone.nextStartedActivity());
        chartsController.pause();
        // Once the chart screen is paused, a late answer opens nothing.
        new Phone().send("/testocharts", map -> map.putString("testo", "tardi"));
        assertNull(Phone.nextStartedActivity());
        // Title, artist and lyrics reach the new screen through the intent it was started with.
        View testo = Robolectric.buildActivity(ChartTestoActivity.class, lyrics).setup().get().getWindow().getDecorView();
        assertEquals("Luce del mattino", text(testo, R.id.tv_title));
        assertEquals("Giulia Ferri", text(testo, R.id.tv_artist));
        assertEquals("Luce del mattino sulla tua schiena", text(testo, R.id.tv_lyrics));

        // the cached chart opens at once next time
        controller.pause().resume();
        home.findViewById(R.id.linearChart_sqr).performClick();
        // No /topcharts is sent this time, yet the chart screen opens straight away.
        assertEquals(ChartActivity.class.getName(), Phone.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTitleWithoutArtworkKeepsTheLogo() {
        // The title is set before the activity is built, while Config.bitmap is still null after
        // reset.
        Config.title = "Strade di sera";
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A drawable with no size, such as a plain color, reports -1, so a positive width means an
        // image is still shown in place of the missing artwork.
        assertTrue(((ImageView) home.findViewById(R.id.imageArt_sqr)).getDrawable().getIntrinsicWidth() > 0);
        assertTrue(((ImageView) home.findViewById(R.id.imageArt_cir)).getDrawable().getIntrinsicWidth() > 0);
    }

    @Test
    public void musicIdAsksForTheMicrophoneThenShowsTheLyricsFound() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.linearMusicID_sqr).performClick();
        // Without RECORD_AUDIO the tap only asks for it, which Robolectric records as a started
        // activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", Phone.nextStartedActivity().getAction());
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // After the grant the same tap opens the recognition screen.
        home.findViewById(R.id.linearMusicID_sqr).performClick();
        Intent opened = Phone.nextStartedActivity();
        assertEquals(MusicIDActivity.class.getName(), opened.getComponent().getClassName());

        MusicIDActivity musicId = Robolectric.buildActivity(MusicIDActivity.class, opened).setup().get();
        // The screen starts in its listening state before any result arrives.
        assertEquals(musicId.getString(R.string.musicid_ascolto), text(musicId.getWindow().getDecorView(), R.id.musicid_stato));
        new Phone().send("/musicid_output", map -> {
            map.putString("testo", "Notte chiara sopra i tetti");
            map.putIntegerArrayList("tempi", new ArrayList<>(java.util.Arrays.asList(0, 3000)));
            map.putBoolean("synched", true);
        });
        assertEquals("Notte chiara sopra i tetti", text(musicId.getWindow().getDecorView(), R.id.musicid_testo));
        // A result hides the status line and shows the lyrics.
        assertEquals(View.GONE, musicId.findViewById(R.id.musicid_stato).getVisibility());
        // The timing list is stored in Config.tempi as sent, so index 1 holds 3000.
        assertEquals(Integer.valueOf(3000), Config.tempi.get(1));
    }
}
