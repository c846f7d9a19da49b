package com.calretro.sdk.internal.analytics.command;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.call.BeaconEnterRegionCall;
import com.calretro.sdk.internal.analytics.request.BeaconEnterRegionRequest;
import com.calretro.sdk.internal.exception.client.EndpointNotInitializedException;
import com.calretro.sdk.internal.exception.client.UnknownProtocolException;

/**
 * A command for beacon enter region events.
 */

public class BeaconEnterRegionCommand extends Command {

    /**
     * The request is kept as given and passed to every call built in sendCall.
     */
    private BeaconEnterRegionRequest mRequest;

    /**
     * Creates a new command for enter region events.
     * 
     * @param request Parameters for the request to be made
     */
    public BeaconEnterRegionCommand(final BeaconEnterRegionRequest request) {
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
        // Always executable; only the opt-out check in Command.execute can stop the enter event
        // from being sent.
        return true;
    }

    @Override
    public void sendCall(AgentContext ctx) throws EndpointNotInitializedException, UnknownProtocolException {
        // A new call per send; an exception propagates out of execute and skips afterSendCall.
        BeaconEnterRegionCall call = new BeaconEnterRegionCall(ctx, mRequest);
        call.execute();
    }
}
