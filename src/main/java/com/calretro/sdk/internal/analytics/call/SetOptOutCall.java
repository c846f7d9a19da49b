/*
 * Sends the user's opt-out choice as a GET to the analytics endpoint under command code 10.
 */
package com.calretro.sdk.internal.analytics.call;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.request.SetOptOutRequest;

public class SetOptOutCall extends GetCall {

    private static final String COMMAND_CODE = "10";

    private SetOptOutRequest mRequest;

    public SetOptOutCall(AgentContext agentContext, SetOptOutRequest request) {
        super(agentContext, COMMAND_CODE,
                agentContext.getEndpointBag().getAnalyticsEndpoint());
        this.mRequest = request;
    }

    @Override
    protected void addParams() {
        // The boolean maps to "1" for true and "0" for false. No session id is sent with it.
        String value = mRequest.getValue() ? "1" : "0";
        mParams.put(Keys.OPT_OUT, value);
    }

}
