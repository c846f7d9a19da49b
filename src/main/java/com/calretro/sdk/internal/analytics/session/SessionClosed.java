/*
 * Defines behaviour while no session is open. Starting a session runs the request and switches the
 * context to SessionOpened. Event, page view, opt-out and advertising calls are refused with
 * SessionClosedException, and stopping is refused with SessionAlreadyClosedException. Offline and
 * beacon requests run straight through, so they work with or without a session.
 */
package com.calretro.sdk.internal.analytics.session;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.request.FirstStartRequest;
import com.calretro.sdk.internal.analytics.request.Request;
import com.calretro.sdk.internal.exception.analytics.SessionAlreadyClosedException;
import com.calretro.sdk.internal.exception.analytics.SessionClosedException;
import com.calretro.sdk.internal.exception.client.EndpointNotInitializedException;
import com.calretro.sdk.internal.exception.client.UnknownProtocolException;

public class SessionClosed extends SessionState {

    @Override
    public void startSession(AgentContext context, Request request)
            throws EndpointNotInitializedException, UnknownProtocolException {

        // On a first start, a FirstStartRequest is executed before the caller's start request, so
        // its command runs first.
        if (context.isFirstStart()) {
            new FirstStartRequest().execute(context);
        }

        request.execute(context);

        // The state switches only after both requests succeed. If either execute throws, the
        // context stays in this closed state, and a later start takes this path again.
        context.setSessionState(new SessionOpened());
    }

    @Override
    public void stopSession(AgentContext context, Request request)
            throws SessionAlreadyClosedException {
        throw new SessionAlreadyClosedException();
    }

    @Override
    public void sendEvent(AgentContext context, Request request) throws SessionClosedException {
        throw new SessionClosedException();
    }

    @Override
    public void sendPageView(AgentContext context, Request request) throws SessionClosedException {
        throw new SessionClosedException();
    }

    @Override
    public void setOptOut(AgentContext context, Request request) throws SessionClosedException {
        throw new SessionClosedException();
    }

    @Override
    public void setOffline(AgentContext context, Request request) throws EndpointNotInitializedException, UnknownProtocolException {
        // Offline mode can be changed without a session, unlike opt-out, which this state refuses.
        request.execute(context);
    }

    @Override
    public void sendAdvImpression(AgentContext context, Request request) throws SessionClosedException {
        throw new SessionClosedException();
    }

    @Override
    public void sendAdvClick(AgentContext context, Request request) throws SessionClosedException {
        throw new SessionClosedException();
    }

    @Override
    public boolean isOpened() {
        return false;
    }

    @Override
    public void sendBeaconRanged(AgentContext context, Request request) throws EndpointNotInitializedException, UnknownProtocolException {
        // Beacon requests execute here just as they do in SessionOpened, so session state never
        // blocks them.
        request.execute(context);
    }

    @Override
    public void enterBeaconRegion(AgentContext context, Request request) throws EndpointNotInitializedException, UnknownProtocolException {
        request.execute(context);
    }

    @Override
    public void exitBeaconRegion(AgentContext context, Request request) throws EndpointNotInitializedException, UnknownProtocolException {
        request.execute(context);
    }
}
