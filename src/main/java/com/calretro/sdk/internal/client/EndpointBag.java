package com.calretro.sdk.internal.client;

/**
 * Holds the beacon and analytics endpoints. Each stays null until its setter is called, and the
 * getters return the stored object itself.
 */
public class EndpointBag
{
    private Endpoint mBeaconEndpoint;
    private Endpoint mAnalyticsEndpoint;

    /**
     * Get the analytics endpoint.
     *
     * @return Endpoint for analytics.
     */
    public Endpoint getAnalyticsEndpoint()
    {
        return mAnalyticsEndpoint;
    }

    /**
     * Get the beacon endpoint.
     *
     * @return Endpoint for beacon.
     */
    public Endpoint getBeaconEndpoint()
    {
        return mBeaconEndpoint;
    }

    /**
     * Set the analytics endpoint.
     */
    public void setAnalyticsEndpoint(Endpoint endpoint)
    {
        mAnalyticsEndpoint = endpoint;
    }

    /**
     * Set the beacon endpoint.
     */
    public void setBeaconEndpoint(Endpoint endpoint)
    {
        mBeaconEndpoint = endpoint;
    }
}
