package com.calretro.sdk.beacon;

/**
 * Data attached to a beacon, which can be synchronised between providers.
 */

public interface BeaconData {

    /**
     * Get latitude
     *
     * @return latitude value
     */
    public Double getLatitude();

    /**
     * set latitude data
     *
     * @param latitude double value
     */
    public void setLatitude(Double latitude);

    /**
     * get longitude
     *
     * @return longitude value
     */
    public Double getLongitude();

    /**
     * set longitude data
     *
     * @param longitude double value
     */
    public void setLongitude(Double longitude);

    /**
     * get shiny specific fields
     *
     * @param name parameter name
     * @return parameter value
     */
    public String get(String name);

    /**
     * set shiny specific data
     *
     * @param name  data name
     * @param value data value
     */
    public void set(String name, String value);

    /**
     * ask for data synchronisation between all active providers.
     * The result is reported to the notifier.
     */
    public void sync(BeaconDataNotifier notifier);

    /**
     * Reports whether the data is marked dirty. This interface does not say what sets or clears
     * the flag, so callers should not assume that sync() resets it.
     */
    boolean isDirty();
}
