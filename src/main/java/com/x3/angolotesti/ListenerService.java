/*
 * Receives data items pushed over the Wearable Data Layer and turns each changed item into writes
 * to static Config fields, broadcasts to on-screen components and, in some cases, activity
 * launches. onDataChanged picks a branch by exact URI path: "/lyrics" and "/now_play" carry song
 * text, timing and play state; "/topcharts" rebuilds Config.songs_arr; "/testocharts" and
 * "/musicid_output" forward lyrics by broadcast; "/nolyrics", "/pauseplayer" and "/playplayer"
 * update title and play flags. In the "/lyrics", "/now_play" and "/pauseplayer" branches the
 * "internalplayer" flag decides whether LyricsInbuiltActivity and TestoIntFragment or
 * LyricsActivity and TestoExtFragment are paused or fed. Every branch that reads an image calls
 * loadBitmapFromAsset, which opens and closes its own blocking client connection for each asset.
 * Config fields are written ahead of the broadcast or launch that follows them.
 */
package com.x3.angolotesti;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.x3.angolotesti.entity.Song;
import com.x3.angolotesti.fragment.PlayerFragment;
import com.x3.angolotesti.fragment.TestoExtFragment;
import com.x3.angolotesti.fragment.TestoIntFragment;
import com.x3.angolotesti.utils.Config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Fields of this instance keep only values from the latest event; the state shared with other
 * components lives in the static Config fields and the MyApplication visibility checks.
 */
public class ListenerService extends WearableListenerService {

    /**
     * DataMap key under which the sender puts the lyrics text; it is private, so only this class
     * reads it.
     */
    private static final String LYRICS_OBJECT = "x3.com.wearproject.lyrics.text";

    /**
     * INTENT_ACTION is set as the action of each activity launch in this class. INTENT_DURATION,
     * INTENT_CURRENT_TIME, INTENT_WEAR_TIME, INTENT_BITMAP, INTENT_SYNCH, INTENT_COMMAND and
     * INTENT_DATA_TIME are read as DataMap keys from incoming items, and several of them are also
     * reused as extra names on the launch intents. The same string therefore has to match both on
     * the sending side and in the started activities.
     */
    public static final String INTENT_ACTION = "display_song_lyrics";
    public static final String INTENT_LYRICS_EXTRA = "song_lyrics";
    public static final String INTENT_START_EXTRA = "song_start";
    public static final String INTENT_CURRENT_TIME = "current_time";
    public static final String INTENT_DURATION = "duration";
    public static final String INTENT_WEAR_TIME = "wear_time";
    public static final String INTENT_BITMAP = "bitmap";
    public static final String INTENT_SYNCH = "synched";
    public static final String INTENT_COMMAND = "command";
    public static final String INTENT_DATA_TIME = "data_time";
    public static final String INTENT_PENDING = "pendingintent";
    /**
     * Copy of the lyrics text from the item being handled; it is overwritten in each branch that
     * reads it and then put into Config.lyrics_fragment and the launch intent.
     */
    String songLyrics;
    /**
     * Track duration from the item being handled, kept here so it can be put into the launch
     * intent as a long extra.
     */
    long duration;
    /**
     * Command string from the most recent external-player "/lyrics" or "/now_play" item;
     * Config.command_fragment receives the same value.
     */
    String command;
    /**
     * Each intent field is rebuilt with new Intent right before its broadcast, so it holds only
     * the last intent sent with that action.
     */
    private Intent intentMainACTION;
    private Intent intentPostACTION;
    private Intent intentPlayerAction;
    private Intent intentTitleAction;
    private Intent intentTestoACTION;
    private Intent intentLyricsAction;
    /**
     * Replaced with a fresh client on every loadBitmapFromAsset call; the field keeps only the
     * latest one.
     */
    GoogleApiClient mGoogleApiClient;

