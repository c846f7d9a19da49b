package com.calretro.sdk.internal.logging;

/**
 * Factories of the loggers of this package.
 */
public final class Loggers {

    private Loggers() {
    }

    /**
     * Each call returns a new instance; nothing is cached.
     */
    public static Logger verboseLogger() {
        return new VerboseAndroidLogger();
    }

    public static Logger warningLogger() {
        return new WarningAndroidLogger();
    }
}
