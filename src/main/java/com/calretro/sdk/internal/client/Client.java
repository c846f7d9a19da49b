/*
 * Sends GET and POST requests without blocking; results come back through the Volley listeners
 * instead of a return value.
 */
package com.calretro.sdk.internal.client;

import com.android.volley.Response;

import org.json.JSONObject;

public interface Client
{
    public void get(String url, Response.Listener<String> listener, Response.ErrorListener errorListener);

    public void post(String url, JSONObject data, Response.Listener<String> listener, Response.ErrorListener errorListener);
}
