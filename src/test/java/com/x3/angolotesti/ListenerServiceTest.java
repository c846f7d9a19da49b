/*
 * Plays the phone's side of the watch link: a Phone helper delivers data items on paths such as
 * /lyrics, /now_play, /pauseplayer, /playplayer and /nolyrics, and the tests check what the
 * listener does with them. The listener copies item fields into static Config fields. It then
 * starts a screen (LyricsInbuiltActivity for the phone's player, LyricsActivity otherwise,
 * MusicActivity for now-playing items) or, when a page is already visible, broadcasts so that page
 * refreshes. Tests build the started screen from the recorded intent and move the clock with
 * Phone.idleFor to watch lines follow the song's time marks. Config and several fragment views are
 * static, so Phone.reset runs before each test.
 */
package com.x3.angolotesti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.wearable.DataMap;
import com.x3.angolotesti.fragment.PlayerFragment;
import com.x3.angolotesti.fragment.TestoExtFragment;
import com.x3.angolotesti.fragment.TestoIntFragment;
import com.x3.angolotesti.utils.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

/** The lyrics and player items the phone sends to the watch. */
@RunWith(RobolectricTestRunner.class)
public class ListenerServiceTest {

    static final String LINE_1 = "Le strade di sera si accendono piano";
    static final String LINE_2 = "le luci dei bar come stelle lontano";
    /**
     * Four lines; the first two are also sent separately as line1 and line2 for screens that show
     * a paused song.
     */
    static final String LYRICS = LINE_1 + "\n" + LINE_2 + "\ncammino con te senza fretta né meta\nla notte ci aspetta, la notte è discreta";

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        phone = new Phone();
    }

    /** A /lyrics item as PlayerService2 (pendingintent "no") or NotificationAction ("yes") send it. */
    static Consumer<DataMap> lyrics(boolean internal, boolean playing, String pendingintent, boolean synched) {
        return map -> {
            // nanoTime makes every item's content differ from the last one sent.
            map.putLong("x3.com.wearproject.data.sync.timestamp", System.nanoTime());
            map.putString("x3.com.wearproject.lyrics.text", LYRICS);
            map.putString("title", "Strade di sera");
            map.putString("artist", "Luca Marino");
            map.putString("pendingintent", pendingintent);
            // Five marks for four lines, one every 4000 ms; with current_time 5000 the song is
            // already past the second mark.
            map.putIntegerArrayList("data_time", new ArrayList<>(Arrays.asList(0, 4000, 8000, 12000, 16000)));
            map.putLong("duration", 20000);
            map.putBoolean("synched", synched);
            map.putLong("current_time", 5000);
            map.putLong("wear_time", 20000);
            map.putString("command", "com.x3.angolotesti.player");
            map.putString("line1", LINE_1);
            map.putString("line2", LINE_2);
            map.putByteArray("bitmap", new byte[0]);
            map.putBoolean("playing", playing);
            map.putBoolean("internalplayer", internal);
        };
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // Collects the action of every intent broadcast through the application so far in this
        // test.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void syncedLyricsOfThePhonesPlayerFollowTheTimer() {
        phone.send("/lyrics", lyrics(true, true, "yes", true));
        Intent opened = Phone.nextStartedActivity();
        assertEquals(LyricsInbuiltActivity.class.getName(), opened.getComponent().getClassName());
        // The internal player plus "yes" opens LyricsInbuiltActivity with the song length passed
        // as an extra.
        assertEquals(20000, opened.getLongExtra("duration", 0));
        assertTrue(Config.isPlaying);

        LyricsInbuiltActivity screen = Robolectric.buildActivity(LyricsInbuiltActivity.class, opened).setup().get();
        View root = screen.getWindow().getDecorView();
        // Synced lyrics show the two-line square and hide the scrolling text.
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_synch_square).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.scroll).getVisibility());
        // tv_artist holds the song title string.
        assertEquals("Strade di sera", text(root, R.id.tv_artist));
        // 5 s into the song, plus the 1.1 s the item took: the first line, then the second
        Phone.idleFor(300);
        assertEquals(LINE_1, text(root, R.id.tv_text1_square));
        assertEquals(LINE_2, text(root, R.id.tv_text2_square));
        // 6400 ms plus 2500 ms is 8900 ms, past the 8000 ms mark, so the lines move up by one and
        // LINE_2 reaches the top view.
        Phone.idleFor(2500);
        assertEquals(LINE_2, text(root, R.id.tv_text1_square));

        // a pause from the phone stops the timer
        phone.send("/pauseplayer", map -> {
            map.putBoolean("playing", false);
            map.putBoolean("internalplayer", true);
        });
        // If the timer still ran, three idle seconds would advance the in-app time past this
        // value.
        long stopped = Config.currenttimeinapp;
        Phone.idleFor(3000);
        assertEquals(stopped, Config.currenttimeinapp);
        assertFalse(Config.isPlaying);
    }

    @Test
    public void unsyncedLyricsOfAnotherPlayerOpenTheWholeText() {
        phone.send("/lyrics", lyrics(false, true, "yes", false));
        Intent opened = Phone.nextStartedActivity();
        // Another player's unsynced lyrics open LyricsActivity, which shows the whole text
        // scrolling and puts the artist string in tv_title_square.
        assertEquals(LyricsActivity.class.getName(), opened.getComponent().getClassName());

        View root = Robolectric.buildActivity(LyricsActivity.class, opened).setup().get().getWindow().getDecorView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.scroll).getVisibility());
        assertEquals(LYRICS, text(root, R.id.tv_text3));
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_title_square).getVisibility());
        assertEquals("Luca Marino", text(root, R.id.tv_title_square));
    }

    @Test
    public void pausedLyricsShowTheLinesThePhoneSent() {
        phone.send("/lyrics", lyrics(false, false, "yes", true));
        Intent external = Phone.nextStartedActivity();
        assertEquals(LyricsActivity.class.getName(), external.getComponent().getClassName());
        View root = Robolectric.buildActivity(LyricsActivity.class, external).setup().get().getWindow().getDecorView();
        // A paused song shows line1 and line2 as sent rather than lines picked by a timer.
        assertEquals(LINE_1, text(root, R.id.tv_text1_square));
        assertEquals(LINE_2, text(root, R.id.tv_text2_square));

        phone.send("/lyrics", lyrics(true, false, "yes", true));
        Intent internal = Phone.nextStartedActivity();
        assertEquals(LyricsInbuiltActivity.class.getName(), internal.getComponent().getClassName());
        root = Robolectric.buildActivity(LyricsInbuiltActivity.class, internal).setup().get().getWindow().getDecorView();
        assertEquals(LINE_1, text(root, R.id.tv_text1_square));
        // The phone's own player being paused leaves isPlaying false.
        assertFalse(Config.isPlaying);
    }

    @Test
    public void withoutAYesNothingOpens() {
        phone.send("/lyrics", lyrics(true, true, "no", true));
        phone.send("/lyrics", lyrics(false, true, "no", true));
        phone.send("/lyrics", lyrics(false, false, "nosend", true));
        // "no" and "nosend" start nothing, yet Config still takes the last item's fields.
        assertNull(Phone.nextStartedActivity());
        assertEquals("nosend", Config.pendingintent);
        assertEquals("Strade di sera", Config.title);
    }

    @Test
    public void nowPlayingOpensLyricsAndPlayerPages() {
        phone.send("/now_play", lyrics(false, false, "yes", false));
        Intent external = Phone.nextStartedActivity();
        assertEquals(MusicActivity.class.getName(), external.getComponent().getClassName());
        // The type extra carries the internalplayer flag, which picks the lyrics fragment on page
        // 0: TestoExtFragment here, TestoIntFragment for the phone's player; page 1 is the player.
        assertFalse(external.getBooleanExtra("type", true));
        MusicActivity music = Robolectric.buildActivity(MusicActivity.class, external).setup().get();
        ViewPager pager = music.findViewById(R.id.pager);
        assertTrue(((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0) instanceof TestoExtFragment);
        assertTrue(((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1) instanceof PlayerFragment);
        // The external page shows the whole text in its static linea3 view.
        assertEquals(LYRICS, TestoExtFragment.linea3.getText().toString());

        // the round page dots follow the page
        pager.setCurrentItem(1);
        Phone.idle();
        // After moving to page 1, the first round indicator shows full_10.
        assertEquals(R.drawable.full_10, shadowOf(((android.widget.ImageView) music.findViewById(R.id.indicator_1_cir))
                .getDrawable()).getCreatedFromResId());

        phone.send("/now_play", lyrics(true, true, "yes", true));
        Intent internal = Phone.nextStartedActivity();
        assertTrue(internal.getBooleanExtra("type", false));
        MusicActivity inbuilt = Robolectric.buildActivity(MusicActivity.class, internal).setup().get();
        assertTrue(((androidx.fragment.app.FragmentPagerAdapter) ((ViewPager) inbuilt.findViewById(R.id.pager)).getAdapter())
                .getItem(0) instanceof TestoIntFragment);
    }

    @Test
    public void aVisibleLyricsPageIsRefreshedNotReopened() {
        Config.internal_player = true;
        Config.pendingintent = "no";
        // Built without an intent, the page reads the Config values set just above.
        Robolectric.buildActivity(MusicActivity.class).setup();
        assertTrue(MyApplication.isFragActivityVisible());

        phone.send("/lyrics", lyrics(true, true, "no", true));
        // With the page visible, a /lyrics item starts no screen; the testoACTION broadcast makes
        // the page refresh its lines instead.
        assertNull(Phone.nextStartedActivity());
        assertTrue(broadcasts().contains("com.x3.angolotesti.testoACTION"));
        Phone.idleFor(300);
        assertEquals(LINE_1, TestoIntFragment.linea1_circle.getText().toString());

        phone.send("/nolyrics", map -> {
            map.putString("title", "Sconosciuta");
            map.putString("artist", "Nessuno");
            map.putBoolean("internalplayer", true);
            map.putBoolean("playing", true);
        });
        // A /nolyrics item marks lyrics as unavailable and keeps the title; the visible page then
        // swaps to the no-lyrics string in its scrolling view.
        assertFalse(Config.isLyricsAvailable);
        assertEquals("Sconosciuta", Config.title);
        assertTrue(broadcasts().contains("com.x3.angolotesti.lyricsACTION"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_testo), TestoIntFragment.linea3.getText().toString());
        assertEquals(View.VISIBLE, TestoIntFragment.scrollView.getVisibility());
    }

    @Test
    public void aVisiblePageKeepsItsTimingsPastTheLyrics() {
        Config.internal_player = true;
        Config.pendingintent = "no";
        Robolectric.buildActivity(MusicActivity.class).setup();
        // seven time marks for four lines, 4.35 s into the song: the last line, then marks with no line left
        phone.send("/lyrics", lyrics(true, true, "no", true).andThen(map -> {
            map.putIntegerArrayList("data_time", new ArrayList<>(Arrays.asList(0, 1000, 2000, 3000, 4000, 5000, 6000)));
            // current_time is overridden to 3000 ms; the rest of the item stays as built.
            map.putLong("current_time", 3000);
        }));
        Phone.idleFor(300);
        assertEquals(LYRICS.split("\n")[3], TestoIntFragment.linea1_square.getText().toString());
        // Past the fourth line there is nothing to show next, so the second view is empty rather
        // than failing on the missing line.
        assertEquals("", TestoIntFragment.linea2_square.getText().toString());
        Phone.idleFor(2000);
        // The time list keeps all seven marks even though three have no line.
        assertEquals(7, TestoIntFragment.tempi.size());

        // the page told again of the same song keeps the song's timings
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.x3.angolotesti.testoACTION"));
        Phone.idleFor(300);
        // A refresh for the same song keeps all seven marks in Config.tempi_fragment.
        assertEquals(7, Config.tempi_fragment.size());
    }

    @Test
    public void closedLyricsScreensStopFollowingTheSong() {
        phone.send("/lyrics", lyrics(false, true, "yes", true));
        ActivityController<LyricsActivity> external = Robolectric.buildActivity(LyricsActivity.class, Phone.nextStartedActivity()).setup();
        // Each screen runs 300 ms before being closed, so its timer and update task have started.
        Phone.idleFor(300);
        external.pause().stop().destroy();
        assertStopped(() -> Config.currenttime, t -> Config.currenttime = t, LyricsActivity.linea1_square);

        phone.send("/lyrics", lyrics(true, true, "yes", true));
        ActivityController<LyricsInbuiltActivity> internal = Robolectric.buildActivity(LyricsInbuiltActivity.class, Phone.nextStartedActivity()).setup();
        Phone.idleFor(300);
        internal.pause().stop().destroy();
        assertStopped(() -> Config.currenttimeinapp, t -> Config.currenttimeinapp = t, LyricsInbuiltActivity.linea1_square);

        phone.send("/now_play", lyrics(false, true, "yes", true));
        ActivityController<MusicActivity> page = Robolectric.buildActivity(MusicActivity.class, Phone.nextStartedActivity()).setup();
        Phone.idleFor(300);
        page.pause().stop().destroy();
        assertStopped(() -> Config.currenttime, t -> Config.currenttime = t, TestoExtFragment.linea1_square);
    }

    /** Neither the timer moves the song's time nor the update task the line, once the screen is gone. */
    private static void assertStopped(LongSupplier time, LongConsumer setTime, TextView line) {
        long stopped = time.getAsLong();
        String shown = line.getText().toString();
        Phone.idleFor(1000);
        // Unchanged after a second of idling means the song-time timer is gone.
        assertEquals(stopped, time.getAsLong());
        // Rewinding to 0 would move the shown line back to the start if the update task still ran,
        // so an unchanged text proves it stopped.
        setTime.accept(0);
        Phone.idleFor(500);
        assertEquals(shown, line.getText().toString());
    }

    @Test
    public void playerPageFollowsPauseAndPlay() {
        Config.title = "Luce del mattino";
        Config.artist = "Giulia Ferri";
        Config.isPlaying = true;
        Config.pendingintent = "no";
        Config.lyrics_fragment = LYRICS;
        // The player page reads title, artist and play state from Config when it is built.
        MusicActivity music = Robolectric.buildActivity(MusicActivity.class).setup().get();
        ViewPager pager = music.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        Phone.idle();
        // Showing page 1 marks the player page visible, which lets the listener forward pause and
        // play to it.
        assertTrue(MyApplication.isplayerActivityVisible());
        View player = ((androidx.fragment.app.Fragment) ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1)).getView();
        assertEquals("Luce del mattino", text(player, R.id.player_title));
        assertEquals("Giulia Ferri", text(player, R.id.player_artist));
        android.widget.ImageView control = player.findViewById(R.id.player_control);
        assertEquals(R.drawable.widget_pause, shadowOf(control.getDrawable()).getCreatedFromResId());

        phone.send("/pauseplayer", map -> {
            map.putBoolean("playing", false);
            map.putBoolean("internalplayer", false);
        });
        // A pause item for another player broadcasts Config.playerAction, and the control swaps to
        // the play icon.
        assertTrue(broadcasts().contains(Config.playerAction));
        assertEquals(R.drawable.widget_play, shadowOf(control.getDrawable()).getCreatedFromResId());

        phone.send("/playplayer", map -> {
            map.putBoolean("playing", true);
            map.putBoolean("internalplayer", false);
        });
        // A play item sets isPlaying again and brings back the pause icon.
        assertTrue(Config.isPlaying);
        assertEquals(R.drawable.widget_pause, shadowOf(control.getDrawable()).getCreatedFromResId());
    }
}
