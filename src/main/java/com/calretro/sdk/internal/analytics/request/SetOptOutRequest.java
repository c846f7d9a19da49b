/*
 * Holds the requested opt-out flag and attaches a SetOptOutCommand that reads it through getValue
 * when executed.
 */
package com.calretro.sdk.internal.analytics.request;

import com.calretro.sdk.internal.analytics.command.SetOptOutCommand;

public class SetOptOutRequest extends Request {

    private boolean mValue;

    public SetOptOutRequest(boolean value) {
        this.mValue = value;
        mCommand = new SetOptOutCommand(this);
    }

    public boolean getValue() {
        return mValue;
    }
}
