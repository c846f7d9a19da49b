/*
 * Reports a page view as a GET to the analytics endpoint under command code 02. It sends the new
 * page, view and category together with the previous ones held by the agent context.
 */
package com.calretro.sdk.internal.analytics.call;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.request.PageViewRequest;
import com.calretro.sdk.internal.utils.Utils;

public class PageViewCall extends GetCall {

    private static final String COMMAND_CODE = "02";

    private PageViewRequest mRequest;

    public PageViewCall(AgentContext agentContext, PageViewRequest request) {
        super(agentContext, COMMAND_CODE,
                agentContext.getEndpointBag().getAnalyticsEndpoint());
        this.mRequest = request;
    }

    @Override
    protected void addParams() {
        mParams.put(Keys.SESSION, mAgentContext.getSessionId());
        mParams.put(Keys.PAGE, mRequest.getPage());
        mParams.put(Keys.VIEW, mRequest.getView());
        mParams.put(Keys.CATEGORY, mRequest.getCategory());
        mParams.put(Keys.PREV_PAGE, mAgentContext.getLastPageView().getPage());
        mParams.put(Keys.PREV_VIEW, mAgentContext.getLastPageView().getView());
        mParams.put(Keys.PREV_CATEGORY, mAgentContext.getLastPageView().getCategory());
        // Time on the previous page is the current timestamp minus the last page view timestamp.
        // For example, 10500 minus 10000 is sent as "500".
        mParams.put(Keys.PAGE_TIME,
                Long.toString(Utils.getTimestamp() - mAgentContext.getLastPageViewTimestamp()));
    }

}
