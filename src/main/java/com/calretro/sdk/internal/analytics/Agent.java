/*
 * Collects analytics requests from callers and runs each one in the background against the current
 * session state held in a shared AgentContext. Each public method wraps its request in an
 * Operation that calls the matching method on mAgentContext.getSessionState(), passing the
 * context, and hands it to execute. execute runs it as an AsyncTask on a single-thread executor.
 * The constructor must finish first: it builds the context, the HTTP client, the analytics and
 * beacon endpoints from the ParameterBag, and reads the stored GUID and opt-out flag. Beacon calls
 * are dropped with a warning while the context reports a first start, and every failure is logged
 * rather than thrown to the caller.
 */
package com.calretro.sdk.internal.analytics;

import android.content.Context;
import android.database.SQLException;
import android.os.AsyncTask;

import com.calretro.sdk.internal.analytics.request.AdvClickRequest;
import com.calretro.sdk.internal.analytics.request.AdvImpressionRequest;
import com.calretro.sdk.internal.analytics.request.BeaconEnterRegionRequest;
import com.calretro.sdk.internal.analytics.request.BeaconExitRegionRequest;
import com.calretro.sdk.internal.analytics.request.BeaconRangedRequest;
import com.calretro.sdk.internal.analytics.request.EventRequest;
import com.calretro.sdk.internal.analytics.request.PageViewRequest;
import com.calretro.sdk.internal.analytics.request.Request;
import com.calretro.sdk.internal.analytics.request.SetOfflineRequest;
import com.calretro.sdk.internal.analytics.request.SetOptOutRequest;
import com.calretro.sdk.internal.analytics.request.StartSessionRequest;
import com.calretro.sdk.internal.analytics.request.StopSessionRequest;
import com.calretro.sdk.internal.analytics.session.SessionClosed;
import com.calretro.sdk.internal.client.Endpoint;
import com.calretro.sdk.internal.client.EndpointBag;
import com.calretro.sdk.internal.client.HttpClient;
import com.calretro.sdk.internal.exception.ShinyException;
import com.calretro.sdk.internal.exception.analytics.AnalyticsException;
import com.calretro.sdk.internal.exception.analytics.SessionAlreadyClosedException;
import com.calretro.sdk.internal.exception.analytics.SessionAlreadyOpenedException;
import com.calretro.sdk.internal.exception.analytics.SessionClosedException;
import com.calretro.sdk.internal.exception.client.ClientException;
import com.calretro.sdk.internal.exception.client.EndpointNotInitializedException;
import com.calretro.sdk.internal.exception.client.UnknownProtocolException;
import com.calretro.sdk.internal.logging.LogManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Agent {

    private static final String TAG = Agent.class.getSimpleName();

    private AgentContext mAgentContext;

    private ExecutorService mExecutor;

    /**
     * @param parameterBag parameters used to configure the agent and its endpoints
     */
    public Agent(Context context, ParameterBag parameterBag) {
        // A single worker thread runs queued operations one after another in submission order, so
        // a startSession submitted before a sendPageView is handled before it.
        mExecutor = Executors.newSingleThreadExecutor();

        // The agent begins with a closed session state; later state changes are made by the state
        // objects, which receive the context on every call.
        mAgentContext = new AgentContext(context, parameterBag, new SessionClosed());
        mAgentContext.setSessionState(new SessionClosed());
        mAgentContext.setClient(HttpClient.getInstance(context));

        EndpointBag endpointBag = new EndpointBag();

        // Both endpoints use the protocol from the bag; with the explicit-parameter ParameterBag
        // constructor the beacon server and script are null, so the beacon endpoint is built from
        // nulls.
        endpointBag.setAnalyticsEndpoint(new Endpoint(parameterBag.getProtocol(),
                parameterBag.getAnalyticsServer(), parameterBag.getAnalyticsScript()));
        endpointBag.setBeaconEndpoint(new Endpoint(parameterBag.getProtocol(),
                parameterBag.getBeaconServer(), parameterBag.getBeaconScript()));

        mAgentContext.setEndpointBag(endpointBag);

        /*
         * Check if this is the first start or not by looking up the GUID field of the
         * system registry. If a guid is stored, set it as guid in the context
         */
        String guid = mAgentContext.getSystemRegistry().get(SystemRegistry.GUID);
        // A stored GUID clears the first-start flag; otherwise the flag stays true and the beacon
        // methods below refuse to queue anything.
        if (guid != null) {
            LogManager.i(TAG, "This is not the first start");
            mAgentContext.setFirstStart(false);
            mAgentContext.setGuid(guid);
        } else {
            LogManager.i(TAG, "This is the first start");
            mAgentContext.setFirstStart(true);
        }

        // Opt-out defaults to false, and only a stored value of exactly "1" turns it on; a missing
        // key or any other value such as "true" leaves it false.
        mAgentContext.setOptOut(false);
        String optOut = mAgentContext.getSystemRegistry().get(SystemRegistry.OPT_OUT);
        if (optOut != null && optOut.equals("1")) {
            mAgentContext.setOptOut(true);
        }
    }

    /**
     * Returns at once on the caller thread. The operation runs later on mExecutor, and catches go
     * from the most specific type to Exception, so every failure is logged and none reaches the
     * caller or stops the worker thread. Analytics errors are logged without the exception object.
     */
    private void execute(final Request entity, final Operation operation) {
        new AsyncTask<Object, Void, Void>() {

            @Override
            protected Void doInBackground(Object... params) {
                try {
                    operation.execute(entity);
                } catch (AnalyticsException e) {
                    LogManager.e(TAG, "Analytics error: " + e.getMessage());
                } catch (ClientException e) {
                    LogManager.e(e, TAG, "Client error: " + e.getMessage());
                } catch (ShinyException e) {
                    LogManager.e(e, TAG, "Generic error: " + e.getMessage());
                } catch (SQLException e) {
                    LogManager.e(e, TAG, "Database error: " + e.getMessage());
                } catch (Exception e) {
                    LogManager.e(e, TAG, "Unknown error: " + e.getMessage());
                }

                return null;
            }

        }.executeOnExecutor(mExecutor);
    }

    /**
     * The synchronized lock covers only the first-start check and the queuing. The operation looks
     * up the session state when it runs, not when it is submitted, so it sees any state change
     * made by operations queued before it.
     */
    public synchronized void enterBeaconRegion(final BeaconEnterRegionRequest request) {
        if (!mAgentContext.isFirstStart()) {
            execute(request, new Operation() {
                @Override
                public void execute(Request request) throws EndpointNotInitializedException, UnknownProtocolException {
                    mAgentContext.getSessionState().enterBeaconRegion(mAgentContext, request);
                }
            });
        } else {
            LogManager.w(TAG, "ShinySDK analytics never started, cannot send enterBeaconRegion event");
        }
    }

    public synchronized void exitBeaconRegion(final BeaconExitRegionRequest request) {
        if (!mAgentContext.isFirstStart()) {
            execute(request, new Operation() {
                @Override
                public void execute(Request request) throws EndpointNotInitializedException, UnknownProtocolException {
                    mAgentContext.getSessionState().exitBeaconRegion(mAgentContext, request);
                }
            });
        } else {
            LogManager.w(TAG, "ShinySDK analytics never started, cannot send exitBeaconRegion event");
        }
    }

    /**
     * These getters read the context directly on the caller thread, so they reflect only
     * operations that have already run, not ones still waiting in the queue.
     */
    public synchronized boolean isOffline() {
        return mAgentContext.isOffline();
    }

    public synchronized boolean isOptOut() {
        return mAgentContext.isOptOut();
    }

    public synchronized boolean isSessionOpened() {
        return mAgentContext.getSessionState().isOpened();
    }

    /**
     * Unlike the beacon methods there is no first-start check here; the current session state
     * receives every such request and decides how to handle it.
     */
    public synchronized void sendAdvClick(final AdvClickRequest request) {
        execute(request, new Operation() {
            @Override
            public void execute(Request request) throws SessionClosedException, EndpointNotInitializedException,UnknownProtocolException {
                mAgentContext.getSessionState().sendAdvClick(mAgentContext, request);
            }
        });
    }

    public synchronized void sendAdvImpression(final AdvImpressionRequest request) {
        execute(request, new Operation() {
            @Override
            public void execute(Request request) throws SessionClosedException, EndpointNotInitializedException, UnknownProtocolException {
                mAgentContext.getSessionState().sendAdvImpression(mAgentContext, request);
            }
        });
    }

    public synchronized void sendBeaconRanged(final BeaconRangedRequest request) {
        if (!mAgentContext.isFirstStart()) {
            execute(request, new Operation() {
                @Override
                public void execute(Request request) throws EndpointNotInitializedException, UnknownProtocolException {
                    mAgentContext.getSessionState().sendBeaconRanged(mAgentContext, request);
                }
            });
        } else {
            LogManager.w(TAG, "ShinySDK analytics never started, cannot send sendBeaconRanged event");
        }
    }

    public synchronized void sendEvent(final EventRequest request) {
        execute(request, new Operation() {
            @Override
            public void execute(Request request) throws SessionClosedException, EndpointNotInitializedException, UnknownProtocolException {
                mAgentContext.getSessionState().sendEvent(mAgentContext, request);
            }
        });
    }

    public synchronized void sendPageView(final PageViewRequest request) {
        execute(request, new Operation() {
            @Override
            public void execute(Request request) throws SessionClosedException, EndpointNotInitializedException, UnknownProtocolException {
                mAgentContext.getSessionState().sendPageView(mAgentContext, request);
            }
        });
    }

    /**
     * Queued like every other call, so the offline flag changes only when this operation runs,
     * after everything submitted before it.
     */
    public synchronized void setOffline(final SetOfflineRequest request) {
        execute(request, new Operation() {
            @Override
            public void execute(Request request) throws EndpointNotInitializedException, UnknownProtocolException {
                mAgentContext.getSessionState().setOffline(mAgentContext, request);
            }
        });
    }

    public synchronized void setOptOut(final SetOptOutRequest request) {
        execute(request, new Operation() {
            @Override
            public void execute(Request request) throws SessionClosedException, EndpointNotInitializedException, UnknownProtocolException {
                mAgentContext.getSessionState().setOptOut(mAgentContext, request);
            }
        });
    }

    /**
     * Starting and stopping go through the same queue, so a stopSession submitted right after
     * startSession is handled against the state that startSession left.
     */
    public synchronized void startSession(final StartSessionRequest request) {
        execute(request, new Operation() {
            @Override
            public void execute(Request request) throws SessionAlreadyOpenedException, EndpointNotInitializedException, UnknownProtocolException {
                mAgentContext.getSessionState().startSession(mAgentContext, request);
            }
        });
    }

    public synchronized void stopSession(final StopSessionRequest request) {
        execute(request, new Operation() {
            @Override
            public void execute(Request request) throws SessionAlreadyClosedException, EndpointNotInitializedException, UnknownProtocolException {
                mAgentContext.getSessionState().stopSession(mAgentContext, request);
            }
        });
    }

    /**
     * The throws clause lists every checked exception an implementation may raise, so each
     * anonymous Operation can declare its own subset and execute can handle them in one place.
     */
    private interface Operation {
        public void execute(Request entity) throws SessionAlreadyClosedException, SessionAlreadyOpenedException, SessionClosedException, EndpointNotInitializedException, UnknownProtocolException;
    }

}
