/*
 * Holds process-wide state as public static fields, so every class in the same process reads and
 * writes the same values with no synchronization and no required call order. The only fields with
 * starting values are the string constants, songs_arr, playerAction and some boolean flags; every
 * other field stays null, zero or false until some code assigns it.
 */
package com.x3.angolotesti.utils;

import android.graphics.Bitmap;

import com.x3.angolotesti.entity.Song;

import java.util.ArrayList;

public class Config {

    public static String songLyrics;
    /**
     * One shared, unsynchronized ArrayList that any caller can change in place.
     */
    public static ArrayList<Song> songs_arr = new ArrayList <>();
    /**
     * These final action names are fixed at compile time; playerAction further down is not final
     * and can be reassigned.
     */
    public static final String mainACTION = "com.x3.angolotesti.mainACTION";
    public static final String postACTION = "com.x3.angolotesti.postATION";
    public static final String testoAction = "com.x3.angolotesti.testoACTION";
    public static final String titleACTION = "com.x3.angolotesti.titleACTION";
    public static final String lyricsAction = "com.x3.angolotesti.lyricsACTION";
    public static String line1,line2,artist;
    public static Bitmap testo_bm;
    public static byte[] bytearray;
    public static boolean isPlaying;
    /**
     * All of these start at 0 until they are assigned.
     */
    public static long mobile_currenttime,currenttime,mobileinapp_currenttime,currenttimeinapp,wear_time;
    public static boolean isClicked = false;
    public static boolean isPlayClicked = false;
    public static boolean isLyricsAvailable = false;
    public static ArrayList<Integer> tempi;
    public static boolean isItemClicked = false;
    /**
     * This is the only flag here that starts true; the other flags with starting values start
     * false.
     */
    public static boolean isFirstTime = true;
    public static String pendingintent;
    public static String playerAction = "com.x3.angolotesti.playerAction";
    public static boolean isSquare;
    public static boolean isRound;
    public static byte[] byte_fragment;
    public static long duration_fragment;
    public static String command_fragment;
    public static ArrayList<Integer> tempi_fragment;
    public static String lyrics_fragment;
    public static boolean internal_player = false;
    public static String title;
    public static boolean isHtc = true;
    public static String coverurl;
    public static boolean isSynched = true;
    public static Bitmap bitmap;
}
