/*
 * Runs music playback as an Android bound service. One static MediaPlayer plays entries of the
 * static songsListingSD list, chosen by currentSongIndex. Track completion, notification buttons
 * and start intents move that index and call playSong, and phone-call state pauses and resumes the
 * player. Registered clients get the current index over a Messenger, and while background is set
 * onCompletion also rebuilds the ongoing player notification and, before Oreo, both home-screen
 * widgets. After completion, FW or RW, a TestoAsyncTask fetches lyrics, stores translation
 * language state, pushes title, lyrics and cover to a connected watch and refreshes the widgets.
 * The service, its receiver and the task share state only through static fields, so onCreate must
 * have created mp before anything plays.
 */
package com.x3.angolotesti.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.palette.graphics.Palette;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.dornenex.library.LyricsConnection;
import com.x3.angolotesti.R;
import com.x3.angolotesti.activity.PlayerActivity;
import com.x3.angolotesti.entity.ObjectSingleton;
import com.x3.angolotesti.entity.Song;
import com.x3.angolotesti.floatinglyrics.Config;
import com.x3.angolotesti.floatinglyrics.NotificationAction;
import com.x3.angolotesti.media.ImageUtils;
import com.x3.angolotesti.media.PaletteUtils;
import com.x3.angolotesti.server.HandleXml;
import com.x3.angolotesti.widget.MinimalPlayerWidget;
import com.x3.angolotesti.widget.PlayerWidget;
import com.x3.utilities.Utility;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Acts as the completion listener of its own player: onCreate registers this instance on mp, so
 * the end of every track reaches onCompletion, which picks the next index.
 */
public class PlayerService2 extends Service implements MediaPlayer.OnCompletionListener {
    /**
     * The one player used by the service, the notification receiver and the lyrics task. It is
     * created in onCreate and released in onDestroy, and the receiver checks it for null before
     * acting on a button.
     */
    public static MediaPlayer mp;

    /**
     * Within this class only the phone listener writes it: it becomes true when a ringing call
     * paused the player, so the following idle state knows that it must resume playback.
     */
    public static boolean inPlay = false;
    /**
     * Read by onCompletion and by the FW button. When both flags are set, shuffle is checked
     * first, so repeat has no effect.
     */
    public static boolean isShuffle = false;
    public static boolean isRepeat = false;
    /**
     * Loaded by setOreo. getContentView reads showAlbumArt and forceMdIcons from it, so setOreo
     * has to run before any Oreo content view is built.
     */
    private SharedPreferences prefs;

    // Songs list
    public static ArrayList<Song> songsListingSD = new ArrayList<Song>();
    /**
     * -1 means no song has been chosen: the PLAY button ignores taps at -1, and onDestroy puts the
     * index back to -1.
     */
    public static int currentSongIndex = -1;

    /**
     * Its binder is returned from onBind. The no-argument Handler binds to the looper of the
     * thread that constructs the service, so client messages are handled on that thread.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Reply messengers of bound clients. Message 1 adds one, message 2 removes one, and any send
     * that throws RemoteException drops that client.
     */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();

    /**
     * Keys in the "/lyrics" data item for the send time and the lyrics text. The changing
     * timestamp makes each put differ from the previous one.
     */
    private static final String TIMESTAMP = "x3.com.wearproject.data.sync.timestamp";
    private static final String LYRICS_OBJECT = "x3.com.wearproject.lyrics.text";


    /**
     * One id shared by every post and cancel of the player notification, so each notify replaces
     * the previous one. The watch lyrics notification uses id 1, so the two never replace each
     * other.
     */
    public static final int NOTIFICATION_ID = 2;

    /**
     * True after a client unregisters or sends 2050, and false while a client is registered.
     * onCompletion rebuilds the notification only while it is true.
     */
    public static boolean background = false;
    private static final String START_TIME = "x3.com.wearproject.start.time";

    /**
     * Replaced by a freshly built and connected client before each data item is sent to the watch,
     * in the receiver's PLAY branch and in the lyrics task.
     */
    public static GoogleApiClient mGoogleApiClient;
    /**
     * Action set on the broadcast that the watch lyrics notification sends to NotificationAction
     * when its "read lyrics" action is tapped.
     */
    public static final String ACTION_DEMAND = "com.androidweardocs.ACTION_DEMAND";

    /**
     * Last decoded cover or placeholder. The static and pre-Oreo notification builders and the
     * lyrics task all write it, and the watch notification uses it as its background.
     */
    public static Bitmap bitmap;
    /**
     * Holds the most recently started lyrics task. Each track change assigns a new task here and
     * executes it.
     */
    public static TestoAsyncTask taskTesto;

    /**
     * Rebuilt on each Oreo notification. getContentView maps its entries in order onto the four
     * button slots of the custom layouts.
     */
    private List<NotificationCompat.Action> actions;
    /**
     * No code here ever adds to this list, so its size (0) differs from the four actions,
     * largeIcons comes out false and every button is drawn from its vector icon.
     */
    private List<Bitmap> actionIcons;

    /**
     * Both are set to the decoded cover in initOreoNotification. smallIcon falls back to the
     * launcher vector only while it is still null, so after the first cover it keeps the last
     * bitmap assigned.
     */
    private Bitmap largeIcon;
    private Bitmap smallIcon;

    /**
     * Set by setOreo and used only on the Oreo path. The pre-Oreo builders look up their own
     * manager.
     */
    private android.app.NotificationManager notificationManager;
    /**
     * Drives the "Playing"/"Paused" label in getContentView. Only the phone listener below writes
     * it, so button taps do not change the label.
     */
    private boolean isPlaying;

    /**
     * Pauses on a ringing call and resumes on the return to idle. The off-hook state matches
     * neither branch, so during a call playback stays paused until the call ends.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only a track that is actually playing is paused and marked with inPlay. A ringing
            // call over a paused track leaves inPlay false, so that track is not started
            // afterwards.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                try {
                    if (mp.isPlaying()) {
                        mp.pause();
                        isPlaying = false;
                        inPlay = true;
                    }
                } catch (Throwable theException) {

                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // A track that the user paused never has inPlay set, so returning to idle does not
                // start it. Any player error here, such as a released player, is swallowed.
                try {
                    if (inPlay) {
                        mp.start();
                        isPlaying = true;
                        inPlay = false;
                    }
                } catch (Throwable theException) {

                }
            }
            // Passed on to the base listener after the player handling, whatever state arrived.
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * PNG is lossless, so the quality argument 100 is ignored. The whole compressed image is held
     * in memory before it becomes a Wearable Asset.
     */
    private static Asset createAssetFromBitmap(Bitmap bitmap) {
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
        return Asset.createFromBytes(byteStream.toByteArray());
    }

