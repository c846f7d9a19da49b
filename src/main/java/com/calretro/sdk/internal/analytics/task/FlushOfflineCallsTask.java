/*
 * Resends analytics HTTP requests that were stored in the database while offline, on an AsyncTask
 * background thread. doInBackground runs execute only when the network is available. execute reads
 * this app's stored calls in pages of 100, and handleCall sends each one as a GET or POST and then
 * deletes it. An IOException that leaves a sender, such as a ConnectException, makes execute raise
 * that call's attempt count, save it, and stop the whole flush. Afterwards the shared
 * FlushOfflineCallsState is refreshed from the table count and its in-progress flag is cleared.
 */
package com.calretro.sdk.internal.analytics.task;

import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.data.helper.OfflineCallDataHelper;
import com.calretro.sdk.internal.data.model.OfflineCall;
import com.calretro.sdk.internal.logging.LogManager;
import com.calretro.sdk.internal.utils.Const;
import com.calretro.sdk.internal.utils.Utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;

/**
 * This task tries to send HTTP requests stored in the database when no connection was available.
 */
public class FlushOfflineCallsTask extends AsyncTask<Void, Void, Void>
{
    private static final String TAG = FlushOfflineCallsTask.class.getSimpleName();
    /**
     * A call is dropped without sending once its attempt count is greater than this. A call at
     * attempt 5 is still sent; one at attempt 6 is deleted.
     */
    private static final int MAX_ATTEMPT = 5;
    /**
     * Connect and read timeouts in milliseconds for each HttpURLConnection.
     */
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 3000;
    /**
     * Page size used when reading stored calls from the database.
     */
    private static final int LIMIT = 100;
    private AgentContext mAgentContext;


    public FlushOfflineCallsTask(AgentContext agentContext)
    {
        mAgentContext = agentContext;
    }

    /**
     * Execute all the pending requests (bunch by bunch).
     */
    private void execute()
    {
        int nbCalls = 0;
        int offset = 0;
        do
        {
            // Get a bunch of calls
            List<OfflineCall> calls = OfflineCallDataHelper.getBunch(
                    mAgentContext.getParameterBag().getApp(), offset, LIMIT);

            // The loop ends when a page comes back empty. A failed send returns from the method,
            // so re-reading from offset 0 cannot keep spinning on a row that is still stored.
            nbCalls = calls.size();
            if (nbCalls > 0)
            {
                // every call of the bunch is deleted once handled: the next bunch starts at offset 0 again
                // Try to send them
                for (OfflineCall offlineCall : calls)
                {
                    if (offlineCall.getAttempt() > MAX_ATTEMPT)
                    {
                        // the call will be removed from the database as some attempts failed
                        LogManager.d(TAG,
                                "Offline call reached maximum number of attempts and will be removed");
                        OfflineCallDataHelper.delete(offlineCall.getId());
                    }
                    else
                    {
                        // if there is no more network, don't go further
                        if (mAgentContext.isOffline()) return;

                        try {
                            handleCall(offlineCall);
                        } catch (IOException e) {
                            // This is reached by any IOException that the senders do not catch,
                            // for example a ConnectException or a read timeout. The delete in
                            // handleCall is skipped, so the call stays stored with its attempt
                            // count raised by one.
                            LogManager.d(TAG,
                                    "Offline call sending failed, increment attempt counter");
                            offlineCall.setAttempt(offlineCall.getAttempt() + 1);
                            OfflineCallDataHelper.update(offlineCall);
                            LogManager.w(e,TAG,
                                    "IOException while send HTTP requests, task returns");
                            return;
                        }
                    }
                }
            }
        } while (nbCalls > 0);
    }

    /**
     * Handle a single call depending of the protocol and the type of call.
     *
     * @param call
     * @throws IOException
     */
    private void handleCall(OfflineCall call) throws IOException
    {
        // A URL that is neither http nor https is only logged. The call is still deleted below, so
        // it is never tried again.
        if (URLUtil.isHttpUrl(call.getUrl()) || URLUtil.isHttpsUrl(call.getUrl()))
        {
            switch (call.getType())
            {
                case Const.CALL_TYPE_GET:
                    sendGetHttpRequest(call);
                    break;

                case Const.CALL_TYPE_POST:
                    sendPostHttpRequest(call);
                    break;

                // An unknown call type is logged and then deleted as well.
                default:
                    LogManager.e(TAG, "Unknown call type");
                    break;
            }
        }
        else
        {
            LogManager.e(TAG, "Unknown protocol");
        }

        // call cannot be kept, even if an HTTP error occurs (e.g. 404)
        OfflineCallDataHelper.delete(call.getId());
    }

