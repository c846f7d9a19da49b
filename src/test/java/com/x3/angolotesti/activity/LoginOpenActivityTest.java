/*
 * Robolectric tests that drive LoginOpenActivity through its Facebook and Google buttons, its
 * storage permission request and its page tracking, then check what reaches the StandInServer, the
 * "user_preference" shared preferences and the two analytics trackers. Sign-in screens never
 * really run: each test reads the intent the button started, then plays the sign-in screen's part
 * by calling onActivityResult or onRequestPermissionsResult directly with chosen codes and extras.
 * Work the activity does on other threads is awaited by polling the main looper through waitFor,
 * or by blocking on server.await until a matching request arrives.
 */
package com.x3.angolotesti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calretro.sdk.analytics.SdkState;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.x3.angolotesti.MainApplication;
import com.x3.angolotesti.R;
import com.x3.angolotesti.entity.Song;
import com.x3.angolotesti.lyricsmaniatv.MainActivity;
import com.x3.angolotesti.lyricsmaniatv.database.SongDatabase;
import com.x3.angolotesti.service.PlayerService2;
import com.x3.angolotesti.service.PlayerService2Test;
import com.x3.angolotesti.service.TrackingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import stub.StandInServer;
import stub.StandInServer.Call;

/** The phone's login screen, with the stand-in server; the sign-in results play Facebook's and Google's part. */
@RunWith(RobolectricTestRunner.class)
public class LoginOpenActivityTest {

    /**
     * Each test reads the server's recorded calls, either by awaiting a matching one or by
     * scanning calls().
     */
    private StandInServer server;
    private Context context;

    @Before
    public void setUp() {
        // The calls are cleared so that awaits and calls() scans in this test cannot match
        // requests left over from an earlier test.
        server = StandInServer.start();
        server.clear();
        // SdkState is reached statically, so its state outlives a single test; resetting it here
        // keeps one test's tracking session from carrying into the next.
        SdkState.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Polls up to 500 rounds, idling the main looper and sleeping 20 ms each time, so it waits
     * about 10 seconds at most. It returns the first non-null value, or null when time runs out,
     * so callers must assert on the result. For a boolean condition, callers map false to null.
     */
    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        T found = value.get();
        // The value is checked once before any idling, so a result that is already there costs no
        // wait.
        for (int i = 0; i < 500 && found == null; i++) {
            // Running posted main-thread tasks lets callbacks queued by background work land
            // before the value is read again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            found = value.get();
        }
        return found;
    }

    /**
     * With both storage permissions granted, the login buttons go straight to sign-in instead of
     * first asking for storage, as the permission test shows.
     */
    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The Facebook button, up to Facebook's sign-in activity. */
    private ShadowActivity.IntentForResult facebookSignIn(ActivityController<LoginOpenActivity> login) throws Exception {
        ShadowActivity shadow = shadowOf(login.get());
        // The loop body is empty on purpose: each getNext call removes one recorded start, so the
        // loop drains both queues and the next start read belongs to the click below.
        while (shadow.getNextStartedActivityForResult() != null || shadow.getNextStartedActivity() != null) {
            // forget what other screens started
        }
        // button1 is the Facebook button. Its start is recorded asynchronously, so the result is
        // awaited rather than read at once.
        login.get().findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult signIn = waitFor(shadow::getNextStartedActivityForResult);
        // started off the main thread: the activity's own record comes a moment later
        waitFor(shadow::getNextStartedActivity);
        return signIn;
    }

    /**
     * A depth-first search of the view tree for a TextView whose text equals the given string
     * exactly. contentEquals compares against the CharSequence, so styled text matches too.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tracker.hits is read as a list of parameter maps, with the newest hit last; an empty list
     * makes the index -1 and throws.
     */
    private static Map<String, String> lastHit(Tracker tracker) {
        return tracker.hits.get(tracker.hits.size() - 1);
    }

