/*
 * Closes a session with a GET to the analytics endpoint under command code 05. It marks END=1 and
 * sends the session length, the last page seen and the time spent on it.
 */
package com.calretro.sdk.internal.analytics.call;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.request.StopSessionRequest;
import com.calretro.sdk.internal.utils.Utils;

public class StopSessionCall extends GetCall {

    private static final String COMMAND_CODE = "05";

    private StopSessionRequest mRequest;

    public StopSessionCall(AgentContext agentContext, StopSessionRequest request) {
        super(agentContext, COMMAND_CODE,
                agentContext.getEndpointBag().getAnalyticsEndpoint());
        this.mRequest = request;
    }

    @Override
    protected void addParams() {
        mParams.put(Keys.SESSION, mAgentContext.getSessionId());
        mParams.put(Keys.END, "1");
        // Session length is the current timestamp minus the session start timestamp, sent as
        // decimal text. For example, 90000 minus 30000 gives "60000".
        mParams.put(Keys.SESSION_TIME,
                Long.toString(Utils.getTimestamp() - mAgentContext.getSessionStartTimestamp()));
        mParams.put(Keys.PREV_PAGE, mAgentContext.getLastPageView().getPage());
        mParams.put(Keys.PREV_VIEW, mAgentContext.getLastPageView().getView());
        mParams.put(Keys.PREV_CATEGORY, mAgentContext.getLastPageView().getCategory());
        // Utils.getTimestamp is called again here, so this difference uses a current time that may
        // be slightly later than the one used for the session length.
        mParams.put(Keys.PAGE_TIME,
                Long.toString(Utils.getTimestamp() - mAgentContext.getLastPageViewTimestamp()));
    }

}
