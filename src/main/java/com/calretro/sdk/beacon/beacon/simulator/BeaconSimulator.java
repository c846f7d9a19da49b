package com.calretro.sdk.beacon.beacon.simulator;

import com.calretro.sdk.beacon.Beacon;

import java.util.List;

/**
 * This class simulates beacons received, for testing purposes
 *
 */
public interface BeaconSimulator {

    /**
     * Returns a set of detected beacons.
     * @return set of  {@link Beacon} objects detected
     */
    public List<Beacon> getBeacons();

}
