/*
 * Holds up to three identifier strings for a beacon region, set only by the constructor and read
 * through getters. The shorter constructors fill the missing identifiers with null.
 */
package com.calretro.sdk.analytics;

public class ShinyBeaconRegion {

    private static final String TAG = ShinyAnalytics.class.getSimpleName();

    //<editor-fold desc="FIELDS">
    private String mId1, mId2, mId3;
    //</editor-fold>

    //<editor-fold desc="CONSTRUCTORS">
    public ShinyBeaconRegion(String id1) {
        this(id1, null, null);
    }

    public ShinyBeaconRegion(String id1, String id2) {
        this(id1, id2, null);
    }

    public ShinyBeaconRegion(String id1, String id2, String id3) {
        mId1 = id1;
        mId2 = id2;
        mId3 = id3;
    }
    //</editor-fold>

    //<editor-fold desc="METHODS">
    public String getId1() {
        return mId1;
    }

    public String getId2() {
        return mId2;
    }

    public String getId3() {
        return mId3;
    }

    //</editor-fold>
    @Override
    public String toString() {
        // Null identifiers print as "null", e.g. new ShinyBeaconRegion("r") gives "r : null :
        // null".
        return mId1 + " : " + mId2 + " : " + mId3;
    }
}
