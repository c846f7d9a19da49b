/*
 * Schemes an Endpoint can use; UrlBuilder adds no scheme prefix for LEGACY.
 */
package com.calretro.sdk.internal.client;

public enum Protocol
{
    HTTP,
    HTTPS,
    LEGACY
}
