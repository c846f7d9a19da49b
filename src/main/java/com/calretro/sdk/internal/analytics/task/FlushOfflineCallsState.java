/*
 * Holds process-wide flags about stored offline calls. A lazily created singleton caches whether
 * the offline-call table had rows when it was last checked, and carries an atomic flag that marks
 * a flush as running. checkStoredCalls reads the table count and caches the answer, hasStoredCalls
 * returns the cached value, and setStoredCalls overwrites it, as FlushOfflineCallsTask does when
 * its background work ends.
 */
package com.calretro.sdk.internal.analytics.task;

import com.calretro.sdk.internal.data.helper.OfflineCallDataHelper;
import com.calretro.sdk.internal.logging.LogManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class FlushOfflineCallsState
{
    private static final String     TAG              = FlushOfflineCallsState.class.getSimpleName();
    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed instance.
     */
    private static volatile FlushOfflineCallsState sInstance        = null;
    // True if there are stored calls in the database
    private boolean                 mStoredCalls     = false;
    /**
     * FlushOfflineCallsTask sets this back to false as the last step of doInBackground.
     */
    public AtomicBoolean            mStoredFlushInProgress = new AtomicBoolean(false);

    private FlushOfflineCallsState()
    {
    }

    /**
     * Get the unique instance of the class.
     */
    public static FlushOfflineCallsState getInstance()
    {
        if (sInstance == null)
        {
            synchronized (FlushOfflineCallsState.class)
            {
                // Checked again under the lock because another thread may have created the
                // instance between the first check and acquiring the lock.
                if (sInstance == null)
                {
                    sInstance = new FlushOfflineCallsState();
                }
            }
        }
        return sInstance;
    }

    public boolean checkStoredCalls()
    {
        long howMuch = OfflineCallDataHelper.getCount();
        // Any count of zero or less is reported as an empty table.
        if (howMuch > 0)
        {
            LogManager.d(TAG, "Offline calls table contains " + howMuch + " rows");
            mStoredCalls = true;
        }
        else
        {
            LogManager.d(TAG, "Offline calls table is empty");
            mStoredCalls = false;
        }

        return mStoredCalls;
    }

    public boolean hasStoredCalls()
    {
        return mStoredCalls;
    }
    public void setStoredCalls(boolean store)
    {
        mStoredCalls = store;
    }
}
