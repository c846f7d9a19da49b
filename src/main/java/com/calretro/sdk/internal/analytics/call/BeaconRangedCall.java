/*
 * Reports the beacons seen in one ranging pass as a POST to the beacon endpoint under command code
 * 13. The GUID travels in the URL query and the beacon list goes in the JSON body.
 * PostCall.execute adds both before it decides whether to send or store.
 */
package com.calretro.sdk.internal.analytics.call;

import com.calretro.sdk.analytics.ShinyBeacon;
import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.request.BeaconRangedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconRangedCall extends PostCall {

    private static final String COMMAND_CODE = "13";

    private BeaconRangedRequest mRequest;

    public BeaconRangedCall(AgentContext agentContext, BeaconRangedRequest request) {
        super(agentContext, COMMAND_CODE,
                agentContext.getEndpointBag().getBeaconEndpoint());
        this.mRequest = request;
    }

    @Override
    protected void addParams() {
        mParams.put(Keys.GUID, mAgentContext.getGuid());
    }

    @Override
    protected void addToBody() throws JSONException {
        // Each beacon becomes one object with ID1, ID2 and ID3 fields under BEACONS. An empty
        // beacon list still produces an empty BEACONS array in the body.
        JSONArray beacons = new JSONArray();

        for (ShinyBeacon beacon : mRequest.getBeacons()) {
            JSONObject b = new JSONObject();

            b.put(Keys.BEACON_ID1, beacon.getId1());
            b.put(Keys.BEACON_ID2, beacon.getId2());
            b.put(Keys.BEACON_ID3, beacon.getId3());

            beacons.put(b);
        }

        mBody.put(Keys.BEACONS_LIST, beacons);
    }
}
