/*
 * Pairs an event name with a value and attaches an EventCommand built from this request. The
 * constructor takes the name first, then the value.
 */
package com.calretro.sdk.internal.analytics.request;

import com.calretro.sdk.internal.analytics.command.EventCommand;

public class EventRequest extends Request {
    private String mName;
    private String mValue;

    public EventRequest(String eventName, String eventValue) {
        mName = eventName;
        mValue = eventValue;
        mCommand = new EventCommand(this);
    }

    public String getName() {
        return mName;
    }
    public String getValue() {
        return mValue;
    }
}