    /**
     * Execute a GET offline request.
     *
     * @param call OfflineCall object containing the request.
     * @throws IOException
     */
    private void sendGetHttpRequest(OfflineCall call) throws IOException
    {
        HttpURLConnection urlConnection = null;
        try
        {
            URL uri = new URL(call.getUrl());
            LogManager.d(TAG, "Try to execute offline GET request: " + uri);
            urlConnection = (HttpURLConnection) uri.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(READ_TIMEOUT);
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);

            // getResponseCode is what sends the request and waits for the reply. A non-200 status
            // is only logged, and handleCall deletes the call regardless.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                LogManager.w(TAG, "Server respond with error code " + responseCode
                        + ", call will be removed from database");
            }
            else
            {
                LogManager.d(TAG, "Request satisfied");
            }
        }
        catch (MalformedURLException e)
        {
            // The exception is swallowed, so handleCall still deletes the call and it is not
            // retried.
            LogManager.w(e,TAG, "Catch a malformed URL exception: " + e.getMessage());
        }
        catch (ConnectException e)
        {
            LogManager.w(e,TAG, "Catch a connect exception: " + e.getMessage());
            // the server can't be reached: the call stays stored and is tried again
            throw e;
        }
        catch (ProtocolException e)
        {
            // Swallowed like the malformed-URL case, so the call is deleted.
            LogManager.w(e,TAG, "Catch a protocol exception: " + e.getMessage());
        }
        finally
        {
            // Runs on the rethrow path too, so the connection is released whether the send
            // succeeds or fails.
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * Execute a POST offline request.
     *
     * @param call OfflineCall object containing the request.
     * @throws IOException
     */
    private void sendPostHttpRequest(OfflineCall call) throws IOException
    {
        HttpURLConnection urlConnection = null;
        try
        {
            URL uri = new URL(call.getUrl());
            LogManager.d(TAG, "Try to execute offline POST request: " + uri);
            // A new random boundary is made for each request. The Content-Type header and the body
            // delimiters must use this same value.
            String boundary = Utils.getRandomString();
            urlConnection = (HttpURLConnection) uri.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setReadTimeout(READ_TIMEOUT);
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            urlConnection.setDoOutput(true);

            urlConnection.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + boundary);

            DataOutputStream request = new DataOutputStream(urlConnection.getOutputStream());
            // The body is a single form-data part named "data" that holds the stored body. With
            // boundary "abc" it reads "--abc", the disposition line, a blank line, the body, and
            // then "--abc--".
            request.writeBytes("--" + boundary + "\r\n");
            request.writeBytes("Content-Disposition: form-data; name=\"data\"\r\n\r\n");
            request.writeBytes(call.getBody() + "\r\n");
            request.writeBytes("--" + boundary + "--\r\n");
            request.flush();
            // The body is complete once the stream is closed, before getResponseCode sends the
            // request.
            request.close();

            // As with GET, any status other than 200 is logged and the call is still deleted.
            int codeReponse = urlConnection.getResponseCode();
            if (codeReponse != HttpURLConnection.HTTP_OK)
            {
                LogManager.w(TAG, "Server respond with error code " + codeReponse
                        + ", call will be removed from database");
            }
            else
            {
                LogManager.d(TAG, "Request satisfied");
            }
        }
        catch (MalformedURLException e)
        {
            LogManager.w(e, TAG, "Catch a malformed URL exception: " + e.getMessage());
        }
        catch (ConnectException e)
        {
            LogManager.w(e, TAG, "Catch a connect exception: " + e.getMessage());
            // the server can't be reached: the call stays stored and is tried again
            throw e;
        }
        catch (ProtocolException e)
        {
            LogManager.w(e, TAG, "Catch a protocol exception: " + e.getMessage());
        }
        finally
        {
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    @Override
    protected Void doInBackground(Void... unused)
    {
        LogManager.d(TAG, "Start to flush offline calls");

        // Without network the stored calls are left untouched; only the flags below are refreshed.
        if (Utils.isNetworkAvailable(mAgentContext.getContext()))
        {
            execute();
        }
        else
        {
            LogManager.d(TAG, "Network unavailable: task skipped");
        }

        // check whether there are stored calls
        FlushOfflineCallsState.getInstance().setStoredCalls(false);
        // The stored flag is set back to true only when rows remain, for example after a failed
        // send or an offline return.
        if (OfflineCallDataHelper.getCount() > 0) FlushOfflineCallsState.getInstance().setStoredCalls(true);

        LogManager.d(TAG, "Offline calls flush completed");
        // Cleared only after the stored-call flag has been refreshed.
        FlushOfflineCallsState.getInstance().mStoredFlushInProgress.set(false);
        return null;
    }
}
