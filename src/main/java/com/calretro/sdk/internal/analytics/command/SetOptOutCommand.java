package com.calretro.sdk.internal.analytics.command;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.call.SetOptOutCall;
import com.calretro.sdk.internal.analytics.request.SetOptOutRequest;
import com.calretro.sdk.internal.exception.client.EndpointNotInitializedException;
import com.calretro.sdk.internal.exception.client.UnknownProtocolException;
import com.calretro.sdk.internal.logging.LogManager;

/**
 * Collects an {@link SetOptOutRequest} and executes it.
 */
public class SetOptOutCommand extends Command {
    private static final String TAG = SetOptOutCommand.class.getSimpleName();

    private SetOptOutRequest mRequest;

    /**
     * Creates a new command for opt out mode calls.
     * 
     * @param request Parameters for the request to be made
     */
    public SetOptOutCommand(final SetOptOutRequest request) {
        mRequest = request;
    }

    @Override
    protected void afterSendCall(AgentContext ctx) {
    }

    @Override
    protected void beforeSendCall(AgentContext ctx)
            throws EndpointNotInitializedException, UnknownProtocolException {
        // The call is sent here rather than in sendCall. Once opt-out is true, Command.execute
        // skips sendCall, so the opt-out call could never go out.
        ctx.setOptOut(mRequest.getValue());

        // Stored in the registry as "1" for opted out and "0" otherwise.
        String optOutValue = mRequest.getValue() ? "1" : "0";
        ctx.getSystemRegistry().set("OPT-OUT", optOutValue);

        SetOptOutCall call = new SetOptOutCall(ctx, mRequest);
        call.execute();
    }

    @Override
    protected boolean isExecutable(AgentContext ctx) {
        // Executable only when the requested value differs from the current state. Repeating the
        // same value only logs, and neither the registry nor the server is touched.
        boolean result = false;

        // check if the library is already in opt out mode
        if (ctx.isOptOut() && mRequest.getValue()) {
            LogManager.d(TAG, "Library is already in OPT-OUT mode");
        }
        // check if the library is not already in opt out mode
        else if (!ctx.isOptOut() && !mRequest.getValue()) {
            LogManager.d(TAG, "Library is not already in OPT-OUT mode");
        }
        // "opt out" can be changed - it is executable
        else {
            result = true;
        }

        return result;
    }

    @Override
    public void sendCall(AgentContext ctx) {
        // nothing to send, the opt-out call is sent in beforeSendCall
    }
}
