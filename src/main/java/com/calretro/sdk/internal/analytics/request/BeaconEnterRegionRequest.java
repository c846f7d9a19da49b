/*
 * Wraps one ShinyBeaconRegion and attaches a BeaconEnterRegionCommand built from this request for
 * execute to run later. The region is stored exactly as passed, without any check.
 */
package com.calretro.sdk.internal.analytics.request;

import com.calretro.sdk.analytics.ShinyBeaconRegion;
import com.calretro.sdk.internal.analytics.command.BeaconEnterRegionCommand;

public class BeaconEnterRegionRequest extends Request {
    private ShinyBeaconRegion mRegion;

    public BeaconEnterRegionRequest(ShinyBeaconRegion region) {
        mRegion = region;
        mCommand = new BeaconEnterRegionCommand(this);
    }

    public ShinyBeaconRegion getRegion() {
        return mRegion;
    }
}
