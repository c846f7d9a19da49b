/*
 * Reports an ad click as a GET to the analytics endpoint under command code 09. Call appends that
 * code to the service code to form the CODE parameter.
 */
package com.calretro.sdk.internal.analytics.call;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.request.AdvClickRequest;

public class AdvClickCall extends GetCall {

    private static final String COMMAND_CODE = "09";

    private AdvClickRequest mRequest;

    public AdvClickCall(AgentContext agentContext, AdvClickRequest request) {
        super(agentContext, COMMAND_CODE,
                agentContext.getEndpointBag().getAnalyticsEndpoint());
        mRequest = request;
    }


    @Override
    protected void addParams() {
        // This runs at execute time, so the session id sent is the one current when the call runs,
        // not when it was built.
        mParams.put(Keys.SESSION, this.mAgentContext.getSessionId());
        mParams.put(Keys.ADV_CLICK, mRequest.getClickTag());
        mParams.put(Keys.CAMPAIGN, mRequest.getCampaignTag());
    }

}
