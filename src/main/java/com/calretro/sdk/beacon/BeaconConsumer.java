package com.calretro.sdk.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Implemented by the component that binds to the beacon service. Binding goes through these
 * methods, and onBeaconServiceConnect signals that the connection is ready.
 */
public interface BeaconConsumer {

    /**
     * Called when the beacon service is connected.
     */
    void onBeaconServiceConnect();

    /**
     * Works the same way as activity's or service's <code>bindService()</code> method.
     *
     * @param intent            as in the Android SDK
     * @param serviceConnection as in the Android SDK
     * @param flags             as in the Android SDK
     * @return as in the Android SDK
     */
    boolean bindService(Intent intent, ServiceConnection serviceConnection,
                        int flags);

    /**
     * Works the same way as activity's or service's <code>unbindService()</code> method.
     *
     * @param serviceConnection as in the Android SDK
     */
    void unbindService(ServiceConnection serviceConnection);

    /**
     * @return the application context
     */
    Context getApplicationContext();
}
