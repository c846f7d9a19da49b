package com.calretro.sdk.internal.client;

import android.net.Uri;
import android.text.TextUtils;

import com.calretro.sdk.internal.exception.client.UnknownProtocolException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UrlBuilder
{

    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";


    private UrlBuilder()
    {
    }

    public static String build(Endpoint endpoint, HashMap<String, String> url_attributes)
            throws UnknownProtocolException
    {
        String new_url;
        // SCHEME
        switch (endpoint.getProtocol())
        {
            case HTTP:
                new_url = HTTP_PREFIX;
                break;
            case HTTPS:
                new_url = HTTPS_PREFIX;
                break;
            // LEGACY adds no prefix, so the server value must already carry any scheme it needs.
            case LEGACY:
                new_url = "";
                break;
            default:
                throw new UnknownProtocolException();
        }

        // HOST
        new_url += endpoint.getServer();
        // PATH
        new_url += "/" + endpoint.getScript() + "?";

        // QUERY PARAMETERS
        ArrayList<String> params = new ArrayList<String>();
        // Parameters follow HashMap iteration order, which is unspecified. An empty map leaves the
        // URL ending in "?".
        for (Map.Entry<String, String> entry : url_attributes.entrySet())
        {
            // Only values are percent-encoded by Uri.encode; keys are inserted as they are.
            params.add(entry.getKey() + "=" + Uri.encode(entry.getValue()));
        }

        new_url += TextUtils.join("&", params);
        return new_url;
    }
}
