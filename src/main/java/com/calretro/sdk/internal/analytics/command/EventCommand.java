package com.calretro.sdk.internal.analytics.command;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.call.EventCall;
import com.calretro.sdk.internal.analytics.request.EventRequest;
import com.calretro.sdk.internal.exception.client.EndpointNotInitializedException;
import com.calretro.sdk.internal.exception.client.UnknownProtocolException;

/**
 * Collects an {@link EventRequest} and executes it.
 */
public class EventCommand extends Command {

    /**
     * The request is kept as given and reused for each call built in sendCall.
     */
    private EventRequest mRequest;

    /**
     * Creates a new command for event calls.
     * 
     * @param request Parameters for the request to be made
     */
    public EventCommand(final EventRequest request) {
        mRequest = request;
    }

    @Override
    protected void afterSendCall(AgentContext ctx) {
    }

    @Override
    protected void beforeSendCall(AgentContext ctx) {
    }

    @Override
    protected boolean isExecutable(AgentContext ctx) {
        // Always executable; only the opt-out check in Command.execute can stop the event from
        // being sent.
        return true;
    }

    @Override
    public void sendCall(AgentContext ctx)
            throws EndpointNotInitializedException, UnknownProtocolException {
        // A new call per send; an exception here skips afterSendCall.
        EventCall call = new EventCall(ctx, mRequest);
        call.execute();
    }
}
