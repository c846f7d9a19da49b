package com.calretro.sdk.internal.analytics.command;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.call.AdvImpressionCall;
import com.calretro.sdk.internal.analytics.request.AdvImpressionRequest;
import com.calretro.sdk.internal.exception.client.EndpointNotInitializedException;
import com.calretro.sdk.internal.exception.client.UnknownProtocolException;

/**
 * A command for new ad impressions within mobile apps on mobile devices.
 */

public class AdvImpressionCommand extends Command {

    /**
     * The request is kept as given and reused for each call built in sendCall.
     */
    private AdvImpressionRequest mRequest;

    /**
     * Creates a new command for ad impression calls.
     * 
     * @param request Parameters for the request to be made
     */
    public AdvImpressionCommand(final AdvImpressionRequest request) {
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
        // Always executable; whether the impression is sent depends only on the opt-out check in
        // Command.execute.
        return true;
    }

    @Override
    public void sendCall(AgentContext ctx)
            throws EndpointNotInitializedException, UnknownProtocolException {
        // A new call is built on each send; an exception here skips afterSendCall.
        AdvImpressionCall call = new AdvImpressionCall(ctx, mRequest);
        call.execute();
    }
}
