/*
 * Drives PlayerService2 under Robolectric against a fake media store of three songs. It checks the
 * song list, playback order, both notifications, the widgets, the lyrics lookup, the player screen
 * and the pause on a ringing call. Much of the service's state is static (mp, currentSongIndex,
 * songsListingSD, the shuffle and repeat flags, taskTesto), so it carries from one test to the
 * next and setUp must reset or drain it. The service talks back to the test through a Messenger on
 * the main looper, and idle() must run that looper before any assertion on posted work, replies or
 * notifications.
 */
package com.x3.angolotesti.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.x3.angolotesti.MainApplication;
import com.x3.angolotesti.R;
import com.x3.angolotesti.activity.PlayerActivity;
import com.x3.angolotesti.entity.Song;
import com.x3.angolotesti.floatinglyrics.Config;
import com.x3.angolotesti.floatinglyrics.NotificationAction;
import com.x3.angolotesti.widget.MinimalPlayerWidget;
import com.x3.angolotesti.widget.PlayerWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stub.StandInServer;

/** The phone's player, with the device's music library and phone calls played through Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class PlayerService2Test {

    /** The device's music library, as the media store answers. */
    public static class MediaLibrary extends ContentProvider {
        /**
         * Returning true tells the platform the provider loaded.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow whatever projection the caller asks for, while selection, arguments
            // and order are ignored, so every query returns the same three rows in this order.
            MatrixCursor songs = new MatrixCursor(projection);
            String[][] library = {{"Strade di sera", "Luca Marino"}, {"Summer Rain", "Le Onde"}, {"Canzone sconosciuta", "Nessuno"}};
            for (int i = 0; i < library.length; i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    switch (projection[c]) {
                        // Ids run 40, 41, 42, which is why the tests expect idSongDb 40 for the
                        // first song and "41" after playing index 1.
                        case MediaStore.Audio.Media._ID: row[c] = 40 + i; break;
                        case MediaStore.Audio.Media.TITLE: row[c] = library[i][0]; break;
                        case MediaStore.Audio.Media.ARTIST: row[c] = library[i][1]; break;
                        // These paths are exactly the three that setUp gives media info for, so
                        // the player can open each song listed.
                        case MediaStore.Audio.Media.DATA: row[c] = "/sdcard/Music/" + i + ".mp3"; break;
                        // Album ids run 7, 8, 9; the first row's 7 becomes the cover address
                        // ending in albumart/7.
                        case MediaStore.Audio.Media.ALBUM_ID: row[c] = 7 + i; break;
                        // Any other requested column gets 180000, the same length in milliseconds
                        // as the media info given each file.
                        default: row[c] = 180000;
                    }
                }
                songs.addRow(row);
            }
            return songs;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The library is read-only: writes change nothing and report no rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The same library, whose albums' covers open as picture files. */
    public static class MediaLibraryWithCovers extends MediaLibrary {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A fresh 8x8 PNG is written per request and named after the last path segment, so
            // albumart/7 becomes cover7.png in the cache directory.
            File cover = new File(getContext().getCacheDir(), "cover" + uri.getLastPathSegment() + ".png");
            try (FileOutputStream out = new FileOutputStream(cover)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // openFile may only throw FileNotFoundException, so a write failure is reported as
                // one.
                throw new FileNotFoundException(e.getMessage());
            }
            return ParcelFileDescriptor.open(cover, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /** The launcher's widget host: an update for a provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards a provider-wide update to the per-id overload for every widget of that
            // provider, so getViewFor(id) returns views that were pushed per provider.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private PlayerService2 service;
    /**
     * Indexes the service reports to the client, in order; the tests read the last entry.
     */
    private final List<Integer> told = new ArrayList<>();
    /**
     * Bound to the main looper, so replies are only handled during idle(). Only messages with what
     * 3 are kept, and their arg1 is recorded.
     */
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 3) {
                told.add(msg.arg1);
            }
        }
    });

    @Before
    public void setUp() throws Exception {
        // a lyrics task of the last test, still queued, would write its song into this test's list
        if (PlayerService2.taskTesto != null) {
            // get() waits for the background part of the task; idle() then delivers what it posted
            // to the main thread, before setUp replaces the library.
            PlayerService2.taskTesto.get();
            idle();
        }
        StandInServer.start();
        // Requests to MediaStore's authority now reach MediaLibrary; the covers test swaps in
        // MediaLibraryWithCovers the same way.
        Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
        for (int i = 0; i < 3; i++) {
            // Each media info gives a length of 180000 ms and a preparation delay of 0, so
            // Robolectric's player can prepare and play that path.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/" + i + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        ((MainApplication) context).loadLibrary();
        // These flags are static and a test may have left them on (the player screen test turns
        // shuffle and repeat on).
        PlayerService2.isShuffle = false;
        PlayerService2.isRepeat = false;
        PlayerService2.background = false;
        // Only create() is called; playback starts later, through onStartCommand in play().
        service = Robolectric.buildService(PlayerService2.class).create().get();
        // Message 1 carries the test's Messenger as replyTo; after it, the service's what-3
        // replies fill told.
        Message register = Message.obtain(null, 1);
        register.replyTo = client;
        new Messenger(service.onBind(new Intent())).send(register);
        // The registration is handled only once the looper runs, so without this the first reply
        // of a test could be lost.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        // Starts the song at the given index of songsListingSD, with flags 0 and startId 1.
        service.onStartCommand(new Intent(context, PlayerService2.class).putExtra("songIndex", index), 0, 1);
        idle();
    }

    private void button(String action) {
        // The receiver is called directly with a bare action string; the tests use PLAY, FW, RW
        // and CLOSE.
        new PlayerService2.switchButtonListener().onReceive(context, new Intent(action));
        idle();
    }

    /** The player's notification (id 2), its small view applied. */
    private View notification() {
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(PlayerService2.NOTIFICATION_ID);
        // Applying the RemoteViews into a throwaway parent inflates real views whose text and
        // images can be read. The result is null once the notification is cancelled, as after
        // CLOSE.
        return notification == null ? null : notification.contentView.apply(context, new FrameLayout(context));
    }

    private static int drawable(View root, int id) {
        // Icons are compared by the resource they were loaded from, not by their pixels.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void libraryComesFromTheMediaStore() {
        List<Song> songs = PlayerService2.songsListingSD;
        assertEquals(3, songs.size());
        assertEquals("Strade di sera", songs.get(0).titolo);
        assertEquals("Luca Marino", songs.get(0).artista.nome);
        assertEquals("/sdcard/Music/0.mp3", songs.get(0).path);
        assertEquals(40, songs.get(0).idSongDb);
        // The cover address is built from the first row's ALBUM_ID 7.
        assertEquals("content://media/external/audio/albumart/7", songs.get(0).coverUrl);
    }

    @Test
    public void aStartPlaysTheSongAndTellsTheClients() {
        play(1);
        assertEquals(1, PlayerService2.currentSongIndex);
        assertTrue(PlayerService2.mp.isPlaying());
        assertEquals(DataSource.toDataSource("/sdcard/Music/1.mp3"), shadowOf(PlayerService2.mp).getDataSource());
        // Playing index 1 reports 1 to the client, but only after the idle() inside play().
        assertEquals(Integer.valueOf(1), told.get(told.size() - 1));
        // last_listening is a comma-separated list whose first entry is the song just played: row
        // 1's id 40 + 1 = 41.
        assertEquals("41", context.getSharedPreferences("player_preference", Context.MODE_PRIVATE)
                .getString("last_listening", "").split(",")[0]);
    }

    @Test
    public void completionGoesOnWrapsWithRepeatAndShufflesOverEverySong() {
        play(0);
        service.onCompletion(PlayerService2.mp);
        idle();
        assertEquals(1, PlayerService2.currentSongIndex);
        assertEquals(Integer.valueOf(1), told.get(told.size() - 1));

        // From the last index without repeat, completion leaves the index at 2; no idle() is
        // needed to see that.
        play(2);
        service.onCompletion(PlayerService2.mp);
        assertEquals(2, PlayerService2.currentSongIndex);
        PlayerService2.isRepeat = true;
        // With repeat on, completion past index 2 wraps to 0.
        service.onCompletion(PlayerService2.mp);
        assertEquals(0, PlayerService2.currentSongIndex);
        // the first song again: the screen is told
        idle();
        assertEquals(Integer.valueOf(0), told.get(told.size() - 1));

        PlayerService2.isShuffle = true;
        Set<Integer> reached = new HashSet<>();
        // With shuffle on, 60 completions must reach all three indexes. A shuffle that always
        // skipped a song would fail here, while a fair one misses some index in 60 picks with
        // negligible chance.
        for (int i = 0; i < 60; i++) {
            service.onCompletion(PlayerService2.mp);
            reached.add(PlayerService2.currentSongIndex);
        }
        assertEquals(3, reached.size());
    }

    @Test
    public void notificationButtons() {
        play(0);
        // PLAY toggles, pausing here; the notification then shows the play icon, and after the
        // second PLAY it shows the pause icon.
        button("PLAY");
        assertFalse(PlayerService2.mp.isPlaying());
        View shown = notification();
        assertEquals("Strade di sera", ((TextView) shown.findViewById(R.id.titolo)).getText().toString());
        assertEquals(R.drawable.widget_play, drawable(shown, R.id.Button02));
        button("PLAY");
        assertTrue(PlayerService2.mp.isPlaying());
        assertEquals(R.drawable.widget_pause, drawable(notification(), R.id.Button02));

        button("FW");
        assertEquals(1, PlayerService2.currentSongIndex);
        assertEquals("Summer Rain", ((TextView) notification().findViewById(R.id.titolo)).getText().toString());
        button("RW");
        assertEquals(0, PlayerService2.currentSongIndex);
        // RW from index 0 wraps to the last song, index 2.
        button("RW");
        assertEquals(2, PlayerService2.currentSongIndex);

        // CLOSE both cancels the notification and stops playback.
        button("CLOSE");
        assertNull(notification());
        assertFalse(PlayerService2.mp.isPlaying());
    }

    @Test
    public void theButtonsOfTheNotificationInTheBackgroundDriveThePlayer() throws Exception {
        // Re-registers the authority with the provider that serves cover files, so this test's
        // notification gets real album art.
        Robolectric.setupContentProvider(MediaLibraryWithCovers.class, MediaStore.AUTHORITY);
        play(0);
        // After message 2050, sent through a fresh binding, the posted notification must carry
        // four actions; the test uses index 3 as next, 1 as pause, 2 as play and 0 as previous.
        new Messenger(service.onBind(new Intent())).send(Message.obtain(null, 2050));
        idle();
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(PlayerService2.NOTIFICATION_ID);
        Notification.Action[] actions = shown.actions;
        assertEquals(4, actions.length);

        // Sending the PendingIntent runs the action just as a tap would; idle() then lets its
        // effect land.
        actions[3].actionIntent.send();
        idle();
        assertEquals(1, PlayerService2.currentSongIndex);
        // the notification the button posts, with the new song's cover
        shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(PlayerService2.NOTIFICATION_ID);
        // The notification is read again because the button posts a new one; its text is "title -
        // artist".
        assertEquals("Summer Rain - Le Onde", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        actions[1].actionIntent.send();
        idle();
        assertFalse(PlayerService2.mp.isPlaying());
        actions[2].actionIntent.send();
        idle();
        assertTrue(PlayerService2.mp.isPlaying());
        actions[0].actionIntent.send();
        idle();
        assertEquals(0, PlayerService2.currentSongIndex);
    }

    @Test
    @org.robolectric.annotation.Config(shadows = WidgetHost.class)
    public void lyricsOfTheCurrentSongAndTheWidgets() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // One widget of each of the two providers, so each provider's update can be checked on its
        // own widget.
        int player = shadowOf(widgets).createWidget(PlayerWidget.class, R.layout.widget_musicplayer);
        int minimal = shadowOf(widgets).createWidget(MinimalPlayerWidget.class, R.layout.widget_minimalplayer);
        PackageInfo wearApp = new PackageInfo();
        wearApp.packageName = "com.google.android.wearable.app";
        // The test makes a package with this name present on the device.
        shadowOf(context.getPackageManager()).installPackage(wearApp);

        play(1);
        // The task's context is set through its field before execute(); get() waits for the
        // background lookup and idle() delivers its result.
        PlayerService2.TestoAsyncTask known = new PlayerService2.TestoAsyncTask();
        known.context = context;
        known.execute().get();
        idle();
        Song song = PlayerService2.songsListingSD.get(1);
        assertTrue(song.testo.startsWith("Summer rain on the window"));
        assertTrue(song.traduzione.startsWith("Pioggia d'estate"));
        // Waits for the request that asked for this song, whose titolo has its space turned into a
        // hyphen, and checks its s parameter.
        StandInServer.Call asked = StandInServer.start().await(c -> "Summer-Rain".equals(c.param("titolo")));
        assertEquals("3", asked.param("s"));
        // MediaLibrary has no openFile, and a ContentProvider without one throws
        // FileNotFoundException, so no cover opens and both widgets keep disco_logo_mini.
        assertEquals(R.drawable.disco_logo_mini, drawable(shadowOf(widgets).getViewFor(player), R.id.iv_album));
        assertEquals(R.drawable.disco_logo_mini, drawable(shadowOf(widgets).getViewFor(minimal), R.id.iv_cover));

        play(2);
        PlayerService2.TestoAsyncTask unknown = new PlayerService2.TestoAsyncTask();
        unknown.context = context;
        unknown.execute().get();
        idle();
        // For a song the server does not know, the song's own lyrics stay null, but Config still
        // takes its title and artist, a placeholder lyrics text that is not synced, and a
        // non-empty byteArray.
        assertNull(PlayerService2.songsListingSD.get(2).testo);
        assertEquals("Canzone sconosciuta", Config.current_title);
        assertEquals("Nessuno", Config.current_artist);
        assertEquals(context.getString(R.string.no_testo), Config.inapp_song.testo);
        assertFalse(Config.inapp_song.sync);
        assertTrue(Config.internal_player);
        assertTrue(Config.byteArray.length > 0);
    }

    @Test
    public void leggiTestoReachesNotificationAction() {
        // Limited to the app's package, so the first receiver resolved must be the one the app
        // declares for this action.
        Intent demand = new Intent(PlayerService2.ACTION_DEMAND).setPackage(context.getPackageName());
        assertEquals(NotificationAction.class.getName(), context.getPackageManager()
                .queryBroadcastReceivers(demand, 0).get(0).activityInfo.name);
    }

    @Test
    public void playerScreenReadsTheLibraryPlaysThePickedSongAndHasThePlayersControls() {
        // Emptying the static list means the screen must load the library itself to show three
        // entries.
        PlayerService2.songsListingSD = new ArrayList<>();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The activity's bindService receives this test's service binder, so the screen and the
        // test drive one service instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, PlayerService2.class), service.onBind(new Intent()));
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        PlayerActivity screen = controller.get();
        ListView list = screen.findViewById(R.id.player_lista);
        assertEquals(3, list.getAdapter().getCount());
        // List items are "title - artist" strings.
        assertEquals("Summer Rain - Le Onde", list.getAdapter().getItem(1));

        // Cleared so that the next started service is the one the click makes.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        list.performItemClick(null, 1, 1);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(1, started.getIntExtra("songIndex", -1));
        // The start the click recorded is handed to the service by hand, here with startId 2.
        service.onStartCommand(started, 0, 2);
        idle();
        TextView shown = screen.findViewById(R.id.player_corrente);
        assertEquals("Summer Rain - Le Onde", shown.getText().toString());

        screen.findViewById(R.id.player_successivo).performClick();
        // Unlike the notification buttons, the screen's next button takes effect without idle().
        assertEquals(DataSource.toDataSource("/sdcard/Music/2.mp3"), shadowOf(PlayerService2.mp).getDataSource());
        assertEquals("Canzone sconosciuta - Nessuno", shown.getText().toString());
        screen.findViewById(R.id.player_precedente).performClick();
        assertEquals(1, PlayerService2.currentSongIndex);
        assertEquals("Summer Rain - Le Onde", shown.getText().toString());

        ImageButton play = screen.findViewById(R.id.player_play);
        play.performClick();
        assertFalse(PlayerService2.mp.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertTrue(PlayerService2.mp.isPlaying());
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

        // the notification's next while the screen is away: back, it shows the song now playing
        controller.pause().stop();
        button("FW");
        // restart() runs the screen's restart, start and resume steps, which must refresh the
        // label from the service.
        controller.restart();
        assertEquals("Canzone sconosciuta - Nessuno", shown.getText().toString());

        screen.findViewById(R.id.player_casuale).performClick();
        // Both flags were false from setUp, so one click each must turn them on.
        screen.findViewById(R.id.player_ripeti).performClick();
        assertTrue(PlayerService2.isShuffle);
        assertTrue(PlayerService2.isRepeat);
    }

    @Test
    public void aRingingCallPausesAndIdleResumes() {
        play(0);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Robolectric's setCallState notifies the registered phone-state listeners at once, so the
        // player pauses without idle().
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(PlayerService2.mp.isPlaying());
        // inPlay is true while the call holds the pause and false again once playback resumes.
        assertTrue(PlayerService2.inPlay);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(PlayerService2.mp.isPlaying());
        assertFalse(PlayerService2.inPlay);
    }
}
