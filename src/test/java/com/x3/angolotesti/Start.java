/*
 * Runs one of five hand-picked scenarios under Robolectric, chosen by the app system property, and
 * prints what each produces. The analytics and lyrics runs call library code directly and print
 * the server calls or the parsed song, while the watch, tv and phone runs set a screen size, build
 * the real activities and drive them like a user or the system would. Each screen scenario ends in
 * show, which prints every visible text and writes a PNG of the window under target. The watch run
 * reuses Phone and ListenerServiceTest's lyrics payload, and the phone run reuses
 * PlayerService2Test's media library provider.
 */
package com.x3.angolotesti;

import com.calretro.sdk.analytics.ShinyAnalytics;
import com.dornenex.library.LyricsConnection;
import com.google.android.gms.wearable.Asset;
import com.x3.angolotesti.entity.Album;
import com.x3.angolotesti.entity.Artist;
import com.x3.angolotesti.entity.Song;
import com.x3.angolotesti.activity.LoginOpenActivity;
import com.x3.angolotesti.activity.PlayerActivity;
import com.x3.angolotesti.server.HandleXml;
import com.x3.angolotesti.service.PlayerService2;
import com.x3.angolotesti.service.PlayerService2Test;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import stub.StandInServer;

/**
 * Runs one program or example under Robolectric with the stand-in server (README):
 * mvn -q -Pstart -Dapp=<name> test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * A new StandInServer is started for every test instance; the analytics run reads the calls it
     * recorded.
     */
    private final StandInServer server = StandInServer.start();

    @Test
    public void run() throws Exception {
        // Without -Dapp the empty default matches no case, so the run fails with the list of valid
        // names.
        String app = System.getProperty("app", "");
        switch (app) {
            case "analytics":
                analytics();
                break;
            case "lyrics":
                lyrics(System.getProperty("word", "amore"));
                break;
            case "watch":
                watch();
                break;
            case "tv":
                tv();
                break;
            case "phone":
                phone();
                break;
            default:
                throw new IllegalArgumentException("-Dapp=" + app + ": one of analytics, lyrics, watch, tv, phone");
        }
    }

    /** The analytics SDK's example: a session with a page view and an event. */
    private void analytics() {
        ShinyAnalytics.setup(RuntimeEnvironment.getApplication());
        ShinyAnalytics.startSession();
        ShinyAnalytics.sendPage("LoginOpenActivity", "Activity", "Login Screen");
        ShinyAnalytics.sendEvent("community_login", "login_start");
        ShinyAnalytics.stopSession();
        // the first start, the session's start, the page view, the event and the session's stop
        server.await(c -> c.host.endsWith("analytics.example"), 5);
        System.out.println("The stand-in server received:");
        // All recorded calls are printed, not only the analytics ones the wait above matched.
        for (StandInServer.Call call : server.calls()) {
            System.out.println("  " + call);
        }
    }

    /** The lyrics client's example: search a word, then fetch the first song's lyrics by its id. */
    private void lyrics(String word) throws Exception {
        // The search response is parsed as XML; each match is a "canzone" element whose id
        // attribute keys the lyrics request.
        Element found = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(LyricsConnection.getInputStreamSearchSong(word)).getDocumentElement();
        // An empty result prints a message and ends the run instead of failing on item(0) below.
        if (found.getElementsByTagName("canzone").getLength() == 0) {
            System.out.println("No song matches '" + word + "'");
            return;
        }
        String id = ((Element) found.getElementsByTagName("canzone").item(0)).getAttribute("id");
        // parseTesto fills the fresh Song from the lyrics stream, and its fields make up the
        // printed line.
        Song song = HandleXml.parseTesto(LyricsConnection.getInputStreamLyrics(RuntimeEnvironment.getApplication(), id),
                new Song(), true);
        // For a synced song this prints "title - artist (synced)", then a blank line, then the
        // lyrics.
        System.out.println(song.titolo + " - " + song.artista.nome + (song.sync ? " (synced)" : "") + "\n\n" + song.testo);
    }

    /** The watch app: its home screen, then the lyrics the phone sends. */
    private void watch() throws Exception {
        // The qualifiers are set before the activity is built, so its resources resolve for a 240
        // by 240 dp screen.
        RuntimeEnvironment.setQualifiers("w240dp-h240dp");
        show("watch home", Robolectric.buildActivity(MainActivity.class).setup().get(), "target/watch-home.png");

        // the cover goes as an asset too, as PlayerService2 sends it
        ByteArrayOutputStream cover = new ByteArrayOutputStream();
        // The PNG format is lossless, so the quality argument of 100 does not change the bytes.
        BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.ic_album_cover)
                .compress(Bitmap.CompressFormat.PNG, 100, cover);
        // andThen runs the shared lyrics fill first and then adds the cover, so both reach the
        // same DataMap.
        new Phone().send("/lyrics", ListenerServiceTest.lyrics(true, true, "yes", true)
                .andThen(map -> map.putAsset("profileImage", Asset.createFromBytes(cover.toByteArray()))));
        // The watch is expected to open a screen in response; if it opened none this is null and
        // the run fails on the next line.
        Intent opened = Phone.nextStartedActivity();
        // The started class is only known at run time, so it is loaded by name and checked to be
        // an Activity before Robolectric builds it.
        Class<? extends Activity> screen = Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing the opened intent hands the screen the extras the service put in it.
        Activity lyrics = Robolectric.buildActivity(screen, opened).setup().get();
        // Advancing 300 ms lets delayed work on the lyrics screen finish before the screenshot.
        Phone.idleFor(300);
        show("watch lyrics (" + opened.getComponent().getShortClassName() + ")", lyrics, "target/watch-lyrics.png");
    }

    /** The TV app: its home screen's rows, loaded from the stand-in server. */
    private void tv() throws Exception {
        // Landscape with the television qualifier makes the TV layouts and resources apply.
        RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television");
        Activity home = Robolectric.buildActivity(com.x3.angolotesti.lyricsmaniatv.MainActivity.class).setup().get();
        BrowseFragment browse = (BrowseFragment) home.getFragmentManager().findFragmentById(R.id.main_browse_fragment);
        // Polls until the browse fragment holds at least three rows, at most 500 rounds; each
        // round moves the main looper 20 ms and sleeps 20 ms of real time so off-thread loads can
        // post results, giving at most about 10 s of each.
        for (int i = 0; i < 500 && (browse.getAdapter() == null || browse.getAdapter().size() < 3); i++) {
            Phone.idleFor(20);
            Thread.sleep(20);
        }
        // One more second of looper time lets row contents that arrive after the rows themselves
        // settle before printing.
        Phone.idleFor(1000);
        System.out.println("== tv home rows");
        ObjectAdapter rows = browse.getAdapter();
        for (int i = 0; i < rows.size(); i++) {
            ListRow row = (ListRow) rows.get(i);
            System.out.println("   " + row.getHeaderItem().getName());
            for (int j = 0; j < row.getAdapter().size(); j++) {
                Object item = row.getAdapter().get(j);
                // Songs and albums print title and artist; any other item is cast to Artist, so a
                // row with another type would throw ClassCastException.
                System.out.println("      " + (item instanceof Song ? ((Song) item).titolo + " - " + ((Song) item).artista.nome
                        : item instanceof Album ? ((Album) item).titolo + " - " + ((Album) item).nomeArtista
                        : ((Artist) item).nome));
            }
        }
        show("tv home", home, "target/tv-home.png");
    }

    /** The phone app: its login screen, then its player with a small music library. */
    private void phone() throws Exception {
        // A 360 by 640 dp portrait phone screen.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        show("phone login", Robolectric.buildActivity(LoginOpenActivity.class).setup().get(), "target/phone-login.png");

        // the device: its media store and music files, storage permission granted as the system would
        Robolectric.setupContentProvider(PlayerService2Test.MediaLibrary.class, MediaStore.AUTHORITY);
        for (int i = 0; i < 3; i++) {
            // Files 0.mp3 to 2.mp3 each get a 180000 ms duration, three minutes, and no
            // preparation delay in Robolectric's media player.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/" + i + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the system binds the player's screen to its service, and starts that service with the screen's intent
        PlayerService2 service = Robolectric.buildService(PlayerService2.class).create().get();
        // Registering the service's binder makes any bindService from the player's screen connect
        // straight to this service instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlayerService2.class), service.onBind(new Intent()));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // Services started while the activity set up are dropped, so the next started service
        // below is the one the list tap causes.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        ((ListView) player.findViewById(R.id.player_lista)).performItemClick(null, 0, 0);
        // The system's start is replayed by hand with the screen's intent, flags 0 and start id 1.
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        Phone.idle();
        // Skipping ahead after the first track has started moves playback to the next item before
        // the screen is captured.
        player.findViewById(R.id.player_successivo).performClick();
        Phone.idle();
        show("phone player", player, "target/phone-player.png");
    }

    /** Prints the texts shown on the activity's screen and writes a PNG of it. */
    private static void show(String name, Activity activity, String png) throws Exception {
        // The decor view must already be laid out, as setup() does; a zero width or height makes
        // createBitmap throw.
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is why the absolute path is printed
        // afterwards.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screen written to " + new File(png).getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Buttons count too, since Button extends TextView; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Every line of a multi-line text gets the same three-space indent.
            System.out.println("   " + ((TextView) view).getText().toString().replace("\n", "\n   "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