    @Test
    public void facebookLoginEndToEnd() throws Exception {
        // Storage is granted, and a favourite with id 201 is saved before login, so that a
        // successful login has a favourite to send to the server.
        grantStorage();
        SongDatabase favourites = new SongDatabase(context).open();
        Song song = new Song();
        song.idSong = "201";
        favourites.aggiungiPreferito(song);
        favourites.close();
        // The enabled listener list names only another app, so this app has no notification
        // access, and the first login leads to NotificationAccessActivity.
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners", "com.other.app/.Listener");

        ActivityController<LoginOpenActivity> login = Robolectric.buildActivity(LoginOpenActivity.class).setup();
        ShadowActivity.IntentForResult signIn = facebookSignIn(login);
        // The Facebook request uses LoginManager's request code and asks for exactly these four
        // read permissions, in this order.
        assertEquals(LoginManager.LOGIN_REQUEST_CODE, signIn.requestCode);
        assertEquals("[public_profile, user_friends, email, user_birthday]",
                signIn.intent.getStringArrayListExtra("permissions").toString());
        // "&ea" is the Google Analytics event action. Both trackers record the start of login.
        assertEquals("login_start", lastHit(MainApplication.getGaTrackerOld()).get("&ea"));
        assertEquals("login_start", lastHit(MainApplication.getGaTrackerNew()).get("&ea"));

        // Plays Facebook's part: an OK result carrying the access token "fb-token".
        login.get().onActivityResult(signIn.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(AccessToken.ACCESS_TOKEN_KEY, "fb-token"));
        Intent next = waitFor(shadowOf(login.get())::getNextStartedActivity);
        assertEquals(NotificationAccessActivity.class.getName(), next.getComponent().getClassName());

        // The registration request must carry the Facebook token and platform "0".
        Call registration = server.await(c -> "registrazione".equals(c.param("action")));
        assertEquals("fb-token", registration.param("token"));
        assertEquals("0", registration.param("platform"));
        SharedPreferences user = context.getSharedPreferences("user_preference", Context.MODE_PRIVATE);
        // The id comes from the server's registration reply; 0 is the default, which fails the
        // check above 1000.
        int id = user.getInt("id", 0);
        assertTrue(id > 1000);
        // The display name is built from the id: for example, id 1234 gives "Utente 1234".
        assertEquals("Utente " + id, user.getString("display_name", null));
        Call sync = server.await(c -> "inseriscipreferito".equals(c.param("action")));
        // The favourite saved before login is sent with the id of the newly registered user.
        assertEquals("201", sync.param("id_testi"));
        assertEquals(Integer.toString(id), sync.param("id_utente"));
        // Maps false to null so that waitFor keeps polling until the confirmation text appears.
        assertTrue(waitFor(() -> shows(login.get().getWindow().getDecorView(), "Accesso effettuato") ? true : null));

        // once the access screen was shown, the next login goes home
        Robolectric.buildActivity(NotificationAccessActivity.class).setup().get().findViewById(R.id.notifiche_salta).performClick();
        // The access screen was already handled, so this second login must go to MainActivity and
        // leave the stored id unchanged.
        ActivityController<LoginOpenActivity> again = Robolectric.buildActivity(LoginOpenActivity.class).setup();
        ShadowActivity.IntentForResult secondSignIn = facebookSignIn(again);
        again.get().onActivityResult(secondSignIn.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(AccessToken.ACCESS_TOKEN_KEY, "fb-token"));
        Intent home = waitFor(shadowOf(again.get())::getNextStartedActivity);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(id, user.getInt("id", 0));
    }

    @Test
    public void signInCancelledOrFailed() throws Exception {
        grantStorage();
        ActivityController<LoginOpenActivity> login = Robolectric.buildActivity(LoginOpenActivity.class).setup();
        ShadowActivity.IntentForResult signIn = facebookSignIn(login);

        // A cancel with no data must neither register nor show the failure text.
        login.get().onActivityResult(signIn.requestCode, Activity.RESULT_CANCELED, null);
        // The looper is idled so that anything the cancel posted runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.calls().stream().noneMatch(c -> "registrazione".equals(c.param("action"))));
        assertTrue(!shows(login.get().getWindow().getDecorView(), "Accesso non riuscito"));

        // Any other result code counts as a failure: the failure text appears, "fallito_start"
        // goes to the older tracker, and the newer one logs category "community_login".
        login.get().onActivityResult(signIn.requestCode, Activity.RESULT_FIRST_USER, null);
        assertTrue(waitFor(() -> shows(login.get().getWindow().getDecorView(), "Accesso non riuscito") ? true : null));
        assertEquals("fallito_start", lastHit(MainApplication.getGaTrackerOld()).get("&ea"));
        assertEquals("community_login", lastHit(MainApplication.getGaTrackerNew()).get("&ec"));
        assertTrue(server.calls().stream().noneMatch(c -> "registrazione".equals(c.param("action"))));
    }

