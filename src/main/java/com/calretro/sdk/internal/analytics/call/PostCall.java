/*
 * Sends an analytics call as an HTTP POST, with parameters in the URL query and a JSON object as
 * the body, or saves both for later. execute lets the subclass fill mParams and mBody, then
 * Call.execute picks send or store. On a network or timeout failure, send's error listener falls
 * back to store. store saves the URL and the body text as an offline call and sets the
 * stored-calls flag on the shared FlushOfflineCallsState singleton.
 */
package com.calretro.sdk.internal.analytics.call;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.task.FlushOfflineCallsState;
import com.calretro.sdk.internal.client.Endpoint;
import com.calretro.sdk.internal.client.UrlBuilder;
import com.calretro.sdk.internal.data.helper.OfflineCallDataHelper;
import com.calretro.sdk.internal.data.model.OfflineCall;
import com.calretro.sdk.internal.exception.ShinyException;
import com.calretro.sdk.internal.exception.client.EndpointNotInitializedException;
import com.calretro.sdk.internal.exception.client.UnknownProtocolException;
import com.calretro.sdk.internal.logging.LogManager;
import com.calretro.sdk.internal.utils.Const;
import com.calretro.sdk.internal.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PostCall extends Call {

    private static final String TAG = PostCall.class.getSimpleName();

    /**
     * JSON body owned by this call. It is created empty in the constructor so addToBody can put
     * fields into it and store can serialise it.
     */
    protected JSONObject mBody;

    protected PostCall(AgentContext agentContext, String code, Endpoint endpoint) {
        super(agentContext, code, endpoint);
        mBody = new JSONObject();
    }

    /**
     * Add to body all fields needed by concrete implementation.
     */
    protected abstract void addToBody()
            throws JSONException;

    @Override
    public void execute()
            throws EndpointNotInitializedException, UnknownProtocolException {
        // Query parameters are added first, then the body. Both must be filled before
        // super.execute because send and store read them.
        addParams();
        try {
            addToBody();
        } catch (JSONException jsonException) {
            // A JSONException is logged and not rethrown, so execution continues with whatever
            // fields were put into the body before the failure.
            Log.e(TAG, "Error in build POST request body", jsonException);
        }

        super.execute();
    }

    @Override
    protected void send()
            throws UnknownProtocolException {
        String url = UrlBuilder.build(mEndpoint, mParams);
        LogManager.d(TAG, "Try to execute request: " + url);

        // The same mBody instance goes to the client and is later serialised by store if the
        // request fails.
        mAgentContext.getClient().post(
                url,
                mBody,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogManager.d(TAG, "Request satisfied");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and timeout failures fall back to store. Server, authentication
                        // and any other errors are only logged, and the call is not kept.
                        if (error instanceof NetworkError) {
                            LogManager.w(error, TAG, "Volley error - Network error, call will be stored as offline call");
                            try {
                                // Exceptions from store inside the callback cannot reach the
                                // caller of execute, so they are logged here.
                                store();
                            } catch (ShinyException e) {
                                LogManager.e(e, TAG, null);
                            }
                        } else if (error instanceof TimeoutError) {
                            LogManager.w(error, TAG, "Volley error - Server timeout error, call will be stored as offline call");
                            try {
                                store();
                            } catch (ShinyException e) {
                                LogManager.e(e, TAG, null);
                            }
                        } else if (error instanceof ServerError) {
                            LogManager.w(TAG, "Volley error - Server respond with error code " + error.networkResponse.statusCode);
                        } else if (error instanceof AuthFailureError) {
                            LogManager.e(error, TAG, "Volley error - Authentication failure: " + error.getMessage());
                        } else {
                            LogManager.e(error, TAG, "Volley error - Generic error");
                        }
                    }
                });
    }

    @Override
    protected void store() throws EndpointNotInitializedException, UnknownProtocolException {
        if (mEndpoint == null){
            throw new EndpointNotInitializedException();
        }
        // OFFLINE=1 is put before building the URL so the saved URL carries it. The flag is added
        // to the query only, not to the JSON body.
        mParams.put(Keys.OFFLINE, "1");
        String url = UrlBuilder.build(mEndpoint, mParams);

        OfflineCall offlineCall = new OfflineCall();
        offlineCall.setApp(mAgentContext.getParameterBag().getApp());
        offlineCall.setTimestamp(Utils.getTimestamp());
        offlineCall.setType(Const.CALL_TYPE_POST);
        offlineCall.setUrl(url);
        // The body is saved as JSON text taken at the moment the call is stored.
        offlineCall.setBody(mBody.toString());
        OfflineCallDataHelper.insert(offlineCall);

        FlushOfflineCallsState.getInstance().setStoredCalls(true);
    }

}
