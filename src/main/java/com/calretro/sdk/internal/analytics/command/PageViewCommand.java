package com.calretro.sdk.internal.analytics.command;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.call.PageViewCall;
import com.calretro.sdk.internal.analytics.request.PageViewRequest;
import com.calretro.sdk.internal.exception.client.EndpointNotInitializedException;
import com.calretro.sdk.internal.exception.client.UnknownProtocolException;
import com.calretro.sdk.internal.utils.Utils;

/**
 * Collects a {@link PageViewRequest} and executes it. After the call the last
 * {@link PageViewRequest} will be replaced with the request of this instance.
 * 
 */
public class PageViewCommand extends Command {

    private PageViewRequest mRequest;

    /**
     * Creates a new command for page view calls.
     * 
     * @param request Parameters for the request to be made
     */
    public PageViewCommand(final PageViewRequest request) {
        mRequest = request;
    }

    @Override
    protected void afterSendCall(AgentContext ctx) {
        // Runs even when opted out, since execute skips only sendCall; not reached if sendCall
        // throws.
        ctx.setLastPageView(mRequest);
        // The timestamp is taken after the call, not when the request was created.
        ctx.setLastPageViewTimestamp(Utils.getTimestamp());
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
        PageViewCall call = new PageViewCall(ctx, mRequest);
        call.execute();
    }
}
