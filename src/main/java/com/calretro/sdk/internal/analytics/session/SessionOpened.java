/*
 * Defines behaviour while a session is open. Every tracking, opt-out, offline, advertising and
 * beacon request is executed directly against the context. Stopping runs the stop request and then
 * switches the context back to SessionClosed. A second start is refused with
 * SessionAlreadyOpenedException. Together with SessionClosed, this forms a two-state machine held
 * in the AgentContext.
 */
package com.calretro.sdk.internal.analytics.session;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.request.Request;
import com.calretro.sdk.internal.exception.analytics.SessionAlreadyOpenedException;
import com.calretro.sdk.internal.exception.client.EndpointNotInitializedException;
import com.calretro.sdk.internal.exception.client.UnknownProtocolException;

public class SessionOpened extends SessionState {

    @Override
    public void startSession(AgentContext context, Request request)
            throws SessionAlreadyOpenedException {
        // Nothing is executed here, so a duplicate start never sends a second start request.
        throw new SessionAlreadyOpenedException();
    }

    @Override
    public void stopSession(AgentContext context, Request request)
            throws EndpointNotInitializedException, UnknownProtocolException {

        // The stop request runs before the state change. If it throws, the session stays open and
        // can be stopped again.
        request.execute(context);

        // A fresh SessionClosed is created on each stop. Neither state class has fields, so one
        // instance works the same as any other.
        context.setSessionState(new SessionClosed());
    }

    @Override
    public void sendEvent(AgentContext context, Request request)
            throws EndpointNotInitializedException, UnknownProtocolException {
        request.execute(context);
    }

    @Override
    public void sendPageView(AgentContext context, Request request)
            throws EndpointNotInitializedException, UnknownProtocolException {
        request.execute(context);
    }

    @Override
    public void setOptOut(AgentContext context, Request request) throws EndpointNotInitializedException, UnknownProtocolException {
        // Opt-out is accepted only in this state, because SessionClosed rejects it.
        request.execute(context);
    }

    @Override
    public void setOffline(AgentContext context, Request request) throws EndpointNotInitializedException, UnknownProtocolException {
        request.execute(context);
    }

    @Override
    public void sendAdvImpression(AgentContext context, Request request) throws EndpointNotInitializedException, UnknownProtocolException {
        request.execute(context);
    }

    @Override
    public void sendAdvClick(AgentContext context, Request request) throws EndpointNotInitializedException, UnknownProtocolException {
        request.execute(context);
    }

    @Override
    public boolean isOpened() {
        return true;
    }

    @Override
    public void sendBeaconRanged(AgentContext context, Request request) throws EndpointNotInitializedException, UnknownProtocolException {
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
