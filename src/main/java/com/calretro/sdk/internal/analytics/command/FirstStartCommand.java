package com.calretro.sdk.internal.analytics.command;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.call.FirstStartCall;
import com.calretro.sdk.internal.analytics.request.FirstStartRequest;
import com.calretro.sdk.internal.exception.client.EndpointNotInitializedException;
import com.calretro.sdk.internal.exception.client.UnknownProtocolException;
import com.calretro.sdk.internal.utils.Utils;

/**
 * Collects an {@link FirstStartRequest} and executes it. Before the call a new GUID is generated
 * and the opt-out information is reset.
 */
public class FirstStartCommand extends Command {

    private FirstStartRequest mRequest;

    /**
     * Creates a new command for first start calls.
     * 
     * @param request Parameters for the request to be made
     */
    public FirstStartCommand(final FirstStartRequest request) {
        mRequest = request;
    }

    @Override
    protected void afterSendCall(AgentContext ctx) {
        // Reached only if sendCall did not throw; otherwise the first-start flag stays set.
        ctx.setFirstStart(false);
    }

    @Override
    protected void beforeSendCall(AgentContext ctx) {
        // A fresh GUID on every first start, kept both in the context and under "GUID" in the
        // registry.
        String guid = Utils.getRandomGuid();

        ctx.setGuid(guid);
        ctx.getSystemRegistry().set("GUID", guid);

        // Opt-out is cleared before execute checks it, so the first start call is sent even after
        // an earlier opt-out.
        ctx.setOptOut(false);
        ctx.getSystemRegistry().set("OPT-OUT", "0");
    }

    @Override
    protected boolean isExecutable(AgentContext ctx) {
        return true;
    }

    @Override
    public void sendCall(AgentContext ctx)
            throws EndpointNotInitializedException, UnknownProtocolException {
        FirstStartCall call = new FirstStartCall(ctx, mRequest);
        call.execute();
    }
}
