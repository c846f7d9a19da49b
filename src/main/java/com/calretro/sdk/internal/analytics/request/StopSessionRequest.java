/*
 * Carries no data; constructing it attaches a StopSessionCommand for execute to run.
 */
package com.calretro.sdk.internal.analytics.request;

import com.calretro.sdk.internal.analytics.command.StopSessionCommand;

public class StopSessionRequest extends Request {

    public StopSessionRequest() {
        mCommand = new StopSessionCommand(this);
    }
}
