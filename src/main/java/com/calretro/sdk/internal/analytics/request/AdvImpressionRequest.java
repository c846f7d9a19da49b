/*
 * Holds a campaign tag and an impression tag, and wires itself to an AdvImpressionCommand. The
 * command receives this request, so the getters are how it reads the two values at execution.
 */
package com.calretro.sdk.internal.analytics.request;

import com.calretro.sdk.internal.analytics.command.AdvImpressionCommand;

public class AdvImpressionRequest extends Request {
    private String mCampaignTag;
    private String mImpressionTag;

    public AdvImpressionRequest(String campaignName, String impressionName) {
        mCampaignTag = campaignName;
        mImpressionTag = impressionName;
        mCommand = new AdvImpressionCommand(this);
    }

    public String getCampaignTag() {
        return mCampaignTag;
    }
    public String getImpressionTag() {
        return mImpressionTag;
    }
}
