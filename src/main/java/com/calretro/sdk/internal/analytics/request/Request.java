/*
 * Base for the analytics requests: each subclass constructor sets mCommand to its matching
 * command, and execute hands the shared AgentContext to it.
 */
package com.calretro.sdk.internal.analytics.request;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.command.Command;
import com.calretro.sdk.internal.exception.client.EndpointNotInitializedException;
import com.calretro.sdk.internal.exception.client.UnknownProtocolException;

public abstract class Request {
    /**
     * Must be set by the subclass constructor, since execute calls it without a null check.
     */
    protected Command mCommand;

    public void execute(AgentContext context) throws EndpointNotInitializedException, UnknownProtocolException {
        mCommand.execute(context);
    }
}
