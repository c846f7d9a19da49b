package com.calretro.sdk.internal.exception.analytics;

/**
 * The Session already closed exception.
 */
public class SessionAlreadyClosedException extends AnalyticsException {

    /**
     * The Message.
     */
    private static String sMessage = "Session is already closed";

    /**
     * Instantiates a new Session already closed exception.
     */
    public SessionAlreadyClosedException() {

        // Takes no argument, so every instance reports the same fixed message.
        super(sMessage);
    }

}
