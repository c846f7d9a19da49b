/*
 * Implements Client on top of one lazily created Volley request queue, held by a process-wide
 * singleton. get and post wrap the URL in a StringRequest, attach a retry policy of a 2500 ms
 * timeout with one retry, and add it to the queue. Volley then runs the request and reports the
 * outcome through the given listeners. post overrides the body and headers so the JSON is sent as
 * one multipart form-data field named "data", with both using the same random boundary.
 */
package com.calretro.sdk.internal.client;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calretro.sdk.internal.logging.LogManager;
import com.calretro.sdk.internal.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpClient implements Client
{
    /**
     * Volatile so that threads passing the unlocked null check in getInstance see a fully
     * constructed client.
     */
    private static volatile HttpClient sInstance = null;

    private RequestQueue mRequestQueue;
    /**
     * This is the context from the first getInstance call. The contexts passed on later calls are
     * ignored.
     */
    private Context mContext;

    private static final String TAG = HttpClient.class.getSimpleName();

    private static final int RETRY_TIMEOUT = 2500;
    private static final int RETRY_MAX_NUM = 1;

    /**
     * Constructor.
     */
    private HttpClient(Context context)
    {
        mContext = context;
        // The queue is created at construction, so every later get or post reuses this same queue.
        mRequestQueue = getRequestQueue();
        LogManager.d(TAG, "Created an HttpClient");
    }

    /**
     * Get the unique instance of the HttpClient.
     *
     * @param context
     * @return HttpClient object
     */
    public static HttpClient getInstance(Context context)
    {
        if (sInstance == null)
        {
            synchronized (HttpClient.class)
            {
                if (sInstance == null)
                {
                    // Only the first caller's context reaches the constructor.
                    sInstance = new HttpClient(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Get the request queue.
     *
     * @return RequestQueue
     */
    private RequestQueue getRequestQueue()
    {
        if (mRequestQueue == null)
        {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }
        return mRequestQueue;
    }

    /**
     * Execute a get request.
     *
     * @param url
     * @param listener
     * @param errorListener
     */
    @Override
    public void get(String url, Response.Listener<String> listener,
            Response.ErrorListener errorListener)
    {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, listener,
                errorListener);

        // Volley's DefaultRetryPolicy grows the timeout by timeout times the multiplier on each
        // retry. With the default multiplier of 1, the single retry waits 5000 ms.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(RETRY_TIMEOUT, RETRY_MAX_NUM,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(retryPolicy);

        getRequestQueue().add(stringRequest);
    }

    /**
     * Execute a post request.
     *
     * @param url
     * @param data
     * @param listener
     * @param errorListener
     */
    @Override
    public void post(String url, final JSONObject data, Response.Listener<String> listener,
            Response.ErrorListener errorListener)
    {
        // Computed once per request and captured by both getBody and getHeaders, so the header
        // boundary matches the body delimiters.
        final String boundary = Utils.getRandomString();
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, listener,
                errorListener) {
            @Override
            public byte[] getBody()
            {
                String requestPart1 = "--" + boundary + "\r\n";
                // toString gives the compact JSON text of the data object.
                String dataBlock = data.toString() + "\r\n";
                String requestPart3 = "--" + boundary + "--" + "\r\n";

                String requestBody = requestPart1;
                requestBody += "Content-Disposition: form-data; name=\"data\"\r\n\r\n"; // Content-Disposition
                                                                                       // header
                requestBody += dataBlock; // Data block
                requestBody += requestPart3; // Final part of request body
                // String.getBytes uses the platform default charset, which is UTF-8 on Android.
                return requestBody.getBytes();
            }

            @Override
            public Map<String, String> getHeaders()
            {
                // The returned map holds only the Content-Type header, carrying the boundary that
                // getBody uses.
                Map<String, String> header = new HashMap<String, String>();
                header.put("Content-Type", "multipart/form-data;boundary=" + boundary); // Content-Type
                                                                                        // header
                return header;
            }
        };

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(RETRY_TIMEOUT, RETRY_MAX_NUM,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        postRequest.setRetryPolicy(retryPolicy);

        getRequestQueue().add(postRequest);
    }
}
