/*
 * Keeps the caller's list of ranged ShinyBeacon objects by reference, not a copy, so later changes
 * to that list are visible. It attaches a BeaconRangedCommand that reads the list through
 * getBeacons.
 */
package com.calretro.sdk.internal.analytics.request;

import com.calretro.sdk.analytics.ShinyBeacon;
import com.calretro.sdk.internal.analytics.command.BeaconRangedCommand;

import java.util.ArrayList;

public class BeaconRangedRequest extends Request {
    private ArrayList<ShinyBeacon> mBeacons;

    public BeaconRangedRequest(ArrayList<ShinyBeacon> beacons) {
        this.mBeacons = beacons;
        mCommand = new BeaconRangedCommand(this);
    }

    public ArrayList<ShinyBeacon> getBeacons() {
        return mBeacons;
    }
}
