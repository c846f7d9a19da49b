package com.calretro.sdk.internal.analytics.command;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.call.BeaconExitRegionCall;
import com.calretro.sdk.internal.analytics.request.BeaconExitRegionRequest;
import com.calretro.sdk.internal.exception.client.EndpointNotInitializedException;
import com.calretro.sdk.internal.exception.client.UnknownProtocolException;

/**
 * A command for beacon exit region events.
 */

public class BeaconExitRegionCommand extends Command {

    /**
     * The request is kept as given and passed to every call built in sendCall.
     */
    private BeaconExitRegionRequest mRequest;

    /**
     * Creates a new command for exit region events.
     * 
     * @param request Parameters for the request to be made
     */
    public BeaconExitRegionCommand(final BeaconExitRegionRequest request) {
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
        // Always executable; only the opt-out check in Command.execute can stop the exit event
        // from being sent.
        return true;
    }

    @Override
    public void sendCall(AgentContext ctx)
            throws EndpointNotInitializedException, UnknownProtocolException {
        // A new call per send; an exception propagates out of execute and skips afterSendCall.
        BeaconExitRegionCall call = new BeaconExitRegionCall(ctx, mRequest);
        call.execute();
    }
}