    /**
     * Builds the collapsed (small true) or expanded Oreo content view, colored from a palette of
     * largeIcon so that text and icons contrast with the cover. It needs prefs, actions,
     * actionIcons and smallIcon, which setOreo and initOreoNotification set, and songIndex must be
     * a valid list index.
     */
    private RemoteViews getContentView(boolean small, int songIndex) {
        RemoteViews view = new RemoteViews(getPackageName(),
                small ? R.layout.layout_notification_collapsed : R.layout.layout_notification_expanded);

        // The header reads the app name, a bullet and the state, for example "App • Paused" while
        // isPlaying is false.
        view.setTextViewText(R.id.appName, getString(R.string.app_name) +
                " \u2022 " + (isPlaying ? "Playing" : "Paused"));
        view.setTextViewText(R.id.title, songsListingSD.get(songIndex).titolo);
        view.setTextViewText(R.id.subtitle, songsListingSD.get(songIndex).artista.nome);

        // Album art is shown unless the showAlbumArt preference is false. The bitmap is set either
        // way, so switching the preference back needs no rebuild.
        view.setViewVisibility(R.id.largeIcon, prefs.getBoolean("showAlbumArt", true)
                ? View.VISIBLE : View.GONE);
        view.setImageViewBitmap(R.id.largeIcon, largeIcon);

        // The swatch color fills the background and tints the foreground image, and textColor is
        // derived from the same palette and swatch so that text stays legible on that color.
        Palette palette = PaletteUtils.getPalette(this, largeIcon);
        Palette.Swatch swatch = PaletteUtils.getSwatch(this, palette);
        int textColor = PaletteUtils.getTextColor(this, palette, swatch);

        // RemoteViews calls the named method on the target view by reflection, so each method name
        // must exist on that view's class or the view fails to inflate.
        view.setInt(R.id.image, "setBackgroundColor", swatch.getRgb());
        view.setInt(R.id.foregroundImage, "setColorFilter", swatch.getRgb());
        view.setInt(R.id.arrow, "setColorFilter", textColor);

        view.setImageViewBitmap(R.id.smallIcon, ImageUtils.setBitmapColor(smallIcon, textColor));
        view.setTextColor(R.id.appName, textColor);
        view.setTextColor(R.id.title, textColor);
        view.setTextColor(R.id.subtitle, textColor);

        // Resolves the theme's selectableItemBackground to a resource id so that the content area
        // and buttons show touch feedback. The TypedArray is recycled right after the read.
        TypedArray a = obtainStyledAttributes(new int[] {android.R.attr.selectableItemBackground});
        // Falls back to 0 when the theme lacks the attribute.
        int background = a.getResourceId(0, 0);
        a.recycle();

        view.setInt(R.id.content, "setBackgroundResource", background);

        // Custom action bitmaps are used only when the user has not forced vector icons and there
        // is one bitmap per action. With four actions and no bitmaps the sizes differ, so vectors
        // are used.
        boolean largeIcons = !prefs.getBoolean("forceMdIcons", false)
                && actionIcons.size() == actions.size();

        // The switch maps slot 0..3 onto the four fixed button ids. The default case cannot be
        // reached for i in that range.
        for (int i = 0; i < 4; i++) {
            int buttonId;
            switch (i) {
                case 0:
                    buttonId = R.id.first;
                    break;
                case 1:
                    buttonId = R.id.second;
                    break;

                case 2:
                    buttonId = R.id.third;
                    break;
                case 3:
                    buttonId = R.id.fourth;
                    break;
                default:
                    buttonId = -1;
            }

            // Slots past the action count are hidden. With two actions, for example, the third and
            // fourth buttons become GONE.
            if (i >= actions.size()) {
                view.setViewVisibility(buttonId, View.GONE);
                continue;
            }

            NotificationCompat.Action notificationAction = actions.get(i);
            view.setViewVisibility(buttonId, View.VISIBLE);

            // Either icon source is recolored to textColor, so buttons keep the same contrast as
            // the text.
            Bitmap icon = ImageUtils.setBitmapColor(
                    largeIcons ? actionIcons.get(i)
                            : ImageUtils.getVectorBitmap(this, notificationAction.getIcon()),
                    textColor);
            view.setImageViewBitmap(buttonId, icon);

            view.setInt(buttonId, "setBackgroundResource", background);
            // Each button fires its action's PendingIntent directly, the same broadcast that the
            // standard action button added to the builder sends.
            view.setOnClickPendingIntent(buttonId, notificationAction.getActionIntent());
        }

        return view;
    }

