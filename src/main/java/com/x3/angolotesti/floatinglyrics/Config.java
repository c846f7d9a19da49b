package com.x3.angolotesti.floatinglyrics;

import com.google.android.gms.wearable.Asset;
import com.x3.angolotesti.entity.Song;

/**
 * What the phone's player last knew of the current song, kept for the watch (not the watch's utils.Config).
 */
public class Config {

    public static String pushMSG;
    public static String current_title;
    public static String current_artist;
    public static byte[] byteArray;
    public static boolean internal_player = false;
    public static boolean isNotification = false;
    public static boolean isPlaying = false;
    /**
     * Starts as an empty Song, so reading inapp_song.testo gives null instead of throwing. All of
     * this state is lost when the process ends.
     */
    public static Song inapp_song = new Song();
    public static Asset inapp_asset;
    public static int inapp_duration;
}
