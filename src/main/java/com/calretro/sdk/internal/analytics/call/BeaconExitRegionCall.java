/*
 * Reports exit from a beacon region as a GET to the beacon endpoint under command code 12. Its
 * parameters match the enter-region call, so the two differ only in their code.
 */
package com.calretro.sdk.internal.analytics.call;

import com.calretro.sdk.analytics.ShinyBeaconRegion;
import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.request.BeaconExitRegionRequest;

public class BeaconExitRegionCall extends GetCall {

    private static final String COMMAND_CODE = "12";

    private BeaconExitRegionRequest mRequest;

    public BeaconExitRegionCall(AgentContext agentContext, BeaconExitRegionRequest request) {
        super(agentContext, COMMAND_CODE,
                agentContext.getEndpointBag().getBeaconEndpoint());
        this.mRequest = request;
    }

    @Override
    protected void addParams() {
        // The region's identifiers go out as separate ID1, ID2 and ID3 query parameters.
        ShinyBeaconRegion region = mRequest.getRegion();

        mParams.put(Keys.BEACON_ID1, region.getId1());
        mParams.put(Keys.BEACON_ID2, region.getId2());
        mParams.put(Keys.BEACON_ID3, region.getId3());
        mParams.put(Keys.GUID, mAgentContext.getGuid());
    }
}
