package com.calretro.sdk.internal.exception.analytics;

import com.calretro.sdk.internal.exception.ShinyException;

/**
 * The superclass for all Analytics-related exceptions.
 */
public abstract class AnalyticsException extends ShinyException {

    /**
     * Instantiates a new Analytics exception.
     *
     * @param message the message
     */
    public AnalyticsException(String message) {

        // Abstract, so only concrete subclasses are thrown; catching this covers all of them.
        super(message);
    }

}
