package com.calretro.sdk.internal.exception.analytics;

/**
 * The Session already opt out exception.
 */
public class SessionAlreadyOptOutException extends AnalyticsException {

    /**
     * The Message.
     */
    private static String sMessage = "Library is already in OPT-OUT mode";

    /**
     * Instantiates a new Session already opt out exception.
     */
    public SessionAlreadyOptOutException() {

        // Takes no argument, so every instance reports the same fixed opt-out message.
        super(sMessage);
    }

}
