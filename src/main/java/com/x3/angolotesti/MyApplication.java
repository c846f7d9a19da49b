/*
 * Holds three static flags, each with a getter, a setter to true and a setter to false, read from
 * other threads. PlayerFragment sets the player flag on resume and clears it on pause.
 */
package com.x3.angolotesti;

/**
 * Which watch screens are visible, read by ListenerService to refresh them or to open a new one.
 */
public class MyApplication {

    /**
     * Volatile so that a write made on the UI thread is seen at once by a reader on another
     * thread. Each flag starts false, so no screen counts as visible before its first resume.
     */
    private static volatile boolean activityVisible;
    private static volatile boolean fragActivityVisible;
    private static volatile boolean playerActivityVisible;

    /* LyricsActivity, LyricsInbuiltActivity */
    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /* TestoExtFragment, TestoIntFragment */
    public static boolean isFragActivityVisible() {
        return fragActivityVisible;
    }

    public static void fragactivityResumed() {
        fragActivityVisible = true;
    }

    public static void fragactivityPaused() {
        fragActivityVisible = false;
    }

    /* PlayerFragment */
    public static boolean isplayerActivityVisible() {
        return playerActivityVisible;
    }

    public static void playeractivityResumed() {
        playerActivityVisible = true;
    }

    public static void playeractivityPaused() {
        playerActivityVisible = false;
    }
}
