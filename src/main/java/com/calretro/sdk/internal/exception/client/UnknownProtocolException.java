/*
 * Client exception that takes no arguments and always carries the fixed "Unknown protocol"
 * message.
 */
package com.calretro.sdk.internal.exception.client;

/**
 * unknown protocol exception
 */
public class UnknownProtocolException extends ClientException {

    private static String sMessage = "Unknown protocol";

    public UnknownProtocolException() {
        super(sMessage);
    }
}
