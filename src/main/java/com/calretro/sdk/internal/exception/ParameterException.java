package com.calretro.sdk.internal.exception;

/**
 * Concrete, unlike its abstract parents; the caller supplies the message.
 */
public class ParameterException extends ShinyException {

    /**
     * Instantiates a new Parameter exception.
     *
     * @param message the message
     */
    public ParameterException(String message) {

        super(message);
    }

}
