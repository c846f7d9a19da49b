package com.calretro.sdk.internal.exception;

/**
 * The superclass for all Shiny-related exceptions.
 */
public abstract class ShinyException extends Exception {

    /**
     * Instantiates a new Shiny exception.
     *
     * @param message the message to report for the exception
     */
    public ShinyException(String message) {

        // Extends Exception, so it and all subclasses are checked and must be caught or declared.
        super(message);
    }

}
