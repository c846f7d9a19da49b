/*
 * Announces the agent's first start as a GET to the analytics endpoint under command code 00. It
 * marks the device as new and not opted out.
 */
package com.calretro.sdk.internal.analytics.call;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.request.FirstStartRequest;

public class FirstStartCall extends GetCall {

    private static final String COMMAND_CODE = "00";

    private FirstStartRequest mRequest;

    public FirstStartCall(AgentContext agentContext, FirstStartRequest request) {
        super(agentContext, COMMAND_CODE,
                agentContext.getEndpointBag().getAnalyticsEndpoint());
        this.mRequest = request;
    }

    @Override
    protected void addParams() {
        mParams.put(Keys.GUID, mAgentContext.getGuid());
        // NEW and OPT-OUT are fixed constants here and do not depend on the request object.
        mParams.put(Keys.NEW, "1");
        mParams.put(Keys.OPT_OUT, "0");
    }
}
