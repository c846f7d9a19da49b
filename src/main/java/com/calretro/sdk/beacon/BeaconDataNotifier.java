package com.calretro.sdk.beacon;

import com.calretro.sdk.beacon.beacon.client.DataProviderException;

/**
 * Receives the result of BeaconData.sync(). A non-null providerError means that provider's data
 * should not be trusted as updated.
 */
public interface BeaconDataNotifier {

    /**
     * a data provider sent data
     *
     * @param beacon        beacon that triggered the request
     * @param beaconData    beacon data
     * @param providerError provider error or null if everything is correct
     */
    public abstract void beaconDataUpdate(Beacon beacon, BeaconData beaconData,
                                          DataProviderException providerError);

}
