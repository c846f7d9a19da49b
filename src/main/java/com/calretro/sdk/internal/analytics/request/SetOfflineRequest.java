/*
 * Holds the requested offline flag and attaches a SetOfflineCommand that reads it through getValue
 * when executed.
 */
package com.calretro.sdk.internal.analytics.request;

import com.calretro.sdk.internal.analytics.command.SetOfflineCommand;

public class SetOfflineRequest extends Request {
    private boolean mValue;

    public SetOfflineRequest(boolean value) {
        this.mValue = value;
        mCommand = new SetOfflineCommand(this);
    }

    public boolean getValue() {
        return mValue;
    }
}
