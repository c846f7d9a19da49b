/*
 * Runs data migration. It keeps the context and app name given at construction, and each execute
 * call hands them to a new SystemRegistryMigrationWorker and runs it once between two log lines.
 */
package com.calretro.sdk.internal.legacy;

import android.content.Context;

import com.calretro.sdk.internal.logging.LogManager;

/**
 * Data migration facade
 */
public class DBMigrationWorker {

    private static final String TAG = DBMigrationWorker.class.getSimpleName();

    private Context mContext;
    private String mApp;

    public DBMigrationWorker(Context context, String app) {
        mContext = context;
        mApp = app;
    }

    public void execute() {
        LogManager.i(TAG, "Start migration worker");

        // migrate from old release system registry
        (new SystemRegistryMigrationWorker(mContext, mApp)).execute();

        // Logged after the worker returns, whether or not any legacy database was found or
        // migrated.
        LogManager.i(TAG, "Migration done");
    }
}
