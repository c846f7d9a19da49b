/*
 * Defines the operations the analytics agent routes through its current session state, each taking
 * the AgentContext and a prepared Request. Each implementation decides, per state, whether to
 * execute the request, reject it with a session exception, or change the context's state. The
 * throws clauses list which rejections each operation allows.
 */
package com.calretro.sdk.internal.analytics.session;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.request.Request;
import com.calretro.sdk.internal.exception.analytics.SessionAlreadyClosedException;
import com.calretro.sdk.internal.exception.analytics.SessionAlreadyOpenedException;
import com.calretro.sdk.internal.exception.analytics.SessionClosedException;
import com.calretro.sdk.internal.exception.client.EndpointNotInitializedException;
import com.calretro.sdk.internal.exception.client.UnknownProtocolException;

public abstract class SessionState {

    /**
     * Start may fail with SessionAlreadyOpenedException and stop with
     * SessionAlreadyClosedException. Both implementations switch the context's state only after
     * the request succeeds.
     */
    public abstract void startSession(AgentContext context, Request request)
            throws SessionAlreadyOpenedException, EndpointNotInitializedException, UnknownProtocolException;
    public abstract void stopSession(AgentContext context, Request request)
            throws SessionAlreadyClosedException, EndpointNotInitializedException, UnknownProtocolException;

    /**
     * Event, page view, opt-out and advertising calls may throw SessionClosedException, which
     * SessionClosed uses to refuse them.
     */
    public abstract void sendEvent(AgentContext context, Request request)
            throws SessionClosedException, EndpointNotInitializedException, UnknownProtocolException;
    public abstract void sendPageView(AgentContext context, Request request)
            throws SessionClosedException, EndpointNotInitializedException, UnknownProtocolException;

    public abstract void setOptOut(AgentContext context, Request request)
            throws SessionClosedException, EndpointNotInitializedException, UnknownProtocolException;
    /**
     * Offline and the three beacon operations declare no session exception, so no state can refuse
     * them; both implementations execute them directly.
     */
    public abstract void setOffline(AgentContext context, Request request)
            throws EndpointNotInitializedException, UnknownProtocolException;

    public abstract void sendAdvImpression(AgentContext context, Request request)
            throws SessionClosedException, EndpointNotInitializedException, UnknownProtocolException;
    public abstract void sendAdvClick(AgentContext context, Request request)
            throws SessionClosedException, EndpointNotInitializedException, UnknownProtocolException;

    /**
     * SessionClosed returns false here and SessionOpened returns true.
     */
    public abstract boolean isOpened();

    public abstract void sendBeaconRanged(AgentContext context, Request request)
            throws EndpointNotInitializedException, UnknownProtocolException;
    public abstract void enterBeaconRegion(AgentContext context, Request request)
            throws EndpointNotInitializedException, UnknownProtocolException;
    public abstract void exitBeaconRegion(AgentContext context, Request request)
            throws EndpointNotInitializedException, UnknownProtocolException;
}
