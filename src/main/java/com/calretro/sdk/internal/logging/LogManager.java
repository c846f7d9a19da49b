/*
 * Routes every logging call, by level, to one swappable logger held in a static field. It starts
 * as the warning logger from Loggers, and setLogger replaces it for all later calls from any
 * thread.
 */
package com.calretro.sdk.internal.logging;

/**
 * Static entry point of the SDK's logging: every call goes to the current logger.
 */
public final class LogManager {

    /**
     * Volatile so that a logger set on one thread is used by calls on every other thread. It must
     * not be null, because every method below calls it without a check.
     */
    private static volatile Logger sLogger = Loggers.warningLogger();

    private LogManager() {
    }

    public static void setLogger(Logger logger) {
        sLogger = logger;
    }

    public static void v(String tag, String format, Object... args) {
        sLogger.v(tag, format, args);
    }

    public static void d(String tag, String format, Object... args) {
        sLogger.d(tag, format, args);
    }

    public static void i(String tag, String format, Object... args) {
        sLogger.i(tag, format, args);
    }

    public static void w(String tag, String format, Object... args) {
        sLogger.w(tag, format, args);
    }

    public static void w(Throwable throwable, String tag, String format, Object... args) {
        sLogger.w(throwable, tag, format, args);
    }

    public static void e(String tag, String format, Object... args) {
        sLogger.e(tag, format, args);
    }

    public static void e(Throwable throwable, String tag, String format, Object... args) {
        sLogger.e(throwable, tag, format, args);
    }
}
