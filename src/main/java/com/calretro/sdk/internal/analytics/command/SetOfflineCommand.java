package com.calretro.sdk.internal.analytics.command;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.request.SetOfflineRequest;

/**
 * Collects an {@link SetOfflineRequest} and executes it. This command only updates the
 * 'offline mode' of the library and sends no call.
 */
public class SetOfflineCommand extends Command {

    private SetOfflineRequest mRequest;

    /**
     * Creates a new command for offline mode calls.
     * 
     * @param request Parameters for the request to be made
     */
    public SetOfflineCommand(final SetOfflineRequest request) {
        mRequest = request;
    }

    @Override
    protected void afterSendCall(AgentContext ctx) {
    }

    /**
     * The offline state changes only after Command.execute has checked it for flushing. Going back
     * online therefore flushes stored calls on the next command, not this one.
     */
    @Override
    protected void beforeSendCall(AgentContext ctx) {
        // set offline
        ctx.setOffline(mRequest.getValue());
    }

    @Override
    protected boolean isExecutable(AgentContext ctx) {
        return true;
    }

    @Override
    public void sendCall(AgentContext ctx) {
        // nothing to send
    }
}
