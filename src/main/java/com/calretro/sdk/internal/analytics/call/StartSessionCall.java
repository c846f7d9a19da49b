/*
 * Opens a session with a GET to the analytics endpoint under command code 01. It sends the session
 * id, GUID, app version and device details. It adds first-day, first-week, first-month and crash
 * markers when the agent context reports them.
 */
package com.calretro.sdk.internal.analytics.call;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.Crash;
import com.calretro.sdk.internal.analytics.request.StartSessionRequest;
import com.calretro.sdk.internal.utils.Utils;

public class StartSessionCall extends GetCall {

    private static final String COMMAND_CODE = "01";

    private StartSessionRequest mRequest;

    public StartSessionCall(AgentContext agentContext, StartSessionRequest request) {
        super(agentContext, COMMAND_CODE,
                agentContext.getEndpointBag().getAnalyticsEndpoint());
        this.mRequest = request;
    }

    @Override
    protected void addParams() {
        mParams.put(Keys.SESSION, mAgentContext.getSessionId());
        mParams.put(Keys.GUID, mAgentContext.getGuid());
        mParams.put(Keys.VERSION, Utils.getAppVersion(mAgentContext.getContext()));
        mParams.put(Keys.OPERATING_SYSTEM, Utils.getOperatingSystemName());
        mParams.put(Keys.DEVICE, Utils.getDeviceName());
        mParams.put(Keys.MODEL, Utils.getModelName());
        mParams.put(Keys.FIRMWARE, Utils.getFirmwareVersion());
        mParams.put(Keys.CARRIER, Utils.getNetworkOperator(mAgentContext.getContext()));

        // Each first-period flag is sent as "1" only when hit. Otherwise the key is left out
        // rather than sent as "0".
        if (mAgentContext.isFirstDayHit()) {
            mParams.put(Keys.FIRST_DAY, "1");
        }

        if (mAgentContext.isFirstWeekHit()) {
            mParams.put(Keys.FIRST_WEEK, "1");
        }

        if (mAgentContext.isFirstMonthHit()) {
            mParams.put(Keys.FIRST_MONTH, "1");
        }

        Crash crash = mAgentContext.getCrash();
        // Crash data goes out only when the agent context holds a crash. It is sent as the crashed
        // session's id and its timestamp in text form.
        if (crash != null) {
            mParams.put(Keys.CRASH, crash.getSessionId());
            mParams.put(Keys.CRASH_TIMESTAMP, Long.toString(crash.getTimestamp()));
        }
    }

}