    @Test
    public void storagePermissionIsAskedFirstAndTheLibraryReadOnceGranted() throws Exception {
        // The MediaStore authority is backed by the MediaLibrary test provider, which is where the
        // three songs read later come from.
        Robolectric.setupContentProvider(PlayerService2Test.MediaLibrary.class, MediaStore.AUTHORITY);
        // The static song list is reset, so the size checks below count only songs read in this
        // test.
        PlayerService2.songsListingSD = new ArrayList<>();
        // Storage is not granted here, so the Facebook click asks for the two storage permissions
        // before anything else.
        ActivityController<LoginOpenActivity> login = Robolectric.buildActivity(LoginOpenActivity.class).setup();
        login.get().findViewById(R.id.button1).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(login.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[1]);

        // a request cancelled (no results) or storage half granted goes on to the login, without the library
        login.get().onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        assertNotNull(waitFor(shadowOf(login.get())::getNextStartedActivityForResult));
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, so read is granted but write is
        // not.
        login.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, -1});
        assertNotNull(waitFor(shadowOf(login.get())::getNextStartedActivityForResult));
        // Neither a cancelled request nor a half-granted one has read the library.
        assertEquals(0, PlayerService2.songsListingSD.size());

        grantStorage();
        login.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        // The check runs without waiting, so the library has been read by the time the callback
        // returns.
        assertEquals(3, PlayerService2.songsListingSD.size());
        assertNotNull(waitFor(shadowOf(login.get())::getNextStartedActivityForResult));
    }

    @Test
    public void googleButtonReachesTheSignInAndAFailureIsShown() throws Exception {
        grantStorage();
        ActivityController<LoginOpenActivity> login = Robolectric.buildActivity(LoginOpenActivity.class).setup();
        login.get().findViewById(R.id.btn_sign_in).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(login.get()).getNextStartedActivityForResult();
        // 9001 is the request code for the Google button; the started activity is the Google Play
        // services sign-in hub.
        assertEquals(9001, signIn.requestCode);
        assertTrue(signIn.intent.getComponent().getClassName().endsWith("SignInHubActivity"));

        // Plays Google's part: a failed sign-in status under "googleSignInStatus", which the
        // screen reports as a toast and with no registration call.
        login.get().onActivityResult(9001, Activity.RESULT_CANCELED, new Intent()
                .putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_FAILED)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Accesso non riuscito", ShadowToast.getTextOfLatestToast());
        assertTrue(server.calls().stream().noneMatch(c -> "registrazione".equals(c.param("action"))));
    }

    @Test
    public void sessionAndLoginPageViewReachShinyStatAndGoogleAnalytics() throws Exception {
        // a screen stopped at once, while its session is still being opened, closes it
        Robolectric.buildActivity(LoginOpenActivity.class).create().start().stop();
        // Volley sends in parallel: that session's 001 and 002 may come after its 005
        assertEquals(3, server.await(c -> List.of("001", "002", "005").contains(c.param("CODE")), 3).size());
        // The first session's three calls are cleared, so the awaits below match only the session
        // opened by the service.
        server.clear();

        // The screen started TrackingService. Robolectric does not run services on its own, so the
        // test builds it and delivers a start command with flags 0 and start id 1.
        Intent tracking = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TrackingService.class.getName(), tracking.getComponent().getClassName());
        Robolectric.buildService(TrackingService.class, tracking).create().startCommand(0, 1);
        // The "001" call opens the session; its SESSION value ties the page view below to it.
        String session = server.await(c -> "001".equals(c.param("CODE"))).param("SESSION");

        ActivityController<LoginOpenActivity> login = Robolectric.buildActivity(LoginOpenActivity.class).setup();
        // The page view, "002", carries the screen's name, category and view label. "&cd" is the
        // screen name each tracker logs, and "&t" is the hit type.
        Call page = server.await(c -> "002".equals(c.param("CODE")));
        assertEquals(session, page.param("SESSION"));
        assertEquals("LoginOpenActivity", page.param("PAG"));
        assertEquals("Activity", page.param("CAT"));
        assertEquals("Login Screen", page.param("VIEW"));
        assertEquals("com.x3.angolotesti.LoginOpenActivity", lastHit(MainApplication.getGaTrackerOld()).get("&cd"));
        assertEquals("Login apertura", lastHit(MainApplication.getGaTrackerNew()).get("&cd"));
        assertEquals("screenview", lastHit(MainApplication.getGaTrackerNew()).get("&t"));

        // Stopping the screen sends "005", naming the screen in OP.
        login.stop();
        assertEquals("LoginOpenActivity", server.await(c -> "005".equals(c.param("CODE"))).param("OP"));
    }
}
