/*
 * Abstract base for client-side exceptions, passing its message straight up to ShinyException.
 */
package com.calretro.sdk.internal.exception.client;

import com.calretro.sdk.internal.exception.ShinyException;

/**
 * Client exception base class
 */
public abstract class ClientException extends ShinyException {
    public ClientException(String message) {
        super(message);
    }
}