    /**
     * Connects a new client, waits up to 1000 ms for it, fetches the asset's file descriptor,
     * disconnects and decodes the stream into a Bitmap. It returns null when the connection fails,
     * when the stream is null or when the data can't be decoded, and it throws
     * IllegalArgumentException for a null asset. Every caller in this class wraps the call in a
     * catch of Exception, so a throw leaves the target bitmap field at its old value, while a null
     * return overwrites it with null. Because the calls block, the method must not run on the main
     * thread.
     */
    public Bitmap loadBitmapFromAsset(Asset asset) {
        if (asset == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }
        // A separate client per asset means a "/topcharts" item with N charts connects and
        // disconnects N times.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();

        mGoogleApiClient.connect();

        // Waits at most 1000 ms; a connection that is not ready within one second gives an
        // unsuccessful result, so the method returns null.
        ConnectionResult result = mGoogleApiClient.blockingConnect(1000, TimeUnit.MILLISECONDS);
        // On failure the client is disconnected before returning, and callers receive null rather
        // than an exception.
        if (!result.isSuccess()) {
            mGoogleApiClient.disconnect();
            return null;
        }
        // convert asset into a file descriptor and block until it's ready
        InputStream assetInputStream = Wearable.DataApi.getFdForAsset(
                mGoogleApiClient, asset).await().getInputStream();

        // The client is disconnected once the stream has been obtained, before decoding starts;
        // await() above has already blocked until the descriptor result arrived.
        mGoogleApiClient.disconnect();

        // A null stream only logs a warning and yields null to the caller.
        if (assetInputStream == null) {
            Log.w(">>>", "Requested an unknown ASSET.");
            return null;
        }
        // decode the stream into a bitmap
        try {
            // BitmapFactory.decodeStream returns null for data it cannot decode, so null reaches
            // the caller in that case too.
            return BitmapFactory.decodeStream(assetInputStream);
        } finally {
            // The finally block closes the stream whether decoding returns or throws; a failure to
            // close is only printed and does not change the result.
            try {
                assetInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles each event in the buffer in order, and only TYPE_CHANGED events are handled, so
     * deleted items are ignored. The URI path must equal one of the eight known paths exactly
     * (compareTo returning 0); any other path is skipped after logging. The "/lyrics",
     * "/pauseplayer", "/playplayer" and "/now_play" branches catch every exception themselves, so
     * a bad item there ends only its own handling and the loop moves on to the next event.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {


        for (DataEvent event : dataEvents) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem item = event.getDataItem();
                // Logs the path of every changed item before dispatch, including paths that no
                // branch handles.
                Log.e("item.getUri().getPath()", ">>" + item.getUri().getPath());
                // "/lyrics" is a full song update. Every field read here comes from this one
                // DataMap, and the "internalplayer" flag splits it into two mirrored halves that
                // differ in which activity and fragment pair they pause, start or notify.
                if (item.getUri().getPath().compareTo("/lyrics") == 0) {


                    // This try covers the whole "/lyrics" branch. An exception anywhere below
                    // abandons the rest of this item, keeps whatever Config fields were already
                    // written, and is only printed.
                    try {
                        DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                        // Set first, before any parsing, so it stays true even if a later step
                        // throws.
                        Config.isLyricsAvailable = true;

                        // Nested try, so a failure in the title block, for example from a missing
                        // title, does not stop the player handling below.
                        try {
                            // An empty title skips the title, artist and image update together.
                            // The previous song's values stay in Config, and no titleACTION
                            // broadcast is sent.
                            if (dataMap.getString("title").length() > 0) {
                                Config.title = dataMap.getString("title");
                                Config.artist = dataMap.getString("artist");

                                try {
                                    // Image failures are caught here so the title broadcast still
                                    // goes out; a null return from loadBitmapFromAsset still
                                    // clears Config.bitmap.
                                    Config.bitmap = loadBitmapFromAsset(dataMap.getAsset("profileImage"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Runs after Config.title, Config.artist and Config.bitmap have
                                // been assigned, and the titleACTION broadcast is sent after it.
                                MainActivity.change_titlename();
                                intentTitleAction = new Intent("com.x3.angolotesti.titleACTION");
                                sendBroadcast(intentTitleAction);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Stored for every "/lyrics" item, even when the title block above failed.
                        Config.internal_player = dataMap.getBoolean("internalplayer");
                        // Internal player: the external pair (LyricsActivity, TestoExtFragment) is
                        // paused first, then the internal pair is fed or paused according to the
                        // cases below.
                        if (dataMap.getBoolean("internalplayer")) {
                            LyricsActivity.pause();
                            TestoExtFragment.pause();
                            // Compared with "yes" below. "yes" allows a paused song to be shown,
                            // and allows a launch when no lyrics screen is visible.
                            Config.pendingintent = dataMap.getString("pendingintent");
                            // Config.isPlaying is updated here only when the player screen is
                            // visible; the broadcast on Config.playerAction tells that screen to
                            // refresh.
                            if (MyApplication.isplayerActivityVisible()) {
                                Config.isPlaying = dataMap.getBoolean("playing");
                                intentPlayerAction = new Intent(Config.playerAction);
                                sendBroadcast(intentPlayerAction);
                            }
                            // Four cases follow. Not playing with pendingintent "yes" shows the
                            // paused song with line1 and line2. Playing loads timing data and
                            // shows it when a lyrics screen is visible or when pendingintent is
                            // "yes". Not playing with any other pendingintent only pauses the
                            // internal pair. Playing with no lyrics screen visible and
                            // pendingintent not "yes" changes nothing further. Example: playing
                            // false and pendingintent "no" fails this test, fails the playing test
                            // in the else, and ends at the two pause calls.
                            if (!dataMap.getBoolean("playing") && Config.pendingintent.equals("yes")) {
                                LyricsInbuiltActivity.pause();
                                TestoIntFragment.pause();
                                Config.isPlaying = false;
                                Config.title = dataMap.getString("title");
                                Config.artist = dataMap.getString("artist");
                                Config.line1 = dataMap.getString("line1");
                                Config.line2 = dataMap.getString("line2");
                                songLyrics = dataMap.getString(LYRICS_OBJECT);
                                Config.lyrics_fragment = songLyrics;
                                Config.isSynched = dataMap.getBoolean(INTENT_SYNCH);
                                // Raw image bytes go into Config.byte_fragment, separate from the
                                // Asset decoded into Config.bitmap just below.
                                Config.byte_fragment = dataMap.getByteArray(INTENT_BITMAP);
                                try {
                                    Config.bitmap = loadBitmapFromAsset(dataMap.getAsset("profileImage"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // When MyApplication.isFragActivityVisible() is true, the new data
                                // is announced by a testoACTION broadcast whose "test" extra
                                // differs per call site ("test4" here); otherwise
                                // LyricsInbuiltActivity is started.
                                if (MyApplication.isFragActivityVisible()) {
                                    intentTestoACTION = new Intent("com.x3.angolotesti.testoACTION");
                                    intentTestoACTION.putExtra("test", "test4");
                                    sendBroadcast(intentTestoACTION);
                                }
                                else
                                {
                                    // A service has no activity task of its own, so
                                    // FLAG_ACTIVITY_NEW_TASK is needed for startActivity.
                                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing
                                    // LyricsInbuiltActivity to the front by finishing the
                                    // activities above it. This paused-song launch carries only
                                    // the lyrics and image bytes, without duration, command or
                                    // timing list.
                                    Intent intent = new Intent(this, LyricsInbuiltActivity.class);
                                    intent.setAction(INTENT_ACTION);
                                    intent.putExtra(INTENT_BITMAP, dataMap.getByteArray(INTENT_BITMAP));
                                    intent.putExtra(INTENT_LYRICS_EXTRA, songLyrics);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }

                            }
                            else {
                                    // Playing song on the internal player.
                                    if(dataMap.getBoolean("playing")) {
                                        // The single | evaluates both visibility checks but gives
                                        // the same result as ||, so either screen being visible
                                        // takes this path.
                                        if (MyApplication.isActivityVisible() | MyApplication.isFragActivityVisible()) {
                                            songLyrics = dataMap.getString(LYRICS_OBJECT);
                                            Config.lyrics_fragment = songLyrics;

                                            // The same duration goes to the field, for the launch
                                            // extra, and to Config.duration_fragment. The internal
                                            // player's position is stored in
                                            // Config.mobileinapp_currenttime. The external branch
                                            // below uses Config.mobile_currenttime and also
                                            // Config.wear_time.
                                            duration = dataMap.getLong(INTENT_DURATION);
                                            Config.duration_fragment = dataMap.getLong(INTENT_DURATION);
                                            Config.mobileinapp_currenttime = dataMap.getLong(INTENT_CURRENT_TIME);
                                            Config.isSynched = dataMap.getBoolean(INTENT_SYNCH);
                                            Config.title = dataMap.getString("title");
                                            Config.artist = dataMap.getString("artist");
                                            Config.command_fragment = dataMap.getString(INTENT_COMMAND);
                                            // The timing list from INTENT_DATA_TIME goes to
                                            // Config.tempi_fragment and, on launch, into the
                                            // intent as well.
                                            Config.tempi_fragment = dataMap.getIntegerArrayList(INTENT_DATA_TIME);
                                            Config.byte_fragment = dataMap.getByteArray(INTENT_BITMAP);
                                            try {
                                                Config.bitmap = loadBitmapFromAsset(dataMap.getAsset("profileImage"));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // Only the isFragActivityVisible case is broadcast.
                                            // When only isActivityVisible is true, the activity is
                                            // started instead, carrying duration, lyrics, command,
                                            // image bytes and the timing list as extras.
                                            if (MyApplication.isFragActivityVisible()) {
                                                Config.lyrics_fragment = songLyrics;
                                                intentTestoACTION = new Intent("com.x3.angolotesti.testoACTION");
                                                intentTestoACTION.putExtra("test", "test567");
                                                sendBroadcast(intentTestoACTION);
                                            } else {
                                                Intent intent = new Intent(this, LyricsInbuiltActivity.class);
                                                intent.setAction(INTENT_ACTION);
                                                intent.putExtra(INTENT_DURATION, duration);
                                                intent.putExtra(INTENT_LYRICS_EXTRA, songLyrics);
                                                intent.putExtra(INTENT_COMMAND, dataMap.getString(INTENT_COMMAND));
                                                intent.putExtra(INTENT_BITMAP, dataMap.getByteArray(INTENT_BITMAP));
                                                intent.putExtra(INTENT_DATA_TIME, dataMap.getIntegerArrayList(INTENT_DATA_TIME));
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            }
                                        }
                                        else {
                                            // No lyrics screen is visible, so the song is shown
                                            // only when pendingintent is "yes"; otherwise nothing
                                            // further happens for this item. Unlike the visible
                                            // case, Config.isPlaying is also written here.
                                            if(Config.pendingintent.equals("yes")) {
                                                songLyrics = dataMap.getString(LYRICS_OBJECT);
                                                Config.lyrics_fragment = songLyrics;

                                                duration = dataMap.getLong(INTENT_DURATION);
                                                Config.duration_fragment = dataMap.getLong(INTENT_DURATION);
                                                Config.mobileinapp_currenttime = dataMap.getLong(INTENT_CURRENT_TIME);
                                                Config.isSynched = dataMap.getBoolean(INTENT_SYNCH);
                                                Config.title = dataMap.getString("title");
                                                Config.artist = dataMap.getString("artist");
                                                Config.command_fragment = dataMap.getString(INTENT_COMMAND);
                                                Config.tempi_fragment = dataMap.getIntegerArrayList(INTENT_DATA_TIME);
                                                Config.byte_fragment = dataMap.getByteArray(INTENT_BITMAP);
                                                Config.isPlaying = dataMap.getBoolean("playing");
                                                try {
                                                    Config.bitmap = loadBitmapFromAsset(dataMap.getAsset("profileImage"));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                if (MyApplication.isFragActivityVisible()) {
                                                    intentTestoACTION = new Intent("com.x3.angolotesti.testoACTION");
                                                    intentTestoACTION.putExtra("test", "test6");
                                                    sendBroadcast(intentTestoACTION);
                                                } else {
                                                    // The launch extras match those of the visible case
                                                    // above, so LyricsInbuiltActivity receives the same
                                                    // keys either way.
                                                    Intent intent = new Intent(this, LyricsInbuiltActivity.class);
                                                    intent.setAction(INTENT_ACTION);
                                                    intent.putExtra(INTENT_DURATION, duration);
                                                    intent.putExtra(INTENT_LYRICS_EXTRA, songLyrics);
                                                    intent.putExtra(INTENT_COMMAND, dataMap.getString(INTENT_COMMAND));
                                                    intent.putExtra(INTENT_BITMAP, dataMap.getByteArray(INTENT_BITMAP));
                                                    intent.putExtra(INTENT_DATA_TIME, dataMap.getIntegerArrayList(INTENT_DATA_TIME));
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(intent);
                                                }

                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Reached when the internal player is not playing and
                                        // pendingintent is not "yes".
                                        LyricsInbuiltActivity.pause();
                                        TestoIntFragment.pause();
                                    }
                            }
                        } else {
                            // External player. PlayerFragment.playerAction() is called for every
                            // such item. Its try means an exception from it, or from the
                            // broadcast, is printed and the rest of the branch still runs.
                            try {
                                PlayerFragment.playerAction();
                                if (MyApplication.isplayerActivityVisible()) {
                                    // As in the internal branch, Config.isPlaying changes here
                                    // only when the player screen is visible.
                                    Config.isPlaying = dataMap.getBoolean("playing");
                                    intentPlayerAction = new Intent(Config.playerAction);
                                    sendBroadcast(intentPlayerAction);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The internal pair is paused before the external pair is updated,
                            // mirroring the internal branch's pause of the external pair.
                            LyricsInbuiltActivity.pause();
                            TestoIntFragment.pause();
                            // Only the external branch of "/lyrics" keeps the command in a field;
                            // the internal branch passes it straight from the DataMap into Config
                            // and the intent.
                            command = dataMap.getString(INTENT_COMMAND);
                            Config.command_fragment = dataMap.getString(INTENT_COMMAND);
                            Config.pendingintent = dataMap.getString("pendingintent");

                            // Same cases as the internal branch, applied to LyricsActivity and
                            // TestoExtFragment. Paused with pendingintent "yes" shows the paused
                            // song. Playing shows live data when a lyrics screen is visible or
                            // pendingintent is "yes". Not playing otherwise pauses the external
                            // pair.
                            if (!dataMap.getBoolean("playing") && Config.pendingintent.equals("yes")) {
                                // Both external pause calls come before the new paused-song data
                                // is written.
                                LyricsActivity.pause();
                                TestoExtFragment.pause();
                                Config.isPlaying = false;
                                Config.title = dataMap.getString("title");
                                Config.artist = dataMap.getString("artist");
                                Config.line1 = dataMap.getString("line1");
                                Config.line2 = dataMap.getString("line2");
                                songLyrics = dataMap.getString(LYRICS_OBJECT);
                                Config.isSynched = dataMap.getBoolean(INTENT_SYNCH);
                                Config.lyrics_fragment = songLyrics;
                                Config.byte_fragment = dataMap.getByteArray(INTENT_BITMAP);
                                try {
                                    Config.bitmap = loadBitmapFromAsset(dataMap.getAsset("profileImage"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (MyApplication.isFragActivityVisible()) {
                                    intentTestoACTION = new Intent("com.x3.angolotesti.testoACTION");
                                    intentTestoACTION.putExtra("test", "test1");
                                    sendBroadcast(intentTestoACTION);
                                } else {
                                    // Same launch shape as the internal paused case, but targeting
                                    // LyricsActivity.
                                    Intent intent = new Intent(this, LyricsActivity.class);
                                    intent.setAction(INTENT_ACTION);
                                    intent.putExtra(INTENT_LYRICS_EXTRA, songLyrics);
                                    intent.putExtra(INTENT_BITMAP, dataMap.getByteArray(INTENT_BITMAP));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            }
                            else {
                                    if(dataMap.getBoolean("playing")) {
                                        if (MyApplication.isActivityVisible() | MyApplication.isFragActivityVisible()) {
                                            songLyrics = dataMap.getString(LYRICS_OBJECT);
                                            Config.lyrics_fragment = songLyrics;

                                            duration = dataMap.getLong(INTENT_DURATION);
                                            Config.duration_fragment = dataMap.getLong(INTENT_DURATION);
                                            // Only the external-player path stores
                                            // Config.wear_time and Config.mobile_currenttime; the
                                            // internal path stores its position in
                                            // Config.mobileinapp_currenttime instead.
                                            Config.wear_time = dataMap.getLong(INTENT_WEAR_TIME);
                                            Config.mobile_currenttime = dataMap.getLong(INTENT_CURRENT_TIME);
                                            Config.isSynched = dataMap.getBoolean(INTENT_SYNCH);
                                            Config.title = dataMap.getString("title");
                                            Config.artist = dataMap.getString("artist");
                                            Config.command_fragment = dataMap.getString(INTENT_COMMAND);
                                            Config.tempi_fragment = dataMap.getIntegerArrayList(INTENT_DATA_TIME);
                                            Config.byte_fragment = dataMap.getByteArray(INTENT_BITMAP);
                                            try {
                                                Config.bitmap = loadBitmapFromAsset(dataMap.getAsset("profileImage"));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // "test2" marks this broadcast; each call site puts
                                            // its own value into the "test" extra.
                                            if (MyApplication.isFragActivityVisible()) {
                                                intentTestoACTION = new Intent("com.x3.angolotesti.testoACTION");
                                                intentTestoACTION.putExtra("test", "test2");
                                                sendBroadcast(intentTestoACTION);
                                            } else {
                                                Intent intent = new Intent(this, LyricsActivity.class);
                                                intent.setAction(INTENT_ACTION);
                                                intent.putExtra(INTENT_DURATION, duration);
                                                intent.putExtra(INTENT_LYRICS_EXTRA, songLyrics);
                                                intent.putExtra(INTENT_COMMAND, dataMap.getString(INTENT_COMMAND));
                                                intent.putExtra(INTENT_BITMAP, dataMap.getByteArray(INTENT_BITMAP));
                                                intent.putExtra(INTENT_DATA_TIME, dataMap.getIntegerArrayList(INTENT_DATA_TIME));
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            }
                                        }
                                        else {
                                            // Hidden-screen case for the external player, gated by
                                            // pendingintent "yes" as in the internal branch; it
                                            // also writes Config.isPlaying.
                                            if(Config.pendingintent.equals("yes")) {
                                                songLyrics = dataMap.getString(LYRICS_OBJECT);
                                                Config.lyrics_fragment = songLyrics;

                                                duration = dataMap.getLong(INTENT_DURATION);
                                                Config.duration_fragment = dataMap.getLong(INTENT_DURATION);
                                                Config.wear_time = dataMap.getLong(INTENT_WEAR_TIME);
                                                Config.mobile_currenttime = dataMap.getLong(INTENT_CURRENT_TIME);
                                                Config.isSynched = dataMap.getBoolean(INTENT_SYNCH);
                                                Config.title = dataMap.getString("title");
                                                Config.artist = dataMap.getString("artist");
                                                Config.command_fragment = dataMap.getString(INTENT_COMMAND);
                                                Config.tempi_fragment = dataMap.getIntegerArrayList(INTENT_DATA_TIME);
                                                Config.byte_fragment = dataMap.getByteArray(INTENT_BITMAP);
                                                Config.isPlaying = dataMap.getBoolean("playing");
                                                try {
                                                    Config.bitmap = loadBitmapFromAsset(dataMap.getAsset("profileImage"));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                Intent intent = new Intent(this, LyricsActivity.class);
                                                if (MyApplication.isFragActivityVisible()) {
                                                    intentTestoACTION = new Intent("com.x3.angolotesti.testoACTION");
                                                    intentTestoACTION.putExtra("test", "test3");
                                                    intent = null;
                                                    sendBroadcast(intentTestoACTION);
                                                }
                                                intent.setAction(INTENT_ACTION);
                                                intent.putExtra(INTENT_DURATION, duration);
                                                intent.putExtra(INTENT_LYRICS_EXTRA, songLyrics);
                                                intent.putExtra(INTENT_COMMAND, dataMap.getString(INTENT_COMMAND));
                                                intent.putExtra(INTENT_BITMAP, dataMap.getByteArray(INTENT_BITMAP));
                                                intent.putExtra(INTENT_DATA_TIME, dataMap.getIntegerArrayList(INTENT_DATA_TIME));
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);

                                            }
                                        }
                                    }
                                    else
                                    {
                                        // External player not playing and pendingintent not "yes".
                                        LyricsActivity.pause();
                                        TestoExtFragment.pause();
                                    }

                            }

                        }
                    } catch (Exception e) {
                        // Prints and ends this item's handling; the loop continues with the next
                        // event.
                        e.printStackTrace();
                    }
                } else if (item.getUri().getPath().compareTo("/topcharts") == 0) {
                    // "/topcharts" replaces the whole chart list in Config.songs_arr with one Song
                    // per entry of the "charts" DataMap list, in the same order.
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(item);
                    DataMap dataMap = dataMapItem.getDataMap();
                    int size = dataMap.getInt("size");
                    ArrayList<DataMap> charts = dataMap.getDataMapArrayList("charts");
                    // Cleared before refilling, so the list holds only entries from this item.
                    Config.songs_arr.clear();
                    for (int i = 0; i < charts.size(); i++) {
                        Song s = new Song();
                        // Each entry supplies id, title, artist name and cover URL as strings
                        // under these keys.
                        s.idSong = charts.get(i).getString("id");
                        s.titolo = charts.get(i).getString("title");
                        s.artista.nome = charts.get(i).getString("artist");
                        s.coverUrl = charts.get(i).getString("coverurl");

                        try {
                            // One blocking connection per cover: with 10 entries whose connections
                            // each time out, the loop waits about 10 × 1000 ms = 10 s before the
                            // broadcast. A throw leaves s.bitmap as the new Song had it, and a
                            // null return sets it to null; either way the song is still added.
                            s.bitmap = loadBitmapFromAsset(charts.get(i).getAsset("coverasset"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Config.songs_arr.add(s);
                    }
                    // Config.isClicked is reset and mainACTION is sent only after the list is
                    // complete.
                    Config.isClicked = false;
                    intentMainACTION = new Intent("com.x3.angolotesti.mainACTION");
                    sendBroadcast(intentMainACTION);
                    // Logs the final number of songs in the list.
                    Log.e("songs_arr>>>", "service>>" + Config.songs_arr.size());
                } else if (item.getUri().getPath().compareTo("/testocharts") == 0) {
                    // "/testocharts" forwards the lyrics text, cover, title and artist as extras
                    // on the postATION broadcast; the decoded cover image goes through
                    // Config.testo_bm instead of the intent.
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(item);
                    DataMap dataMap = dataMapItem.getDataMap();
                    String testo = dataMap.getString("testo");
                    String cover = dataMap.getString("cover");
                    String title = dataMap.getString("title");
                    String artist = dataMap.getString("artist");

                    try {
                        // Config.testo_bm is also written by the "/musicid_output" branch, so
                        // whichever of the two arrives last decides its value.
                        Config.testo_bm = loadBitmapFromAsset(dataMap.getAsset("coverAsset"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    intentPostACTION = new Intent("com.x3.angolotesti.postATION");

                    intentPostACTION.putExtra("testo", testo);
                    intentPostACTION.putExtra("title", title);
                    intentPostACTION.putExtra("artist", artist);
                    intentPostACTION.putExtra("cover", cover);
                    sendBroadcast(intentPostACTION);

                } else if (item.getUri().getPath().compareTo("/musicid_output") == 0) {
                    // "/musicid_output" sends the lyrics text and synched flag by a testoACTION
                    // broadcast, with the image and timing list passed through Config.
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(item);
                    DataMap dataMap = dataMapItem.getDataMap();
                    String testo = dataMap.getString("testo");

                    try {
                        Config.testo_bm = loadBitmapFromAsset(dataMap.getAsset("coverAsset"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The previous list is emptied in place before the reference is replaced, so
                    // any other holder of the old list object sees it empty.
                    if (Config.tempi != null) Config.tempi.clear();
                    Config.tempi = dataMap.getIntegerArrayList("tempi");
                    intentTestoACTION = new Intent("com.x3.angolotesti.testoACTION");

                    // getBoolean with a default gives false when the item has no "synched" entry.
                    intentTestoACTION.putExtra("synched", dataMap.getBoolean("synched", false));
                    intentTestoACTION.putExtra("testo", testo);
                    sendBroadcast(intentTestoACTION);

                } else if (item.getUri().getPath().compareTo("/nolyrics") == 0) {
                    // "/nolyrics" clears both flags before the DataMap is read. Title and artist
                    // are written unconditionally, unlike "/now_play", which keeps old values for
                    // empty strings.
                    Config.isLyricsAvailable = false;
                    Config.isPlayClicked = false;
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(item);
                    DataMap dataMap = dataMapItem.getDataMap();
                    Config.title = dataMap.getString("title");
                    Config.artist = dataMap.getString("artist");
                    Config.internal_player = dataMap.getBoolean("internalplayer");
                    Config.isPlaying = dataMap.getBoolean("playing");
                    try {
                        Config.bitmap = loadBitmapFromAsset(dataMap.getAsset("profileImage"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Same title sequence as in "/lyrics": Config is filled, then change_titlename
                    // runs, then titleACTION is broadcast.
                    MainActivity.change_titlename();
                    intentTitleAction = new Intent("com.x3.angolotesti.titleACTION");

                    sendBroadcast(intentTitleAction);
                    // Player and lyrics screens are notified only when visible; Config.isPlaying
                    // was already updated above regardless.
                    if (MyApplication.isplayerActivityVisible()) {
                        intentPlayerAction = new Intent(Config.playerAction);
                        sendBroadcast(intentPlayerAction);
                    }
                    if (MyApplication.isFragActivityVisible()) {
                        intentLyricsAction = new Intent("com.x3.angolotesti.lyricsACTION");
                        sendBroadcast(intentLyricsAction);
                    }
                } else if (item.getUri().getPath().compareTo("/pauseplayer") == 0) {
                    // "/pauseplayer" records the play state and player type, then pauses only the
                    // pair belonging to the player named in the item. For example, internalplayer
                    // true pauses LyricsInbuiltActivity and TestoIntFragment.
                    try {
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(item);
                        DataMap dataMap = dataMapItem.getDataMap();
                        Config.isPlaying = dataMap.getBoolean("playing");
                        boolean playinternal = dataMap.getBoolean("internalplayer");
                        Config.internal_player = playinternal;
                        if (playinternal) {
                            LyricsInbuiltActivity.pause();
                            TestoIntFragment.pause();
                        } else {
                            LyricsActivity.pause();
                            TestoExtFragment.pause();
                        }
                        // The player screen is told to refresh only if it is visible.
                        if (MyApplication.isplayerActivityVisible()) {
                            intentPlayerAction = new Intent(Config.playerAction);
                            sendBroadcast(intentPlayerAction);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (item.getUri().getPath().compareTo("/playplayer") == 0) {
                    // "/playplayer" records the play state and player type and refreshes a visible
                    // player screen, without calling any pause on the lyrics activities or
                    // fragments.
                    try {
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(item);
                        DataMap dataMap = dataMapItem.getDataMap();
                        Config.isPlaying = dataMap.getBoolean("playing");
                        boolean playinternal = dataMap.getBoolean("internalplayer");
                        Config.internal_player = playinternal;
                        if (MyApplication.isplayerActivityVisible()) {
                            intentPlayerAction = new Intent(Config.playerAction);
                            sendBroadcast(intentPlayerAction);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (item.getUri().getPath().compareTo("/now_play") == 0) {
                    // "/now_play" works like "/lyrics", but every launch targets MusicActivity
                    // with a boolean "type" extra holding the "internalplayer" flag. The whole
                    // branch is in one try, so a failure anywhere stops this item only.
                    try {
                        // Set before the DataMap is read, so it stays true even when parsing
                        // fails.
                        Config.isLyricsAvailable = true;
                        Config.isPlayClicked = false;
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(item);
                        DataMap dataMap = dataMapItem.getDataMap();

                        // Title and artist are replaced only by non-null, non-empty values; an
                        // item with title "" keeps the previous Config.title. This check is
                        // repeated before each later write in this branch.
                        if (dataMap.getString("title") != null && !dataMap.getString("title").equals("")) {
                            Config.title = dataMap.getString("title");
                        }
                        if (dataMap.getString("artist") != null && !dataMap.getString("artist").equals("")) {
                            Config.artist = dataMap.getString("artist");
                        }
                        try {
                            Config.bitmap = loadBitmapFromAsset(dataMap.getAsset("profileImage"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Unlike "/lyrics", this branch sends no titleACTION broadcast after
                        // change_titlename.
                        MainActivity.change_titlename();
                        boolean playinternal = dataMap.getBoolean("internalplayer");
                        Config.internal_player = playinternal;
                        // External player: only TestoIntFragment is paused here, not
                        // LyricsInbuiltActivity.
                        if (!playinternal) {
                            TestoIntFragment.pause();
                            command = dataMap.getString(INTENT_COMMAND);
                            Config.command_fragment = dataMap.getString(INTENT_COMMAND);
                            // Read before the paused-song test below, so that test uses this
                            // item's value.
                            Config.pendingintent = dataMap.getString("pendingintent");
                            try {
                                Log.e("playing3", ">>" + dataMap.getBoolean("playing"));
                                // PlayerFragment.playerAction() runs only while the player screen
                                // is visible, unlike "/lyrics", where it runs for every
                                // external-player item.
                                if (MyApplication.isplayerActivityVisible()) {
                                    PlayerFragment.playerAction();
                                    Config.isPlaying = dataMap.getBoolean("playing");
                                    intentPlayerAction = new Intent(Config.playerAction);
                                    sendBroadcast(intentPlayerAction);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Cases for the external player. Not playing with pendingintent "yes"
                            // starts MusicActivity with the paused song. Not playing otherwise
                            // only pauses TestoExtFragment. Playing starts MusicActivity when
                            // isFragActivityVisible is true or, if it is not, when pendingintent
                            // is "yes".
                            if (!dataMap.getBoolean("playing") && Config.pendingintent.equals("yes")) {
                                TestoExtFragment.pause();
                                Config.isPlaying = false;
                                if (dataMap.getString("title") != null && !dataMap.getString("title").equals("")) {
                                    Config.title = dataMap.getString("title");
                                }
                                if (dataMap.getString("artist") != null && !dataMap.getString("artist").equals("")) {
                                    Config.artist = dataMap.getString("artist");
                                }
                                Config.line1 = dataMap.getString("line1");
                                Config.line2 = dataMap.getString("line2");
                                songLyrics = dataMap.getString(LYRICS_OBJECT);
                                Config.lyrics_fragment = songLyrics;
                                Config.byte_fragment = dataMap.getByteArray(INTENT_BITMAP);
                                Config.isSynched = dataMap.getBoolean(INTENT_SYNCH);
                                try {
                                    Config.bitmap = loadBitmapFromAsset(dataMap.getAsset("profileImage"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Started without checking any visibility, carrying lyrics, image
                                // bytes and type false; duration and timing are not included in
                                // this paused case.
                                Intent intent = new Intent(this, MusicActivity.class);
                                intent.setAction(INTENT_ACTION);
                                intent.putExtra(INTENT_LYRICS_EXTRA, songLyrics);
                                intent.putExtra(INTENT_BITMAP, dataMap.getByteArray(INTENT_BITMAP));
                                intent.putExtra("type", dataMap.getBoolean("internalplayer"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                // Here not playing means pendingintent was not "yes" in the test
                                // above.
                                if (!dataMap.getBoolean("playing")) {
                                    TestoExtFragment.pause();
                                } else {
                                    // Only isFragActivityVisible is checked here, not
                                    // isActivityVisible, and the visible case starts MusicActivity
                                    // rather than broadcasting.
                                    if (MyApplication.isFragActivityVisible()) {
                                        songLyrics = dataMap.getString(LYRICS_OBJECT);
                                        duration = dataMap.getLong(INTENT_DURATION);
                                        Config.duration_fragment = dataMap.getLong(INTENT_DURATION);
                                        // As in "/lyrics", the external player's timing goes to
                                        // Config.wear_time and Config.mobile_currenttime.
                                        Config.wear_time = dataMap.getLong(INTENT_WEAR_TIME);
                                        Config.mobile_currenttime = dataMap.getLong(INTENT_CURRENT_TIME);
                                        Config.isSynched = dataMap.getBoolean(INTENT_SYNCH);
                                        Config.tempi_fragment = dataMap.getIntegerArrayList(INTENT_DATA_TIME);
                                        Config.lyrics_fragment = songLyrics;
                                        Config.byte_fragment = dataMap.getByteArray(INTENT_BITMAP);
                                        if (dataMap.getString("title") != null && !dataMap.getString("title").equals("")) {
                                            Config.title = dataMap.getString("title");
                                        }
                                        if (dataMap.getString("artist") != null && !dataMap.getString("artist").equals("")) {
                                            Config.artist = dataMap.getString("artist");
                                        }try {
                                            Config.bitmap = loadBitmapFromAsset(dataMap.getAsset("profileImage"));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        Intent intent = new Intent(this, MusicActivity.class);
                                        intent.setAction(INTENT_ACTION);
                                        intent.putExtra(INTENT_DURATION, duration);
                                        intent.putExtra(INTENT_LYRICS_EXTRA, songLyrics);
                                        intent.putExtra("type", dataMap.getBoolean("internalplayer"));
                                        intent.putExtra(INTENT_COMMAND, dataMap.getString(INTENT_COMMAND));
                                        intent.putExtra(INTENT_BITMAP, dataMap.getByteArray(INTENT_BITMAP));
                                        intent.putExtra(INTENT_DATA_TIME, dataMap.getIntegerArrayList(INTENT_DATA_TIME));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    } else {
                                        // With no visible screen, only pendingintent "yes" leads
                                        // to a launch; otherwise this item changes nothing more.
                                        if (Config.pendingintent.equals("yes")) {
                                            songLyrics = dataMap.getString(LYRICS_OBJECT);
                                            duration = dataMap.getLong(INTENT_DURATION);
                                            Config.duration_fragment = dataMap.getLong(INTENT_DURATION);
                                            Config.wear_time = dataMap.getLong(INTENT_WEAR_TIME);
                                            Config.mobile_currenttime = dataMap.getLong(INTENT_CURRENT_TIME);
                                            Config.isSynched = dataMap.getBoolean(INTENT_SYNCH);
                                            Config.tempi_fragment = dataMap.getIntegerArrayList(INTENT_DATA_TIME);
                                            Config.lyrics_fragment = songLyrics;
                                            Config.byte_fragment = dataMap.getByteArray(INTENT_BITMAP);
                                            if (dataMap.getString("title") != null && !dataMap.getString("title").equals("")) {
                                                Config.title = dataMap.getString("title");
                                            }
                                            if (dataMap.getString("artist") != null && !dataMap.getString("artist").equals("")) {
                                                Config.artist = dataMap.getString("artist");
                                            }
                                            // Of the two playing cases, only this hidden-screen
                                            // one writes Config.isPlaying from the item.
                                            Config.isPlaying = dataMap.getBoolean("playing");try {
                                                Config.bitmap = loadBitmapFromAsset(dataMap.getAsset("profileImage"));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            Intent intent = new Intent(this, MusicActivity.class);
                                            intent.setAction(INTENT_ACTION);
                                            intent.putExtra(INTENT_DURATION, duration);
                                            intent.putExtra(INTENT_LYRICS_EXTRA, songLyrics);
                                            intent.putExtra("type", dataMap.getBoolean("internalplayer"));
                                            intent.putExtra(INTENT_COMMAND, dataMap.getString(INTENT_COMMAND));
                                            intent.putExtra(INTENT_BITMAP, dataMap.getByteArray(INTENT_BITMAP));
                                            intent.putExtra(INTENT_DATA_TIME, dataMap.getIntegerArrayList(INTENT_DATA_TIME));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }
                                    }

                                }
                            }
                        } else {
                            // Internal player: pauses TestoExtFragment and reads pendingintent,
                            // but does not store the command or touch PlayerFragment and the
                            // player broadcast.
                            Log.e("reached2", ">>");
                            TestoExtFragment.pause();
                            Config.pendingintent = dataMap.getString("pendingintent");
                            // Same cases as the external half, applied to TestoIntFragment; the
                            // "type" extra is true on every launch here.
                            if (!dataMap.getBoolean("playing") && Config.pendingintent.equals("yes")) {
                                TestoIntFragment.pause();
                                Config.isPlaying = false;
                                if (dataMap.getString("title") != null && !dataMap.getString("title").equals("")) {
                                    Config.title = dataMap.getString("title");
                                }
                                if (dataMap.getString("artist") != null && !dataMap.getString("artist").equals("")) {
                                    Config.artist = dataMap.getString("artist");
                                }
                                Config.line1 = dataMap.getString("line1");
                                Config.line2 = dataMap.getString("line2");
                                songLyrics = dataMap.getString(LYRICS_OBJECT);
                                Config.lyrics_fragment = songLyrics;
                                Config.byte_fragment = dataMap.getByteArray(INTENT_BITMAP);
                                Config.isSynched = dataMap.getBoolean(INTENT_SYNCH);
                                try {
                                    Config.bitmap = loadBitmapFromAsset(dataMap.getAsset("profileImage"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Intent intent = new Intent(this, MusicActivity.class);
                                intent.setAction(INTENT_ACTION);
                                intent.putExtra(INTENT_BITMAP, dataMap.getByteArray(INTENT_BITMAP));
                                intent.putExtra(INTENT_LYRICS_EXTRA, songLyrics);
                                intent.putExtra("type", dataMap.getBoolean("internalplayer"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                // Not playing and pendingintent not "yes": only TestoIntFragment
                                // is paused.
                                if (!dataMap.getBoolean("playing")) {
                                    Log.e("reached2", "first>>");
                                    TestoIntFragment.pause();
                                } else {
                                    // Playing with isFragActivityVisible true starts
                                    // MusicActivity, as in the external half.
                                    if (MyApplication.isFragActivityVisible()) {
                                        songLyrics = dataMap.getString(LYRICS_OBJECT);
                                        duration = dataMap.getLong(INTENT_DURATION);
                                        Config.duration_fragment = dataMap.getLong(INTENT_DURATION);
                                        // The internal player's position goes to
                                        // Config.mobileinapp_currenttime, and no wear time is
                                        // read, as in the internal half of "/lyrics".
                                        Config.mobileinapp_currenttime = dataMap.getLong(INTENT_CURRENT_TIME);
                                        Config.isSynched = dataMap.getBoolean(INTENT_SYNCH);
                                        Config.tempi_fragment = dataMap.getIntegerArrayList(INTENT_DATA_TIME);
                                        if (dataMap.getString("title") != null && !dataMap.getString("title").equals("")) {
                                            Config.title = dataMap.getString("title");
                                        }
                                        if (dataMap.getString("artist") != null && !dataMap.getString("artist").equals("")) {
                                            Config.artist = dataMap.getString("artist");
                                        }
                                        Config.lyrics_fragment = songLyrics;
                                        Config.byte_fragment = dataMap.getByteArray(INTENT_BITMAP);try {
                                            Config.bitmap = loadBitmapFromAsset(dataMap.getAsset("profileImage"));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        Intent intent = new Intent(this, MusicActivity.class);
                                        intent.setAction(INTENT_ACTION);
                                        intent.putExtra(INTENT_DURATION, duration);
                                        intent.putExtra(INTENT_LYRICS_EXTRA, songLyrics);
                                        intent.putExtra("type", dataMap.getBoolean("internalplayer"));
                                        intent.putExtra(INTENT_COMMAND, dataMap.getString(INTENT_COMMAND));
                                        intent.putExtra(INTENT_BITMAP, dataMap.getByteArray(INTENT_BITMAP));
                                        intent.putExtra(INTENT_DATA_TIME, dataMap.getIntegerArrayList(INTENT_DATA_TIME));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    } else {
                                        Log.e("reached2", "thi>>");
                                        // Hidden screen: a launch happens only when pendingintent
                                        // is "yes".
                                        if (Config.pendingintent.equals("yes")) {
                                            songLyrics = dataMap.getString(LYRICS_OBJECT);
                                            duration = dataMap.getLong(INTENT_DURATION);
                                            Config.duration_fragment = dataMap.getLong(INTENT_DURATION);
                                            Config.mobileinapp_currenttime = dataMap.getLong(INTENT_CURRENT_TIME);
                                            Config.isSynched = dataMap.getBoolean(INTENT_SYNCH);
                                            if (dataMap.getString("title") != null && !dataMap.getString("title").equals("")) {
                                                Config.title = dataMap.getString("title");
                                            }
                                            if (dataMap.getString("artist") != null && !dataMap.getString("artist").equals("")) {
                                                Config.artist = dataMap.getString("artist");
                                            }
                                            Config.isPlaying = dataMap.getBoolean("playing");
                                            Config.tempi_fragment = dataMap.getIntegerArrayList(INTENT_DATA_TIME);
                                            Config.lyrics_fragment = songLyrics;
                                            Config.byte_fragment = dataMap.getByteArray(INTENT_BITMAP);try {
                                                Config.bitmap = loadBitmapFromAsset(dataMap.getAsset("profileImage"));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            Intent intent = new Intent(this, MusicActivity.class);
                                            intent.setAction(INTENT_ACTION);
                                            intent.putExtra(INTENT_DURATION, duration);
                                            intent.putExtra(INTENT_LYRICS_EXTRA, songLyrics);
                                            intent.putExtra(INTENT_COMMAND, dataMap.getString(INTENT_COMMAND));
                                            intent.putExtra(INTENT_BITMAP, dataMap.getByteArray(INTENT_BITMAP));
                                            intent.putExtra("type", dataMap.getBoolean("internalplayer"));
                                            intent.putExtra(INTENT_DATA_TIME, dataMap.getIntegerArrayList(INTENT_DATA_TIME));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Prints and moves on to the next event.
                        e.printStackTrace();
                    }
                }
            }
        }

    }

}
