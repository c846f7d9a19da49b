/*
 * Client exception that takes no arguments and always carries the fixed "Endpoint is not
 * initialized" message held in sMessage.
 */
package com.calretro.sdk.internal.exception.client;

/**
 * endpoint is not initialized exception
 */
public class EndpointNotInitializedException extends ClientException {

    private static String sMessage = "Endpoint is not initialized";

    public EndpointNotInitializedException() {
        super(sMessage);
    }
}
