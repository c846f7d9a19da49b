/*
 * Carries a campaign tag and a click tag, and attaches an AdvClickCommand built from this request,
 * which reads both tags through the getters when executed.
 */
package com.calretro.sdk.internal.analytics.request;

import com.calretro.sdk.internal.analytics.command.AdvClickCommand;

public class AdvClickRequest extends Request {
    private String mCampaignTag;
    private String mClickTag;

    public AdvClickRequest(String campaignName, String clickName) {
        mCampaignTag = campaignName;
        mClickTag = clickName;
        mCommand = new AdvClickCommand(this);
    }

    public String getCampaignTag() {
        return mCampaignTag;
    }
    public String getClickTag() {
        return mClickTag;
    }
}
