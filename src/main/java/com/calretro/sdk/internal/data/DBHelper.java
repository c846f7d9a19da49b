package com.calretro.sdk.internal.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calretro.sdk.internal.data.helper.OfflineCallDataHelper;
import com.calretro.sdk.internal.data.helper.RegistryKeyDataHelper;
import com.calretro.sdk.internal.legacy.DBMigrationWorker;
import com.calretro.sdk.internal.logging.LogManager;

import java.io.File;

public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = DBHelper.class.getSimpleName();

    /**
     * The file name is fixed; renaming it makes init see no file and run the migration again.
     */
    private static final String DATABASE_NAME = "shiny_sdk.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Volatile so the unsynchronized getInstance sees the instance assigned inside the
     * synchronized init.
     */
    private static volatile DBHelper sInstance = null;

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Run the eventual data migration.
     *
     * @param context the context
     * @param baseUrl the base url
     */
    private void doMigration(Context context, String baseUrl) {
        LogManager.i(TAG, "ShinySDK database created from scratch: execute the eventually data migration from older library release");
        // Migration failures are only logged, so init still completes and leaves the helper
        // usable.
        try {
            DBMigrationWorker worker = new DBMigrationWorker(context, baseUrl);
            worker.execute();
        } catch (Exception e) {
            LogManager.e(e, TAG, "Error in DBMigrationWorker");
        }
    }

    /**
     * Get the DB helper instance.
     *
     * @return the DB helper instance.
     */
    public static DBHelper getInstance() {

        // DB helper must be already initialized
        if (sInstance == null) {
            // Callers must run init first; every data helper reaches the database through this
            // method.
            throw new IllegalStateException(DBHelper.class.getSimpleName() + " is not initialized, call " + "init(...) method first.");
        }

        return sInstance;
    }

    /**
     * Inits the DB helper if required.
     *
     * @param ctx     the ctx
     * @param baseUrl the base url
     */
    public static synchronized void init(Context ctx, String baseUrl) {

        // check db already exist
        File databaseFile = ctx.getDatabasePath(DATABASE_NAME);
        // Checked before anything opens the database, because the constructor does not create the
        // file. Until something opens it, every init call finds it missing and migrates again.
        boolean databaseExist = databaseFile.exists();
        if (sInstance == null) {

            // create instance
            sInstance = new DBHelper(ctx);
        }

        // if database does not exist, execute the eventual data migration
        if (!databaseExist) {
            sInstance.doMigration(ctx, baseUrl);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite
     * .SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        LogManager.i(TAG, "Create database");
        // Runs only when the database file is new. Both tables must be listed here because
        // onUpgrade changes no schema.
        db.execSQL(RegistryKeyDataHelper.CREATE_TABLE);
        db.execSQL(OfflineCallDataHelper.CREATE_TABLE);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.database.sqlite.SQLiteOpenHelper#onOpen(android.database.
     * sqlite .SQLiteDatabase)
     */
    @Override
    public void onOpen(SQLiteDatabase db) {

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite
     * .SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only logs, so raising DATABASE_VERSION keeps the old schema unless statements are added
        // here.
        LogManager.i(TAG, "SQLiteDatabase.onUpgrade(" + oldVersion + " ->  " + newVersion + ")");
    }
}
