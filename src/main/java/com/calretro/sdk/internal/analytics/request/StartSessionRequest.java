/*
 * Carries no data; constructing it attaches a StartSessionCommand for execute to run.
 */
package com.calretro.sdk.internal.analytics.request;

import com.calretro.sdk.internal.analytics.command.StartSessionCommand;

public class StartSessionRequest extends Request {

    public StartSessionRequest() {
        mCommand = new StartSessionCommand(this);
    }
}
