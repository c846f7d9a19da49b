package com.calretro.sdk.internal.analytics.command;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.task.FlushOfflineCallsState;
import com.calretro.sdk.internal.analytics.task.FlushOfflineCallsTask;
import com.calretro.sdk.internal.exception.client.EndpointNotInitializedException;
import com.calretro.sdk.internal.exception.client.UnknownProtocolException;

/**
 * A command collects a call. This is especially useful for offline usage of the library.
 */
public abstract class Command {

    /**
     * Fires executable actions after {@link #sendCall(AgentContext)}. Sub classes have to
     * re-implement this method to extend or replace the default behavior.
     * 
     * @param ctx The agent context holding all information and parameter of this library
     *            environment/configuration
     */
    protected abstract void afterSendCall(AgentContext ctx);

    /**
     * Fires executable actions before {@link #sendCall(AgentContext)}. Sub classes have to
     * re-implement this method to extend or replace the default behavior.
     * 
     * @param ctx The agent context holding all information and parameter of this library
     *            environment/configuration
     * @throws EndpointNotInitializedException Thrown if the endpoint interface not exists
     * @throws UnknownProtocolException Thrown if the protocol not exists
     */
    protected abstract void beforeSendCall(final AgentContext ctx)
            throws EndpointNotInitializedException, UnknownProtocolException;

    /**
     * Fires this command if all conditions to fire a call are given and executes it. By default all
     * stored offline calls will be fired through {@link FlushOfflineCallsTask} if this library is
     * not in 'offline mode' and no {@link FlushOfflineCallsTask} is already in progress.
     * 
     * @throws EndpointNotInitializedException Thrown if the endpoint interface not exists
     * @throws UnknownProtocolException Thrown if the protocol not exists
     */
    public void execute(final AgentContext ctx)
            throws EndpointNotInitializedException, UnknownProtocolException {
        // get state of flush of stored calls
        final FlushOfflineCallsState flushOfflineCallsState = FlushOfflineCallsState.getInstance();

        // check if there are stored calls and the library is online
        if (flushOfflineCallsState.hasStoredCalls() && !ctx.isOffline()) {
            // start the flush task only if no flush is already in progress
            if (flushOfflineCallsState.mStoredFlushInProgress.compareAndSet(false, true)) {
                // The compareAndSet above lets only one caller start a flush at a time. Offline
                // state is read before beforeSendCall, so a command that changes it affects
                // flushing only from the next command on.
                new FlushOfflineCallsTask(ctx).execute();
            }
        }

        // check if the current call is executable
        if (isExecutable(ctx)) {
            // call pre fire actions
            beforeSendCall(ctx);

            // fire the current call unless the user opted out
            if (!ctx.isOptOut()) {
                // Opt-out is read after beforeSendCall, so a command that changes opt-out there
                // decides its own send. Before and after actions still run when opted out. If
                // sendCall throws, afterSendCall is skipped.
                sendCall(ctx);
            }

            // call post fire actions
            afterSendCall(ctx);
        }
    }

    /**
     * Checks if the parameters in the AgentContext and some parameters of the inheriting command
     * classes are sufficient to fire this call.
     * 
     * @param ctx The agent context instance holding all information and parameter of this library
     *            environment/configuration
     * @return true if the call is executable
     */
    protected abstract boolean isExecutable(final AgentContext ctx);

    /**
     * Fires the executable call.
     * 
     * @param ctx The agent context holding all information and parameter of this library
     *            environment/configuration
     * @throws EndpointNotInitializedException Thrown if the endpoint interface not exists
     * @throws UnknownProtocolException Thrown if the protocol not exists
     */
    protected abstract void sendCall(final AgentContext ctx)
            throws EndpointNotInitializedException, UnknownProtocolException;
}
