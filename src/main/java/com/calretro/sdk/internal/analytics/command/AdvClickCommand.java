package com.calretro.sdk.internal.analytics.command;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.call.AdvClickCall;
import com.calretro.sdk.internal.analytics.request.AdvClickRequest;
import com.calretro.sdk.internal.exception.client.EndpointNotInitializedException;
import com.calretro.sdk.internal.exception.client.UnknownProtocolException;

/**
 * A command for new ad clicks within mobile apps on mobile devices.
 */

public class AdvClickCommand extends Command {

    /**
     * The request is kept as given and handed to every call built in sendCall.
     */
    private AdvClickRequest mRequest;

    /**
     * Creates a new command for ad click calls.
     * 
     * @param request Parameters for the request to be made
     */
    public AdvClickCommand(final AdvClickRequest request) {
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
        // Always executable, so only the opt-out check in Command.execute decides whether the
        // click is sent.
        return true;
    }

    @Override
    protected void sendCall(AgentContext ctx)
            throws EndpointNotInitializedException, UnknownProtocolException {
        // A new call is built per send; its exceptions leave execute before afterSendCall runs.
        AdvClickCall call = new AdvClickCall(ctx, mRequest);
        call.execute();
    }
}