    /**
     * Static variant of the pre-Oreo notification that works from any Context, so the button
     * receiver can refresh it without a service instance. It builds a collapsed and a big
     * RemoteViews, wires four buttons to switchButtonListener broadcasts and posts with id 2. Any
     * failure, including a bad songIndex, is swallowed and leaves the old notification in place.
     */
    public static void initNotification(int songIndex, Boolean playing, Context appContext) {
        try {
            Log.e("initNotification","=2" );
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE);
            CharSequence contentText;
            // With an artist the text is "title - artist", for example "Song - Band". With a null
            // artist it is the title alone.
            if (songsListingSD.get(songIndex).artista.nome != null)
                contentText = songsListingSD.get(songIndex).titolo + " - " + songsListingSD.get(songIndex).artista.nome;
            else
                contentText = songsListingSD.get(songIndex).titolo;

            NotificationCompat.Builder b = new NotificationCompat.Builder(appContext);
            b.setContentText(contentText);
            b.setSmallIcon(R.drawable.ic_notification);

            Intent notificationIntent = new Intent(appContext, PlayerActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Tapping the notification body opens PlayerActivity. CLEAR_TOP brings an existing
            // instance forward and drops activities above it.
            PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, 0);
            RemoteViews contentView = new RemoteViews(appContext.getPackageName(), R.layout.notification_layout);
            contentView.setTextViewText(R.id.titolo, songsListingSD.get(songIndex).titolo);

            // With a cover URI the cover is read through the content resolver. If the URI cannot
            // be opened, the descriptor stays null and the else branch draws disco_logo instead.
            try {
                if (songsListingSD.get(songIndex).coverUrl != null) {
                    ParcelFileDescriptor parcelFileDescriptor = null;
                    try {
                        parcelFileDescriptor = appContext.getContentResolver().openFileDescriptor(Uri.parse(songsListingSD.get(currentSongIndex).coverUrl), "r");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (parcelFileDescriptor != null) {
                            bitmap  = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
                            contentView.setImageViewBitmap(R.id.imageView1, bitmap);
                            // In both branches Config.byteArray is filled with the PNG of the
                            // ic_album_cover drawable, not with the decoded cover.
                            Bitmap large_bitmap = BitmapFactory.decodeResource(appContext.getResources(),
                                    R.drawable.ic_album_cover);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            large_bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            Config.byteArray = stream.toByteArray();
                            // Closed only after decoding, since the bitmap is read from this
                            // descriptor.
                            parcelFileDescriptor.close();
                        } else {
                            contentView.setImageViewResource(R.id.imageView1, R.drawable.disco_logo);
                            bitmap = BitmapFactory.decodeResource(appContext.getResources(),
                                    R.drawable.ic_album_cover);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            Config.byteArray = stream.toByteArray();

                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                } else {
                    contentView.setImageViewResource(R.id.imageView1, R.drawable.disco_logo);
                    bitmap = BitmapFactory.decodeResource(appContext.getResources(),
                            R.drawable.ic_album_cover);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    Config.byteArray = stream.toByteArray();
                }
            } catch (Throwable t) {
            }

            // The middle button shows pause while playing and play while paused. Either way it
            // sends the same PLAY broadcast, which toggles.
            if (playing) {
                contentView.setImageViewResource(R.id.Button02, R.drawable.widget_pause);
            } else {
                contentView.setImageViewResource(R.id.Button02, R.drawable.widget_play);
            }

            // All four broadcasts use request code 0, but their actions differ, and PendingIntent
            // identity compares actions, so each button keeps its own intent. FLAG_UPDATE_CURRENT
            // refreshes an existing match.
            Intent close = new Intent(appContext, switchButtonListener.class);
            close.setAction("CLOSE");
            PendingIntent pendingintent_close = PendingIntent.getBroadcast(appContext, 0, close, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent play = new Intent(appContext, switchButtonListener.class);
            play.setAction("PLAY");
            PendingIntent pendingintent_play = PendingIntent.getBroadcast(appContext, 0, play, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent forward = new Intent(appContext, switchButtonListener.class);
            forward.setAction("FW");
            PendingIntent pendingintent_forward = PendingIntent.getBroadcast(appContext, 0, forward, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent rewind = new Intent(appContext, switchButtonListener.class);
            rewind.setAction("RW");
            PendingIntent pendingintent_rewind = PendingIntent.getBroadcast(appContext, 0, rewind, PendingIntent.FLAG_UPDATE_CURRENT);

            // Button mapping: button1 closes, Button02 toggles play, Button01 goes forward and
            // Button03 rewinds. The big view wires the same ids.
            contentView.setOnClickPendingIntent(R.id.button1, pendingintent_close);
            contentView.setOnClickPendingIntent(R.id.Button02, pendingintent_play);
            contentView.setOnClickPendingIntent(R.id.Button01, pendingintent_forward);
            contentView.setOnClickPendingIntent(R.id.Button03, pendingintent_rewind);

            // The big view adds the artist line and opens the cover a second time instead of
            // reusing the bitmap decoded above.
            RemoteViews contentViewBig = new RemoteViews(appContext.getPackageName(), R.layout.notification_layout2);
            contentViewBig.setTextViewText(R.id.titolo, songsListingSD.get(songIndex).titolo);
            contentViewBig.setTextViewText(R.id.artista, songsListingSD.get(songIndex).artista.nome);

            try {
                if (songsListingSD.get(songIndex).coverUrl != null) {
                    ParcelFileDescriptor parcelFileDescriptor = null;
                    try {
                        parcelFileDescriptor = appContext.getContentResolver().openFileDescriptor(Uri.parse(songsListingSD.get(currentSongIndex).coverUrl), "r");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (parcelFileDescriptor != null) {
                            contentViewBig.setImageViewBitmap(R.id.imageView1, BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor()));
                            parcelFileDescriptor.close();
                        } else {
                            contentViewBig.setImageViewResource(R.id.imageView1, R.drawable.disco_logo);
                        }
                    } catch (OutOfMemoryError e) {
                    }
                } else {
                    contentViewBig.setImageViewResource(R.id.imageView1, R.drawable.disco_logo);
                }
            } catch (OutOfMemoryError t) {
            }

            if (playing) {
                contentViewBig.setImageViewResource(R.id.Button02, R.drawable.widget_pause);
            } else {
                contentViewBig.setImageViewResource(R.id.Button02, R.drawable.widget_play);
            }

            contentViewBig.setOnClickPendingIntent(R.id.button1, pendingintent_close);
            contentViewBig.setOnClickPendingIntent(R.id.Button02, pendingintent_play);
            contentViewBig.setOnClickPendingIntent(R.id.Button01, pendingintent_forward);
            contentViewBig.setOnClickPendingIntent(R.id.Button03, pendingintent_rewind);

            b.setCustomContentView(contentView);

            // Custom big views exist only from API 16, so older devices get the collapsed view
            // alone.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                b.setCustomBigContentView(contentViewBig);
            }
            b.setContentIntent(pendingIntent);
            Notification n = b.build();
            // FLAG_NO_CLEAR keeps "clear all" from removing it. Only a cancel with
            // NOTIFICATION_ID, as in CLOSE or cancelNotification, takes it away.
            n.flags |= Notification.FLAG_NO_CLEAR;
            notificationManager.notify(NOTIFICATION_ID, n);

        } catch (Throwable theException) {

        }
    }


    /**
     * Plays a track synchronously on the calling thread. reset moves the player to the idle state
     * that setDataSource requires, so the call works whatever state the previous track left
     * behind. The caller updates currentSongIndex after this returns.
     */
    public static void playSong(int songIndex, Context appContext) {
        try {
            ObjectSingleton.getInstance().setPrepared(false);
            // Reset happens before the range check, so an index outside the list, such as -1,
            // still stops the current track and leaves the player silent.
            mp.reset();
            if (songIndex >= 0 && songIndex < songsListingSD.size()) {
                if (songsListingSD.get(songIndex).path != null) {

                    mp.setDataSource(songsListingSD.get(songIndex).path);

                    // prepare blocks until the file is ready, which suits local paths. Any failure
                    // is swallowed, and the last-listening record is then skipped.
                    mp.prepare();
                    mp.start();

                    // Reached only when start did not throw, so only tracks that actually began
                    // are recorded as last listened.
                    Utility.setArrayLastListening(songsListingSD.get(songIndex).idSongDb, appContext);
                }
            }


        } catch (Exception e) {
        }
    }

    /**
     * Asynchronous variant: the player prepares in the background, and the listener starts it and
     * sets the prepared flag to true only once preparation completes.
     */
    public static void playSongWidget(int songIndex, Context appContext) {
        try {
            ObjectSingleton.getInstance().setPrepared(false);
            mp.reset();
            if (songIndex >= 0 && songIndex < songsListingSD.size()) {
                if (songsListingSD.get(songIndex).path != null) {

                    mp.setDataSource(songsListingSD.get(songIndex).path);

                    mp.prepareAsync();
                    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(final MediaPlayer mPlayer) {
                            mPlayer.start();
                            ObjectSingleton.getInstance().setPrepared(true);
                        }
                    });
                    // Recorded as soon as preparation is requested, before the track has actually
                    // started.
                    Utility.setArrayLastListening(songsListingSD.get(songIndex).idSongDb, appContext);
                }
            }
        } catch (Exception exx) {
        }
    }

