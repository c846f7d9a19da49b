/*
 * Reports an ad impression as a GET to the analytics endpoint under command code 08. The shared
 * parameters come from Call, and the impression-specific ones are added here just before the call
 * is sent or stored.
 */
package com.calretro.sdk.internal.analytics.call;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.request.AdvImpressionRequest;

public class AdvImpressionCall extends GetCall {

    private static final String COMMAND_CODE = "08";

    private AdvImpressionRequest mRequest;

    public AdvImpressionCall(AgentContext agentContext, AdvImpressionRequest request) {
        super(agentContext, COMMAND_CODE,
                agentContext.getEndpointBag().getAnalyticsEndpoint());
        this.mRequest = request;
    }

    @Override
    protected void addParams() {
        // It sends the same session and campaign pair as the click call, with the impression tag
        // in place of the click tag.
        mParams.put(Keys.SESSION, this.mAgentContext.getSessionId());
        mParams.put(Keys.ADV_IMPRESSION, this.mRequest.getImpressionTag());
        mParams.put(Keys.CAMPAIGN, this.mRequest.getCampaignTag());
    }
}
