package com.calretro.sdk.internal.analytics.command;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.call.BeaconRangedCall;
import com.calretro.sdk.internal.analytics.request.BeaconRangedRequest;
import com.calretro.sdk.internal.exception.client.EndpointNotInitializedException;
import com.calretro.sdk.internal.exception.client.UnknownProtocolException;

/**
 * A command for beacon ranged region events.
 */

public class BeaconRangedCommand extends Command {

    /**
     * The request is kept as given and passed to every call built in sendCall.
     */
    private BeaconRangedRequest mRequest;

    /**
     * Creates a new command for ranged region events.
     * 
     * @param request Parameters for the request to be made
     */
    public BeaconRangedCommand(final BeaconRangedRequest request) {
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
        // Always executable; only the opt-out check in Command.execute can stop the ranged event
        // being sent.
        return true;
    }

    @Override
    public void sendCall(AgentContext ctx) throws EndpointNotInitializedException, UnknownProtocolException {
        // A new call per send; an exception propagates and skips afterSendCall.
        BeaconRangedCall call = new BeaconRangedCall(ctx, mRequest);
        call.execute();
    }
}
