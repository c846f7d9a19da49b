package com.calretro.sdk.internal.exception.analytics;

/**
 * The Session closed exception.
 */
public class SessionClosedException extends AnalyticsException {

    /**
     * The Message.
     */
    private static String sMessage = "Cannot execute operation because session is closed";

    /**
     * Instantiates a new Session closed exception.
     */
    public SessionClosedException() {

        // Takes no argument, so every instance reports the same fixed message.
        super(sMessage);
    }

}
