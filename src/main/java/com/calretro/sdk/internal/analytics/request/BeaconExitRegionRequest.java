/*
 * Wraps one ShinyBeaconRegion and attaches a BeaconExitRegionCommand built from this request for
 * execute to run later. The region is stored exactly as passed, without any check.
 */
package com.calretro.sdk.internal.analytics.request;

import com.calretro.sdk.analytics.ShinyBeaconRegion;
import com.calretro.sdk.internal.analytics.command.BeaconExitRegionCommand;

public class BeaconExitRegionRequest  extends Request {
    private ShinyBeaconRegion mRegion;

    public BeaconExitRegionRequest(ShinyBeaconRegion region) {
        mRegion = region;
        mCommand = new BeaconExitRegionCommand(this);
    }

    public ShinyBeaconRegion getRegion() {
        return mRegion;
    }
}
