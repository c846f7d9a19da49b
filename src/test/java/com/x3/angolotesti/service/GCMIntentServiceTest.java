/*
 * Checks that a GCM push handed to GcmBroadcastReceiver makes GCMIntentService post a notification
 * whose tap opens the screen named by the push's action. The helper push() builds a receive intent
 * with fixed extras (id 12, title, text, image address) and gives it to the receiver. It then
 * takes the service start the receiver queued and runs that service's onHandleIntent by hand.
 * Finally it reads back whatever was posted under GCMIntentService.NOTIFICATION_ID, and opens()
 * unwraps the intent that tapping that notification would send.
 */
package com.x3.angolotesti.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.x3.angolotesti.activity.ProfileActivity;
import com.x3.angolotesti.entity.Album;
import com.x3.angolotesti.entity.Artist;
import com.x3.angolotesti.entity.Song;
import com.x3.angolotesti.lyricsmaniatv.MainActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.AlbumActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.ArtistDeatilsActivity;
import com.x3.angolotesti.lyricsmaniatv.ui.TestoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StandInServer;

/** Pushes, as GCM delivers them to the receiver, turned into notifications. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    private NotificationManager notifications;

    @Before
    public void setUp() {
        StandInServer.start();
        // Started services are recorded in one queue for the whole test, and each push() pops one
        // entry from it; clearing it here keeps the first pop from returning a start made before
        // this test.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers a push to the receiver, then runs the service it starts; returns the notification posted. */
    private Notification push(String action, String messageType) {
        // Without this, a notification left by an earlier push in the same test would still be
        // found, so a push that posts nothing (deleted_messages) could not return null.
        notifications.cancelAll();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("action", action).putExtra("id", "12")
                .putExtra("title", "Nuovo testo").putExtra("mex", "Ascolta il nuovo singolo")
                .putExtra("immagine", "http://app.lyrics-backend.example/copertine/12.png");
        // A null type leaves the extra out entirely, which eachActionOpensItsScreen expects to
        // behave like an ordinary message.
        if (messageType != null) {
            push.putExtra("message_type", messageType);
        }
        // The receiver is called directly instead of through a broadcast; Robolectric then records
        // the service start it makes rather than running the service.
        new GcmBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), push);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Fails with a NullPointerException instead of an assertion if the receiver started
        // nothing, because started would be null.
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // The recorded start never runs on its own, so the service is built and handed the same
        // intent. The test sits in the service's package, which lets it reach the protected
        // onHandleIntent.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().get().onHandleIntent(started);
        // Gives null when nothing was posted under that id since the cancelAll above.
        return shadowOf(notifications).getNotification(GCMIntentService.NOTIFICATION_ID);
    }

    private static Intent opens(Notification notification) {
        // The saved intent is the one wrapped inside the content PendingIntent, that is, what a
        // tap on the notification would launch.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void eachActionOpensItsScreen() {
        // Action "1" stands for a song: the notification carries the push's title and text, has a
        // large icon, and opens TestoActivity with the push flag and a Song whose idSong is the
        // push's id "12".
        Notification song = push("1", null);
        assertEquals("Nuovo testo", song.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("Ascolta il nuovo singolo", song.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        assertNotNull(song.getLargeIcon());
        Intent lyrics = opens(song);
        assertEquals(TestoActivity.class.getName(), lyrics.getComponent().getClassName());
        assertTrue(lyrics.getBooleanExtra("push", false));
        assertEquals("12", ((Song) lyrics.getSerializableExtra("song")).idSong);

        // Action "2" opens the artist screen, and the Artist travels under the extra key "Movie".
        Intent artist = opens(push("2", null));
        assertEquals(ArtistDeatilsActivity.class.getName(), artist.getComponent().getClassName());
        assertEquals("12", ((Artist) artist.getSerializableExtra("Movie")).idArtista);

        Intent album = opens(push("3", null));
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals("12", ((Album) album.getSerializableExtra("album")).idAlbum);

        // Action "4" opens no screen of the app; it is a VIEW intent on the app's own store page.
        Intent store = opens(push("4", null));
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.x3.angolotesti", store.getDataString());

        Intent community = opens(push("5", null));
        assertEquals(MainActivity.class.getName(), community.getComponent().getClassName());
        assertTrue(community.getBooleanExtra("community_push", false));

        // These two named actions both open the profile, while "0" and "novità" below both land on
        // MainActivity.
        assertEquals(ProfileActivity.class.getName(), opens(push("prima", null)).getComponent().getClassName());
        assertEquals(ProfileActivity.class.getName(), opens(push("settimanale", null)).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), opens(push("0", null)).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), opens(push("novità", null)).getComponent().getClassName());
    }

    @Test
    public void onlyMessagesBecomeNotifications() {
        // The order matters only because of the cancelAll in push(): a deleted_messages push must
        // post nothing, while the same action typed "gcm" posts a notification.
        assertNull(push("1", "deleted_messages"));
        assertNotNull(push("1", "gcm"));
    }
}
