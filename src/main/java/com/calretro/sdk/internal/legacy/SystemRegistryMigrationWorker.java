/*
 * Moves settings from a legacy SQLite database into the registry store. execute lists the app's
 * databases whose names end with SUFFIX and derives an app name from each name's prefix. It
 * migrates the first one that exists on disk through doMigration, which reads each key/value row
 * of TB_System. doMigration renames the keys it recognises, writes them with
 * RegistryKeyDataHelper.upsert, adds a LAST_YEAR_HIT row when lastDayHit was present, and then
 * deletes the old database file. At most one legacy database is migrated per execute call, and
 * execute returns true on every path that completes.
 */
package com.calretro.sdk.internal.legacy;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calretro.sdk.internal.data.helper.RegistryKeyDataHelper;
import com.calretro.sdk.internal.data.model.RegistryKey;
import com.calretro.sdk.internal.logging.LogManager;
import com.calretro.sdk.internal.utils.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * migrate from old release system registry
 */
public class SystemRegistryMigrationWorker {

    private static final String TAG = SystemRegistryMigrationWorker.class.getSimpleName();
    /**
     * old release db table 'system'
     */
    private static final String TB_SYSTEM = "TB_System";
    /**
     * key column
     */
    private static final String TB_SYSTEM_KEY = "key";
    /**
     * value column
     */
    private static final String TB_SYSTEM_VALUE = "value";

    /**
     * Matched against the end of each database name, and its length is cut from the name to
     * recover the app prefix in execute.
     */
    private final String SUFFIX = "shinyStatAppAnalytics.3.1.0.db";

    private Context mContext;
    private String mApp;

    public SystemRegistryMigrationWorker(Context context, String app) {
        mContext = context;
        mApp = app;
    }

    /**
     * Resolves the name to its file with getDatabasePath and only tests whether that file exists.
     */
    private boolean checkDatabase(String dbName) {
        File dbFile = mContext.getDatabasePath(dbName);
        return dbFile.exists();
    }

    /**
     * Opens the old file through InternalDBHelper, whose hooks are empty, so the legacy schema is
     * read as it is. A missing TB_System table makes the query throw, and the exception propagates
     * out of execute.
     */
    private void doMigration(String dbName, String app) {
        LogManager.i(TAG, "Start migration from database " + dbName);
        InternalDBHelper helper = new InternalDBHelper(mContext, dbName);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cur = db.query(TB_SYSTEM, new String[]{TB_SYSTEM_KEY, TB_SYSTEM_VALUE}, null, null, null, null, null);
        // set when the last day hit is migrated, so the year is stored too
        boolean yearFlag = false;
        // Every row is visited, and rows whose key is not listed in the switch are skipped without
        // error.
        while (cur.moveToNext()) {
            RegistryKey row = new RegistryKey();
            String oldKey = cur.getString(cur.getColumnIndex(TB_SYSTEM_KEY));
            LogManager.i(TAG, "TODO Key: " + oldKey + " Value: " + cur.getString(cur.getColumnIndex(TB_SYSTEM_VALUE)));

            String newKey = null;
            // A switch on a String throws NullPointerException when the key column holds null.
            switch (oldKey) {
                case "GUID":
                    newKey = "GUID";
                    break;
                case "OPT-OUT":
                    newKey = "OPT-OUT";
                    break;
                case "CRASH":
                    newKey = "CRASH";
                    break;
                case "CRASHTS":
                    newKey = "CRASHTS";
                    break;
                // The three hit keys are renamed from camel case to upper snake case, while the
                // other four keep their names.
                case "lastWeekHit":
                    newKey = "LAST_WEEK_HIT";
                    break;
                case "lastMonthHit":
                    newKey = "LAST_MONTH_HIT";
                    break;
                case "lastDayHit":
                    newKey = "LAST_DAY_HIT";
                    // The year itself is written only after the loop, so it is added once even if
                    // lastDayHit appeared more than once.
                    yearFlag = true;
                    break;
            }

            // newKey stays null for unrecognised keys, so those rows are dropped.
            if (newKey != null) {
                row.setKey(newKey);
                row.setValue(cur.getString(cur.getColumnIndex(TB_SYSTEM_VALUE)));
                row.setApp(app);
                RegistryKeyDataHelper.upsert(row);
            }
        }
        // Both are closed before the year row is written and before deleteDatabase runs on the
        // same file.
        cur.close();
        db.close();
        // year migration
        if (yearFlag) {
            RegistryKey row = new RegistryKey();
            row.setApp(app);
            row.setKey("LAST_YEAR_HIT");
            row.setValue(Integer.toString(Utils.getYear()));
            RegistryKeyDataHelper.upsert(row);
        }

        LogManager.i(TAG, "Database " + dbName + " migration done");

        // A failed delete is only logged. The file then still matches SUFFIX, so a later execute
        // would find and migrate it again.
        if (!mContext.deleteDatabase(dbName)) {
            LogManager.e(TAG, "Cannot delete old database " + dbName);
        } else {
            LogManager.i(TAG, "Deleted database " + dbName);
        }
    }

    /**
     * @return names of previous release databases
     */
    private ArrayList<String> getOldDBNames() {
        ArrayList<String> dbNames = new ArrayList<>();
        // databaseList can return null, and that case yields an empty list instead of an
        // exception.
        String dbList[] = mContext.databaseList();
        if (dbList != null) {
            for (int k = 0; k < dbList.length; k++) {
                // Matches both "<prefix><sep>" followed by SUFFIX and a name equal to SUFFIX
                // itself.
                if (dbList[k].endsWith(SUFFIX)) {
                    dbNames.add(dbList[k]);
                }
            }
        }
        return dbNames;
    }

    /**
     * migration from old release system registry; only the first existing
     * old database is migrated
     *
     * @return always true
     */
    public boolean execute() {
        LogManager.i(TAG, "Start (eventually) system registry migration from legacy databases");

        // Never reassigned, so every return below gives true.
        boolean result = true;
        ArrayList<String> oldDBsWithPath = getOldDBNames();
        if (oldDBsWithPath.size() > 0) {
            for (String dbWithPath : oldDBsWithPath) {
                // Example: "shop_" plus SUFFIX gives the prefix "shop_", whose length of 5 is
                // greater than 1, so the last char is dropped and the app becomes "shop". A name
                // equal to SUFFIX gives "", and a one-char prefix gives a single char; both fall
                // back to mApp.
                String app = dbWithPath.substring(0, dbWithPath.length() - SUFFIX.length());
                if (app.length() > 1) {
                    app = app.substring(0, app.length() - 1); // drop the trailing separator char
                } else {
                    app = mApp;
                }
                // Names come from databaseList, but the file is checked again before it is opened.
                if (checkDatabase(dbWithPath)) {
                    LogManager.i(TAG, "Found old release database " + dbWithPath);
                    // migrate
                    doMigration(dbWithPath, app);
                    // Returns after the first migration, so any other matching databases are left
                    // for a later call.
                    return result;
                }
            }
        } else {
            LogManager.i(TAG, "Previous releases databases not found");
        }
        return result;
    }

    /**
     * internal SQLite db helper
     */
    private class InternalDBHelper extends SQLiteOpenHelper {

        /**
         * Version 1 with no cursor factory. Because onCreate and onUpgrade are empty, opening the
         * file adds no tables.
         */
        public InternalDBHelper(Context context, String name) {
            super(context, name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // nothing
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // nothing
        }
    }
}
