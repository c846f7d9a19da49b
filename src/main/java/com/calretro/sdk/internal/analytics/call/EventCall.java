/*
 * Reports a named event with its value as a GET to the analytics endpoint under command code 04,
 * tagged with the current session id.
 */
package com.calretro.sdk.internal.analytics.call;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.request.EventRequest;

public class EventCall extends GetCall {

    private static final String COMMAND_CODE = "04";

    private EventRequest mRequest;

    public EventCall(AgentContext agentContext, EventRequest request) {
        super(agentContext, COMMAND_CODE,
                agentContext.getEndpointBag().getAnalyticsEndpoint());
        this.mRequest = request;
    }

    @Override
    protected void addParams() {
        mParams.put(Keys.SESSION, mAgentContext.getSessionId());
        mParams.put(Keys.EVENT, mRequest.getName());
        // The value is sent as a string query parameter next to the event name.
        mParams.put(Keys.EVENT_VALUE, mRequest.getValue());
    }

}