    /**
     * Sends message 3 with the song index in arg1 to every client. The loop runs backwards so that
     * remove(i) never shifts an entry that has not been visited yet. With three clients where
     * client 1 throws, it is removed and the loop goes on to client 0.
     */
    private void sendMessageToUI(int indexSong) {
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                // Send data as an Integer (message 3: current song index)
                mClients.get(i).send(Message.obtain(null, 3, indexSong, 0));

            } catch (RemoteException e) {
                mClients.remove(i);
            }
        }
    }

    /**
     * Same backwards loop, announcing message 5 to every client. It is sent right after each
     * registration, so the new client (and any already registered) hears from the service at once.
     */
    private void sendStartService() {
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                // message 5: service started
                mClients.get(i).send(Message.obtain(null, 5, 0, 0));

            } catch (RemoteException e) {
                mClients.remove(i);
            }
        }
    }

    /**
     * Messages from bound clients: 1 registers msg.replyTo, 2 unregisters it, 2050 asks for the
     * notification, 3 is accepted and ignored, and any other code goes to the base handler.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 3: // set int value
                    break;
                case 2050: { // prepare notification
                    background = true;
                    // The instance overload chooses between the Oreo and the older notification,
                    // and background stays true so later completions keep it up to date.
                    initNotification(currentSongIndex);
                    break;
                }
                case 1: // register client
                    background = false;
                    // A client registered twice is listed twice and gets each message twice.
                    // Message 2 removes only the first matching entry.
                    mClients.add(msg.replyTo);
                    sendStartService();
                    break;
                case 2: // unregister client
                    background = true;
                    mClients.remove(msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Removes the player notification by its shared id. The watch lyrics notification, id 1, is
     * left alone.
     */
    public void cancelNotification() {
        android.app.NotificationManager notificationManager3 = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager3.cancel(NOTIFICATION_ID);
    }

    /**
     * On Oreo and later it prepares state and posts the channel notification, without touching the
     * widgets. Earlier versions build the same two layouts as the static builder with the mini
     * logo as placeholder, then refresh both widgets from the current cover. Every failure is
     * swallowed.
     */
    public void initNotification(int indexSong) {
        Log.e("initNotification","=1" );
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setOreo();
            initOreoNotification(indexSong);
        } else {
            try {
                android.app.NotificationManager notificationManager = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                CharSequence contentText;
                if (songsListingSD.get(indexSong).artista.nome != null)
                    contentText = songsListingSD.get(indexSong).titolo + " - " + songsListingSD.get(indexSong).artista.nome;
                else
                    contentText = songsListingSD.get(indexSong).titolo;

                NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext());
                b.setContentText(contentText);
                b.setSmallIcon(R.drawable.ic_notification);

                Intent notificationIntent = new Intent(this, PlayerActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);
                contentView.setTextViewText(R.id.titolo, songsListingSD.get(indexSong).titolo);

                try {
                    // Cover lookup as in the static builder. A failed open only prints a trace and
                    // leaves the descriptor null, which selects the placeholder branch.
                    if (songsListingSD.get(indexSong).coverUrl != null) {

                        ParcelFileDescriptor parcelFileDescriptor = null;
                        try {
                            parcelFileDescriptor = getApplicationContext().getContentResolver().openFileDescriptor(Uri.parse(songsListingSD.get(currentSongIndex).coverUrl), "r");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (parcelFileDescriptor != null) {
                                bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
                                contentView.setImageViewBitmap(R.id.imageView1, bitmap);
                                Bitmap large_bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                                        R.drawable.ic_album_cover);
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                large_bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                Config.byteArray = stream.toByteArray();
                                parcelFileDescriptor.close();
                            } else {
                                contentView.setImageViewResource(R.id.imageView1, R.drawable.disco_logo_mini);
                                bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                                        R.drawable.ic_album_cover);
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                Config.byteArray = stream.toByteArray();

                            }
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }


                    } else {
                        contentView.setImageViewResource(R.id.imageView1, R.drawable.disco_logo_mini);
                        bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                                R.drawable.ic_album_cover);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        Config.byteArray = stream.toByteArray();

                    }
                } catch (Throwable t) {
                }


                Intent close = new Intent(this, switchButtonListener.class);
                close.setAction("CLOSE");
                PendingIntent pendingintent_close = PendingIntent.getBroadcast(this, 0, close, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent play = new Intent(this, switchButtonListener.class);
                play.setAction("PLAY");
                PendingIntent pendingintent_play = PendingIntent.getBroadcast(this, 0, play, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent forward = new Intent(this, switchButtonListener.class);
                forward.setAction("FW");
                PendingIntent pendingintent_forward = PendingIntent.getBroadcast(this, 0, forward, PendingIntent.FLAG_UPDATE_CURRENT);

                // Rewind is built from the application context while the others use the service.
                // Both resolve to the same package and component, so the PendingIntent behaves the
                // same.
                Intent rewind = new Intent(getApplicationContext(), switchButtonListener.class);
                rewind.setAction("RW");
                PendingIntent pendingintent_rewind = PendingIntent.getBroadcast(getApplicationContext(), 0, rewind, PendingIntent.FLAG_UPDATE_CURRENT);

                contentView.setOnClickPendingIntent(R.id.button1, pendingintent_close);
                contentView.setOnClickPendingIntent(R.id.Button02, pendingintent_play);
                contentView.setOnClickPendingIntent(R.id.Button01, pendingintent_forward);
                contentView.setOnClickPendingIntent(R.id.Button03, pendingintent_rewind);

                RemoteViews contentViewBig = new RemoteViews(getPackageName(), R.layout.notification_layout2);
                contentViewBig.setTextViewText(R.id.titolo, songsListingSD.get(indexSong).titolo);
                contentViewBig.setTextViewText(R.id.artista, songsListingSD.get(indexSong).artista.nome);

                try {
                    if (songsListingSD.get(indexSong).coverUrl != null) {

                        ParcelFileDescriptor parcelFileDescriptor = null;
                        try {
                            parcelFileDescriptor = getApplicationContext().getContentResolver().openFileDescriptor(Uri.parse(songsListingSD.get(currentSongIndex).coverUrl), "r");
                        } catch (FileNotFoundException e) {

                        }
                        try {
                            if (parcelFileDescriptor != null) {
                                contentViewBig.setImageViewBitmap(R.id.imageView1, BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor()));

                                parcelFileDescriptor.close();
                            } else {
                                contentViewBig.setImageViewResource(R.id.imageView1, R.drawable.disco_logo);
                            }
                        } catch (OutOfMemoryError e) {

                        }


                    } else {
                        contentViewBig.setImageViewResource(R.id.imageView1, R.drawable.disco_logo);
                    }
                } catch (Throwable t) {
                }

                contentViewBig.setOnClickPendingIntent(R.id.button1, pendingintent_close);
                contentViewBig.setOnClickPendingIntent(R.id.Button02, pendingintent_play);
                contentViewBig.setOnClickPendingIntent(R.id.Button01, pendingintent_forward);
                contentViewBig.setOnClickPendingIntent(R.id.Button03, pendingintent_rewind);

                b.setCustomContentView(contentView);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    b.setCustomBigContentView(contentViewBig);
                }
                b.setContentIntent(pendingIntent);
                Notification n = b.build();
                n.flags |= Notification.FLAG_NO_CLEAR;

                // A failed post is swallowed on its own, so the widgets below are still refreshed.
                try {
                    notificationManager.notify(NOTIFICATION_ID, n);
                } catch (Throwable th) {

                }

                // Placeholders are set first, so any failure to open or decode the cover below
                // leaves the widget showing the mini logo.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_musicplayer);
                try {
                    views.setImageViewResource(R.id.iv_cover, R.drawable.disco_logo_mini);
                    views.setImageViewResource(R.id.iv_album, R.drawable.disco_logo_mini);
                } catch (Throwable th) {
                }

                try {

                    ParcelFileDescriptor parcelFileDescriptor = getApplicationContext().getContentResolver().openFileDescriptor(Uri.parse(songsListingSD.get(currentSongIndex).coverUrl), "r");
                    if (parcelFileDescriptor != null) {
                        Bitmap bt = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
                        // The full player widget gets the cover blurred with radius 15 as its
                        // background and the cover decoded again as the album art.
                        views.setImageViewBitmap(R.id.iv_cover, Utility.fastblur(this, bt, 15));
                        views.setImageViewBitmap(R.id.iv_album, BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor()));
                        parcelFileDescriptor.close();
                    }
                } catch (Throwable tt) {

                }


                // updateAppWidget with a ComponentName updates every placed instance of that
                // widget class at once.
                ComponentName watchWidget = new ComponentName(getApplicationContext(), PlayerWidget.class);
                appWidgetManager.updateAppWidget(watchWidget, views);



                // The minimal widget has only one image, filled with the unblurred cover or the
                // placeholder.
                AppWidgetManager appWidgetManager2 = AppWidgetManager.getInstance(getApplicationContext());
                RemoteViews views2 = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_minimalplayer);
                try {
                    views2.setImageViewResource(R.id.iv_cover, R.drawable.disco_logo_mini);
                } catch (Throwable th) {
                }
                try {

                    ParcelFileDescriptor parcelFileDescriptor = getApplicationContext().getContentResolver().openFileDescriptor(Uri.parse(songsListingSD.get(currentSongIndex).coverUrl), "r");
                    if (parcelFileDescriptor != null) {
                        views2.setImageViewBitmap(R.id.iv_cover, BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor()));
                        parcelFileDescriptor.close();
                    }
                } catch (Throwable tt) {

                }

                ComponentName watchWidget2 = new ComponentName(getApplicationContext(), MinimalPlayerWidget.class);
                appWidgetManager2.updateAppWidget(watchWidget2, views2);


                try {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } catch (Throwable theException) {

            }
        }
    }

    /**
     * Must run before initOreoNotification and getContentView: it loads prefs, looks up the
     * manager and creates the action lists they fill and read.
     */
    private void setOreo() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        notificationManager = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        actions = new ArrayList<>();
        actionIcons = new ArrayList<>();
    }

    /**
     * Builds the Oreo notification on channel "music": four standard actions sending the same
     * broadcasts as the older layout, icons taken from the cover, a custom collapsed view and an
     * expanded view drawn by getContentView, then posts it with id 2. Unlike the older builder it
     * sets no FLAG_NO_CLEAR.
     */
    public void initOreoNotification(int indexSong) {
        Log.e("initOreoNotification","=1" );
        Intent notificationIntent = new Intent(this, PlayerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "music")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(songsListingSD.get(indexSong).titolo)
                .setContentText(songsListingSD.get(indexSong).artista.nome)
                .setSound(null)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // The lists are emptied before refilling, so repeated calls never pile up buttons beyond
        // four.
        actions.clear();
        actionIcons.clear();



        builder.setPriority(NotificationManager.IMPORTANCE_MAX);

        // the buttons go to switchButtonListener, as those of the older notification
        PendingIntent rewind = PendingIntent.getBroadcast(this, 0,
                new Intent(this, switchButtonListener.class).setAction("RW"), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent playPause = PendingIntent.getBroadcast(this, 0,
                new Intent(this, switchButtonListener.class).setAction("PLAY"), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent forward = PendingIntent.getBroadcast(this, 0,
                new Intent(this, switchButtonListener.class).setAction("FW"), PendingIntent.FLAG_UPDATE_CURRENT);

        // Insertion order fixes the slots: prev, pause, play and next fill the first through
        // fourth buttons. Pause and play both send PLAY, which toggles.
        actions.add(
                new NotificationCompat.Action.Builder(
                        android.R.drawable.ic_media_previous, "prev", rewind
                ).build());

        actions.add(
                new NotificationCompat.Action.Builder(
                        android.R.drawable.ic_media_pause, "pause", playPause
                ).build());

        actions.add(
                new NotificationCompat.Action.Builder(
                        android.R.drawable.ic_media_play, "play", playPause
                ).build());

        actions.add(
                new NotificationCompat.Action.Builder(
                        android.R.drawable.ic_media_next, "next", forward
                ).build());

        // A launcher vector stands in until a cover is decoded, so getContentView always has a
        // bitmap to tint.
        if (smallIcon == null) {
            smallIcon = ImageUtils.getVectorBitmap(this, R.drawable.ic_launcher);
        }

        // The standard actions are added as well as the custom views, so the system's own action
        // row carries the same four controls.
        for (NotificationCompat.Action action : actions) {
            builder.addAction(action);
        }

        // Cover lookup as before, but the mini logo is the fallback here. smallIcon and largeIcon
        // are both pointed at the same bitmap, so the palette and the tinted small icon come from
        // one image.
        try {
            if (songsListingSD.get(indexSong).coverUrl != null) {

                ParcelFileDescriptor parcelFileDescriptor = null;
                try {
                    parcelFileDescriptor = getApplicationContext().getContentResolver().openFileDescriptor(Uri.parse(songsListingSD.get(currentSongIndex).coverUrl), "r");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (parcelFileDescriptor != null) {
                        bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
                        smallIcon = bitmap;
                        largeIcon = bitmap;
                        Bitmap large_bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                                R.drawable.disco_logo_mini);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        large_bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        Config.byteArray = stream.toByteArray();
                        parcelFileDescriptor.close();
                    } else {
                        bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                                R.drawable.disco_logo_mini);
                        smallIcon = bitmap;
                        largeIcon = bitmap;
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        Config.byteArray = stream.toByteArray();

                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            } else {
                bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                        R.drawable.disco_logo_mini);
                smallIcon = bitmap;
                largeIcon = bitmap;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                Config.byteArray = stream.toByteArray();
            }
        } catch (Throwable t) {
        }

        // The collapsed view is always set. The expanded view depends on there being actions,
        // which holds here with four.
        builder.setCustomContentView(getContentView(true, indexSong));
        if (actions.size() > 0) {
            builder.setCustomBigContentView(getContentView(false, indexSong));
        }



        // Ab Android 8 (API-Level 26) gibt es Kanäle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps the settings the user gave it, so
            // repeating this on every update only makes sure the channel exists.
            NotificationChannel channel = new NotificationChannel("music",
                    "Music", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channel.getId());
        }


        // the id the cancels use
        notificationManager.notify(NOTIFICATION_ID, builder.build());

    }


    /**
     * Clients talk to the service only through this Messenger, and their messages reach
     * IncomingHandler.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * Picks the next index when a track ends. Shuffle draws any index from 0 to size-1, possibly
     * the same track again. Otherwise it moves to the next track, or wraps to 0 when repeat is on.
     * At the end of the list without repeat it returns, for example with size 5 and index 4, and
     * then no UI message, notification or lyrics task follows.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        try {
            if (isShuffle) {
                // shuffle is on - play a random song
                Random rand = new Random();
                // With an empty list nextInt throws. The outer catch swallows it, and the lyrics
                // task below still starts.
                currentSongIndex = rand.nextInt(songsListingSD.size());
                playSong(currentSongIndex, getApplicationContext());
            } else {
                // check if next song is there or not
                if (currentSongIndex < (songsListingSD.size() - 1)) {
                    // go to next song
                    playSong(currentSongIndex + 1, getApplicationContext());
                    // The index is updated only after playSong returns, so while the next track is
                    // being prepared currentSongIndex still points at the one that ended.
                    currentSongIndex = currentSongIndex + 1;


                } else if (isRepeat) {
                    // check if repeat is on or not
                    playSong(0, getApplicationContext());
                    currentSongIndex = 0;
                } else {
                    return;
                }

            }
            // Bound clients learn the new index in every branch that did not return.
            sendMessageToUI(currentSongIndex);

            try {
                if (background)
                    initNotification(currentSongIndex);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Throwable theException) {

        }

        // Placed after the catch, so it runs even when playing or notifying failed, but never
        // after the end-of-list return.
        taskTesto = new TestoAsyncTask();
        taskTesto.context = getApplicationContext();
        taskTesto.execute();

    }

    @Override
    public void onCreate() {
        // Created once per service instance. The reset puts it in the idle state that playSong
        // expects before setDataSource.
        mp = new MediaPlayer();
        mp.setOnCompletionListener(this);
        mp.reset();
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Only the call state is listened to. Without a telephony service there is no
            // auto-pause during calls.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        super.onCreate();
    }

    /**
     * Cancels the notification and releases the player. Setting the index to -1 makes later PLAY
     * taps from a stale notification do nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        currentSongIndex = -1;

        cancelNotification();
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.release();
        }

    }


    /**
     * A null intent is what the system delivers when it restarts a sticky service after killing
     * it, and in that case the service stops itself. A songIndex extra starts that track, and
     * every non-null start reports the current index to clients.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (intent == null) {
            stopSelf();
        } else {
            if (intent.hasExtra("songIndex")) {
                // The default 0 is never used, since hasExtra was checked just above.
                int songIndex = intent.getIntExtra("songIndex", 0);
                playSong(songIndex, getApplicationContext());
                currentSongIndex = songIndex;
            }
            sendMessageToUI(currentSongIndex);
        }

        // START_STICKY asks the system to recreate the service after a kill, and that restart then
        // arrives with the null intent handled above.
        return Service.START_STICKY;
    }

    /**
     * Handles the notification buttons through the static fields alone, so it works even when no
     * component is bound. The actions are CLOSE, PLAY (toggle), FW and RW, and any exception,
     * including a null action, is swallowed.
     */
    public static class switchButtonListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                // Without a player there is nothing to control, so any button just removes the
                // notification.
                if (mp == null)
                    notificationManager.cancel(NOTIFICATION_ID);
                else if (intent.getAction().equals("CLOSE")) {
                    notificationManager.cancel(NOTIFICATION_ID);
                    // Stops playback, then stops the service through the intent that
                    // PlayerActivity holds, which leads to onDestroy.
                    mp.stop();
                    context.stopService(PlayerActivity.playerService);
                } else if (intent.getAction().equals("PLAY")) {
                    // At -1 no song was ever chosen, so the tap is ignored.
                    if (currentSongIndex != -1) {
                        if (mp.isPlaying()) {
                            if (mp != null) {
                                mp.pause();

                                initNotification(currentSongIndex, false, context);

                                // On pause the watch is told playback stopped, through a "/lyrics"
                                // item with playing set to false and the player source flag.
                                mGoogleApiClient = new GoogleApiClient.Builder(context)
                                        .addApi(Wearable.API)
                                        .build();
                                mGoogleApiClient.connect();
                                PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/lyrics");
                                putDataMapReq.getDataMap().putBoolean("playing", false);
                                putDataMapReq.getDataMap().putString("pendingintent", "nosend");
                                putDataMapReq.getDataMap().putBoolean("internalplayer", Config.internal_player);
                                PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
                                Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
                            }
                        } else {
                            // Resuming only restarts the player and redraws the notification. The
                            // watch is not told.
                            if (mp != null) {
                                mp.start();
                                initNotification(currentSongIndex, true, context);
                            }
                        }
                    }
                } else if (intent.getAction().equals("FW")) {
                    // Advances unless the current track is the last one. In shuffle, randomIndex
                    // falls in 0..size-1, and playing randomIndex-1 and then current+1 ends on
                    // randomIndex. With size 10 and a draw of 0.35, it plays 2 and then 3. A draw
                    // of 0 calls playSong(-1), which only resets, and then plays 0.
                    if (currentSongIndex < (songsListingSD.size() - 1)) {
                        // go to next song
                        if (isShuffle) {
                            int randomIndex = (int) (Math.random() * songsListingSD.size());
                            playSong(randomIndex - 1, context);
                            currentSongIndex = randomIndex - 1;
                        }
                        playSong(currentSongIndex + 1, context);
                        currentSongIndex = currentSongIndex + 1;


                    } else if (isRepeat) {
                        // check if repeat is on or not
                        playSong(0, context);
                        currentSongIndex = 0;
                    } else {
                        // Last track without repeat: the notification is removed, and the track is
                        // paused and rewound to its start.
                        notificationManager.cancel(NOTIFICATION_ID);
                        try {

                            mp.pause();
                            mp.seekTo(0);
                        } catch (Exception ex) {
                        }
                    }

                    // Runs after each of the three branches, with playing passed as true.
                    initNotification(currentSongIndex, true, context);

                    taskTesto = new TestoAsyncTask();
                    taskTesto.context = context;
                    taskTesto.execute();
                } else if (intent.getAction().equals("RW")) {
                    // Steps back, wrapping from the first track to the last. With size 5 and index
                    // 0, the index becomes 4.
                    if (currentSongIndex > 0) {
                        playSong(currentSongIndex - 1, context);
                        currentSongIndex = currentSongIndex - 1;
                    } else {
                        // play last song
                        playSong(songsListingSD.size() - 1, context);
                        currentSongIndex = songsListingSD.size() - 1;
                    }

                    initNotification(currentSongIndex, true, context);

                    taskTesto = new TestoAsyncTask();
                    taskTesto.context = context;
                    taskTesto.execute();

                }

            } catch (Exception theException) {

            }

        }


    }


    /**
     * Fetches lyrics for the current song off the main thread. onPostExecute then stores
     * translation language state, sends lyrics or a "no lyrics" item to a connected watch and
     * refreshes both widgets. The context field must be set before execute, as every caller here
     * does.
     */
    public static class TestoAsyncTask extends AsyncTask<Void, Void, Song> {

        public Context context;

        @Override
        public Song doInBackground(Void... params) {

            Song song = null;
            try {
                // the song asked for gets the answer, even when another one starts during the fetch
                int index = currentSongIndex;
                // Any network or parse failure is swallowed, and song stays null.
                song = HandleXml
                        .parseTesto(
                                LyricsConnection.getInputStreamLyricsTitle(context, songsListingSD.get(index).titolo,
                                        songsListingSD.get(index).artista.nome, 3), songsListingSD.get(index), true);

            } catch (Exception theException) {

            }
            // null means the fetch failed, and onPostExecute reacts to that.
            return song;
        }

        @Override
        protected void onPreExecute() {
            // The player language is reset to "empty" before fetching, so no translation label
            // from the previous song remains while loading.
            try {
                ObjectSingleton.getInstance().setPlayerLang("empty");
            } catch (Exception e) {

            }
        }


        @Override
        public void onPostExecute(final Song song) {
            try {
                // A cancelled task leaves all shared state untouched.
                if (isCancelled()) {
                    return;
                }
                // A null song makes this read throw. The outer catch skips to the bitmap cleanup,
                // where song == null recycles the shared bitmap.
                if (song.testo == null) {
                    try {
                        // getPackageInfo throws when the package is not installed, which skips the
                        // rest of this block, so nothing is sent toward a watch.
                        context.getPackageManager().getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);

                        // Without lyrics, the list entry supplies title and artist, and the
                        // no-lyrics text replaces the lyrics.
                        Config.current_title = songsListingSD.get(currentSongIndex).titolo;
                        Config.current_artist = songsListingSD.get(currentSongIndex).artista.nome;

                        Config.inapp_song.testo = context.getString(R.string.no_testo);
                        Config.internal_player = true;
                        Config.inapp_song.sync = false;
                        // An unreadable cover falls back to the ic_album_cover placeholder for
                        // both the asset and the byte array.
                        if (song.coverUrl != null) {
                            ParcelFileDescriptor parcelFileDescriptor = null;
                            try {
                                parcelFileDescriptor = context.getContentResolver().openFileDescriptor(Uri.parse(songsListingSD.get(currentSongIndex).coverUrl),
                                        "r");
                            } catch (Exception e) {
                                bitmap = BitmapFactory.decodeResource(context.getResources(),
                                        R.drawable.ic_album_cover);
                                Config.inapp_asset = createAssetFromBitmap(bitmap);
                                final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
                                Config.byteArray = byteStream.toByteArray();
                            }

                            try {
                                // The decoded cover becomes the asset, while the byte array is
                                // again the placeholder PNG.
                                if (parcelFileDescriptor != null) {
                                    bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
                                    Config.inapp_asset = createAssetFromBitmap(bitmap);
                                    Bitmap large_bitmap = BitmapFactory.decodeResource(context.getResources(),
                                            R.drawable.ic_album_cover);
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    large_bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                    Config.byteArray = stream.toByteArray();
                                    parcelFileDescriptor.close();
                                }
                            } catch (Throwable t) {

                            }
                        } else {
                            Bitmap large_bitmap = BitmapFactory.decodeResource(context.getResources(),
                                    R.drawable.ic_album_cover);
                            Config.inapp_asset = createAssetFromBitmap(large_bitmap);
                            final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                            large_bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
                            Config.byteArray = byteStream.toByteArray();
                        }

                        // Sent on the "/nolyrics" path. The time field changes on every send, so
                        // the Data API treats each put as new data even for the same song.
                        mGoogleApiClient = new GoogleApiClient.Builder(context)
                                .addApi(Wearable.API)
                                .build();
                        mGoogleApiClient.connect();
                        PutDataMapRequest dataMap = PutDataMapRequest.create("/nolyrics");
                        dataMap.getDataMap().putLong("time", System.currentTimeMillis());
                        dataMap.getDataMap().putString("title", Config.current_title);
                        dataMap.getDataMap().putString("artist", Config.current_artist);
                        dataMap.getDataMap().putByteArray("bitmap", Config.byteArray);
                        dataMap.getDataMap().putAsset("profileImage", Config.inapp_asset);
                        // The watch gets the player state at the moment of sending.
                        dataMap.getDataMap().putBoolean("playing", mp.isPlaying());
                        dataMap.getDataMap().putBoolean("internalplayer", Config.internal_player);

                        PutDataRequest request = dataMap.asPutDataRequest();
                        Wearable.DataApi.putDataItem(mGoogleApiClient, request);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {

                    try {
                        // With a translation, the saved display name and code are used, defaulting
                        // to the device locale. On an English (United States) device with nothing
                        // saved, that gives "English (United States)" and "en". Without a
                        // translation, both become "empty".
                        if (song.traduzione != null) {
                            SharedPreferences prefs = context.getSharedPreferences(
                                    "testo_traduzione", Context.MODE_PRIVATE);
                            String language = prefs.getString("language", Locale.getDefault().getDisplayName());
                            String ln_traduzione = prefs.getString("ln_traduzione", Locale.getDefault().getLanguage());

                            ObjectSingleton.getInstance().setLangCode(ln_traduzione);
                            ObjectSingleton.getInstance().setPlayerLang(language);
                        } else {
                            ObjectSingleton.getInstance().setPlayerLang("empty");
                            ObjectSingleton.getInstance().setLangCode("empty");
                        }
                    } catch (Exception ex) {

                    }

                    try {
                        // Same installation check as in the no-lyrics path. The lyrics item below
                        // is sent only when it passes.
                        context.getPackageManager().getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);
                        mGoogleApiClient = new GoogleApiClient.Builder(context)
                                .addApi(Wearable.API)
                                .build();
                        mGoogleApiClient.connect();

                        // The node lookup runs on its own thread because await blocks, and Play
                        // services do not allow a blocking await on the main thread where
                        // onPostExecute runs.
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                                    // The watch notification is built only when at least one node
                                    // is connected. The data item below is sent regardless.
                                    if (nodes.getNodes().size() > 0) {
                                        Config.inapp_song.testo = song.testo;
                                        Config.inapp_song.tempi = song.tempi;
                                        Config.inapp_song.sync = song.sync;
                                        Config.internal_player = true;
                                        Config.isNotification = false;

                                        // Title and artist come from the parsed song, falling back
                                        // to the list entry when the parser left them null.
                                        if (song.titolo != null)
                                            Config.current_title = song.titolo;
                                        else
                                            Config.current_title = songsListingSD.get(currentSongIndex).titolo;

                                        if (song.artista.nome != null)
                                            Config.current_artist = song.artista.nome;
                                        else
                                            Config.current_artist = songsListingSD.get(currentSongIndex).artista.nome;

                                        // The parsed song's own cover URI is used here. A missing
                                        // file falls back to the placeholder asset and bytes.
                                        if (song.coverUrl != null) {
                                            ParcelFileDescriptor parcelFileDescriptor = null;
                                            try {
                                                parcelFileDescriptor = context.getContentResolver().openFileDescriptor(Uri.parse(song.coverUrl), "r");
                                            } catch (FileNotFoundException e) {
                                                bitmap = BitmapFactory.decodeResource(context.getResources(),
                                                        R.drawable.ic_album_cover);
                                                Config.inapp_asset = createAssetFromBitmap(bitmap);
                                                final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
                                                Config.byteArray = byteStream.toByteArray();
                                            }
                                            try {
                                                if (parcelFileDescriptor != null) {

                                                    Config.inapp_asset = createAssetFromBitmap(BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor()));
                                                    Bitmap large_bitmap = BitmapFactory.decodeResource(context.getResources(),
                                                            R.drawable.ic_album_cover);
                                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                    large_bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                                    Config.byteArray = stream.toByteArray();
                                                    parcelFileDescriptor.close();
                                                }
                                            } catch (OutOfMemoryError e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            Bitmap large_bitmap = BitmapFactory.decodeResource(context.getResources(),
                                                    R.drawable.ic_album_cover);
                                            Config.inapp_asset = createAssetFromBitmap(large_bitmap);
                                            final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                                            large_bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
                                            Config.byteArray = byteStream.toByteArray();
                                        }

                                        // The watch action broadcasts ACTION_DEMAND to
                                        // NotificationAction with the track duration.
                                        // Config.isPlaying records the player state at this
                                        // moment.
                                        Intent actionIntent = new Intent(context, NotificationAction.class);
                                        actionIntent.putExtra("duration", songsListingSD.get(currentSongIndex).durata);
                                        actionIntent.setAction(ACTION_DEMAND);
                                        Config.isPlaying = mp.isPlaying();
                                        PendingIntent in = PendingIntent.
                                                getBroadcast(context, 0, actionIntent, 0);
                                        Config.inapp_duration = songsListingSD.get(currentSongIndex).durata;
                                        NotificationCompat.Action action =
                                                new NotificationCompat.Action.Builder(R.drawable.ic_showlyrics,
                                                        context.getResources().getString(R.string.leggi_testo), in)
                                                        .build();

                                        // The wearable extender attaches the "read lyrics" action
                                        // and uses the shared bitmap as background. Id 1 keeps
                                        // this notification apart from the player notification.
                                        Notification lyricsNotification = new NotificationCompat.Builder(context)
                                                .setSmallIcon(R.drawable.ic_launcher)
                                                .setContentTitle(Config.current_title)
                                                .setContentText(Config.current_artist)
                                                .extend(new NotificationCompat.WearableExtender()
                                                        .addAction(action)
                                                        .setBackground(bitmap))
                                                .build();

                                        NotificationManagerCompat notificationManager =
                                                NotificationManagerCompat.from(context);

                                        notificationManager.notify(1, lyricsNotification);
                                    }
                                } catch (Exception ex) {

                                }
                            }
                        }).start();

                        // Sent right away rather than after the node thread, carrying the lyrics,
                        // the sync times, and the player's duration and position in milliseconds
                        // at the moment of sending.
                        PutDataMapRequest dataMap = PutDataMapRequest.create("/lyrics");
                        dataMap.getDataMap().putLong(TIMESTAMP, System.currentTimeMillis());
                        dataMap.getDataMap().putString(LYRICS_OBJECT, song.testo);
                        // this song's own: Config's are set by the thread above, maybe not yet
                        dataMap.getDataMap().putString("title", song.titolo);
                        dataMap.getDataMap().putString("artist", song.artista.nome);
                        dataMap.getDataMap().putString("pendingintent", "no");
                        dataMap.getDataMap().putIntegerArrayList("data_time", song.tempi);
                        dataMap.getDataMap().putLong("duration", mp.getDuration());
                        dataMap.getDataMap().putBoolean("synched", song.sync);
                        dataMap.getDataMap().putLong("current_time", mp.getCurrentPosition());
                        dataMap.getDataMap().putByteArray("bitmap", Config.byteArray);
                        dataMap.getDataMap().putAsset("profileImage", Config.inapp_asset);
                        // Always true here, since a new lyrics fetch follows a track change.
                        dataMap.getDataMap().putBoolean("playing", true);
                        dataMap.getDataMap().putBoolean("internalplayer", Config.internal_player);
                        PutDataRequest request = dataMap.asPutDataRequest();
                        Wearable.DataApi.putDataItem(mGoogleApiClient, request);
                    } catch (Throwable tt) {

                    }




                }
                // The widgets are refreshed in every outcome, lyrics or not, in the same way as
                // initNotification's widget block: placeholders first, then the current cover
                // blurred and plain.
                try {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_musicplayer);
                    try {
                        views.setImageViewResource(R.id.iv_cover, R.drawable.disco_logo_mini);
                        views.setImageViewResource(R.id.iv_album, R.drawable.disco_logo_mini);
                    } catch (Throwable th) {
                    }

                    try {

                        ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(Uri.parse(songsListingSD.get(currentSongIndex).coverUrl), "r");
                        if (parcelFileDescriptor != null) {
                            Bitmap bt = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
                            views.setImageViewBitmap(R.id.iv_cover, Utility.fastblur(context, bt, 15));
                            views.setImageViewBitmap(R.id.iv_album, BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor()));
                            parcelFileDescriptor.close();
                        }
                    } catch (Throwable tt) {

                    }


                    ComponentName watchWidget = new ComponentName(context, PlayerWidget.class);
                    // Every placed instance of the full player widget receives these views.
                    appWidgetManager.updateAppWidget(watchWidget, views);


                    AppWidgetManager appWidgetManager2 = AppWidgetManager.getInstance(context);
                    RemoteViews views2 = new RemoteViews(context.getPackageName(), R.layout.widget_minimalplayer);
                    try {
                        views2.setImageViewResource(R.id.iv_cover, R.drawable.disco_logo_mini);
                    } catch (Throwable th) {
                    }

                    try {

                        ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(Uri.parse(songsListingSD.get(currentSongIndex).coverUrl), "r");
                        if (parcelFileDescriptor != null) {
                            views2.setImageViewBitmap(R.id.iv_cover, BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor()));
                            parcelFileDescriptor.close();
                        }
                    } catch (Throwable tt) {

                    }

                    ComponentName watchWidget2 = new ComponentName(context, MinimalPlayerWidget.class);
                    // Updates every placed minimal widget with the plain cover or the placeholder.
                    appWidgetManager2.updateAppWidget(watchWidget2, views2);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Throwable theException) {

            }
            // When song is null the first test short-circuits, so song.testo is never read. An
            // exception from a null bitmap is caught here.
            try {
                // with lyrics, the watch's notification thread above may still draw it
                if (song == null || song.testo == null)
                    bitmap.recycle();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }
}
