/*
 * Ends a session by sending a stop-session call and then clearing the CRASH and CRASHTS registry
 * keys that StartSessionCommand wrote, so the next session start finds no crash marker.
 */
package com.calretro.sdk.internal.analytics.command;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.call.StopSessionCall;
import com.calretro.sdk.internal.analytics.request.StopSessionRequest;
import com.calretro.sdk.internal.exception.client.EndpointNotInitializedException;
import com.calretro.sdk.internal.exception.client.UnknownProtocolException;

/**
 * Collects an {@link StopSessionRequest} and executes it.
 */
public class StopSessionCommand extends Command {

    private StopSessionRequest mRequest;

    /**
     * Creates a new command for stop session calls.
     * 
     * @param request Parameters for the request to be made
     */
    public StopSessionCommand(final StopSessionRequest request) {
        mRequest = request;
    }

    @Override
    protected void afterSendCall(AgentContext ctx) {
        // This runs even under opt-out, where sendCall is skipped. If sendCall throws, execute
        // never reaches this step, and the marker stays for the next start to read as a crash.
        ctx.getSystemRegistry().set("CRASH", null);
        ctx.getSystemRegistry().set("CRASHTS", null);
    }

    @Override
    protected void beforeSendCall(AgentContext ctx) {
    }

    @Override
    protected boolean isExecutable(AgentContext ctx) {
        return true;
    }

    @Override
    public void sendCall(AgentContext ctx)
            throws EndpointNotInitializedException, UnknownProtocolException {
        StopSessionCall call = new StopSessionCall(ctx, mRequest);
        call.execute();
    }
}
