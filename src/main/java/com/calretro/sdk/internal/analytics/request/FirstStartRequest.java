/*
 * Carries no data; it only attaches a FirstStartCommand for execute to run.
 */
package com.calretro.sdk.internal.analytics.request;

import com.calretro.sdk.internal.analytics.command.FirstStartCommand;

public class FirstStartRequest extends Request {

    public FirstStartRequest() {
        mCommand = new FirstStartCommand(this);
    }
}
