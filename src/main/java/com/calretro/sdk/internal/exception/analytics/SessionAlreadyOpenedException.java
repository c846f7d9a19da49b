package com.calretro.sdk.internal.exception.analytics;

/**
 * The Session already opened exception.
 */
public class SessionAlreadyOpenedException extends AnalyticsException {

    /**
     * The Message.
     */
    private static String sMessage = "Session is already opened";

    /**
     * Instantiates a new Session already opened exception.
     */
    public SessionAlreadyOpenedException() {

        // Takes no argument, so every instance reports the same fixed message.
        super(sMessage);
    }

}
