package com.calretro.sdk.internal.data.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calretro.sdk.internal.data.DBHelper;
import com.calretro.sdk.internal.data.model.RegistryKey;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Registry key data helper.
 */
public class RegistryKeyDataHelper {

    /**
     * The constant TABLE.
     */
    public static final String TABLE = "system";
    /**
     * The constant KEY_ID.
     */
    public static final String KEY_ID = "id";
    /**
     * The constant KEY_APP.
     */
    public static final String KEY_APP = "app";
    /**
     * The constant KEY_KEY.
     */
    public static final String KEY_KEY = "key";
    /**
     * The constant KEY_VALUE.
     */
    public static final String KEY_VALUE = "value";

    /**
     * Table create registry key.
     */
    public final static String CREATE_TABLE = "CREATE TABLE " + TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY" +
            " AUTOINCREMENT," + KEY_APP + " TEXT NOT NULL," + KEY_KEY + " TEXT NOT NULL," + KEY_VALUE + " TEXT," +
            "UNIQUE (" + KEY_APP + "," + KEY_KEY + "))";

    /**
     * Delete by key.
     *
     * @param app the app
     * @param key the key
     * @return the number of deleted rows
     */
    public static int deleteByKey(String app, String key) {

        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        // The UNIQUE (app, key) constraint allows at most one match, so the result is 0 or 1.
        return db.delete(RegistryKeyDataHelper.TABLE, KEY_APP + "=? AND " + KEY_KEY + "=?", new String[]{app, key});
    }

    /**
     * Get All the registry keys.
     *
     * @return The list of keys
     */
    public static List<RegistryKey> getAll() {

        List<RegistryKey> list = new ArrayList<RegistryKey>();
        SQLiteDatabase db = DBHelper.getInstance().getReadableDatabase();
        // Returns every app's keys with no ORDER BY, so row order is not guaranteed.
        Cursor cursor = db.query(RegistryKeyDataHelper.TABLE, new String[]{KEY_ID, KEY_APP, KEY_KEY, KEY_VALUE}, null, null, null,
                null, null);

        while (cursor.moveToNext()) {
            RegistryKey reg = new RegistryKey();
            reg.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
            reg.setApp(cursor.getString(cursor.getColumnIndex(KEY_APP)));
            reg.setKey(cursor.getString(cursor.getColumnIndex(KEY_KEY)));
            reg.setValue(cursor.getString(cursor.getColumnIndex(KEY_VALUE)));
            list.add(reg);
        }
        cursor.close();

        return list;
    }

    /**
     * Get by key registry key.
     *
     * @param app the app
     * @param key the key
     * @return the registry key
     */
    public static RegistryKey getByKey(String app, String key) {

        RegistryKey reg = null;
        SQLiteDatabase db = DBHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.query(RegistryKeyDataHelper.TABLE, new String[]{KEY_ID, KEY_APP, KEY_KEY, KEY_VALUE}, KEY_APP + "=? AND " +
                KEY_KEY + "=?", new String[]{app, key}, null, null, null);

        // UNIQUE (app, key) guarantees at most one row, so only the first is read. Returns null
        // when nothing matches.
        if (cursor != null && cursor.moveToFirst()) {
            reg = new RegistryKey();
            reg.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
            reg.setApp(cursor.getString(cursor.getColumnIndex(KEY_APP)));
            reg.setKey(cursor.getString(cursor.getColumnIndex(KEY_KEY)));
            reg.setValue(cursor.getString(cursor.getColumnIndex(KEY_VALUE)));
            cursor.close();

        } else {
            cursor.close();
        }

        return reg;
    }

    /**
     * Insert or replace registry key entry
     *
     * @param registryKey the key
     * @return return id of the entry
     */
    public static long upsert(RegistryKey registryKey) {

        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        // App and key must be non-null (NOT NULL columns); value may be null.
        values.put(KEY_APP, registryKey.getApp());
        values.put(KEY_KEY, registryKey.getKey());
        values.put(KEY_VALUE, registryKey.getValue());
        // On an existing (app, key), REPLACE deletes that row and inserts a new one. AUTOINCREMENT
        // then gives it a fresh id, so ids are not stable across upserts. Returns the new row id,
        // or -1 on failure.
        return db.insertWithOnConflict(RegistryKeyDataHelper.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
