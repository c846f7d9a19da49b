package com.calretro.sdk.internal.data.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.calretro.sdk.internal.data.DBHelper;
import com.calretro.sdk.internal.data.model.OfflineCall;

import java.util.ArrayList;
import java.util.List;

/**
 * Offline call data helper.
 */
public class OfflineCallDataHelper {

    /**
     * The constant TABLE.
     */
    public static final String TABLE = "offline_call";
    /**
     * The constant KEY_ID.
     */
    public static final String KEY_ID = "id";
    /**
     * The constant KEY_APP.
     */
    public static final String KEY_APP = "app";
    /**
     * The constant KEY_TIMESTAMP.
     */
    public static final String KEY_TIMESTAMP = "ts";
    /**
     * The constant KEY_TYPE.
     */
    public static final String KEY_TYPE = "type";
    /**
     * The constant KEY_URL.
     */
    public static final String KEY_URL = "url";
    /**
     * The constant KEY_BODY.
     */
    public static final String KEY_BODY = "body";
    /**
     * The constant KEY_ATTEMPT_COUNT.
     */
    public static final String KEY_ATTEMPT_COUNT = "attempt_count";

    /**
     * Table create offline call.
     */
    public final static String CREATE_TABLE = "CREATE TABLE " + TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY" +
            " AUTOINCREMENT," + KEY_APP + " TEXT NOT NULL," + KEY_TIMESTAMP + " TEXT NOT NULL," + KEY_TYPE +
            " TEXT NOT NULL," + KEY_URL + " TEXT NOT NULL," + KEY_BODY + " TEXT," + KEY_ATTEMPT_COUNT + " INTEGER DEFAULT 0)";

    /**
     * Delete offline call entry by id.
     *
     * @param id The id
     * @return Return the number of deleted rows.
     */
    public static int delete(long id) {

        // Throws IllegalStateException if DBHelper.init has not run yet.
        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        // Returns 0 when no row has this id.
        return db.delete(OfflineCallDataHelper.TABLE, KEY_ID + "=?", new String[]{Long.toString(id)});
    }

    /**
     * Get bunch of offline entities starting from offset and limit size.
     *
     * @param app    the app
     * @param offset The offset
     * @param limit  The limit
     * @return the bunch
     */
    public static List<OfflineCall> getBunch(String app, long offset, long limit) {

        List<OfflineCall> list = new ArrayList<OfflineCall>();
        SQLiteDatabase db = DBHelper.getInstance().getReadableDatabase();
        // Rows for one app, ordered by id. The limit clause "offset,limit" skips offset rows and
        // returns at most limit. Example: offset 20, limit 10 gives the 21st to 30th rows.
        Cursor cursor =
                db.query(OfflineCallDataHelper.TABLE, new String[]{KEY_ID, KEY_APP, KEY_TIMESTAMP, KEY_TYPE, KEY_URL, KEY_BODY,
                        KEY_ATTEMPT_COUNT}, KEY_APP + "=?", new String[]{app}, null, null, KEY_ID, String.valueOf(offset) + "," +
                        String.valueOf(limit));

        while (cursor.moveToNext()) {
            OfflineCall reg = new OfflineCall();
            reg.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
            reg.setApp(cursor.getString(cursor.getColumnIndex(KEY_APP)));
            // The ts column has TEXT affinity, so the long written by insert is stored as text and
            // parsed back here. Type is read the same way.
            reg.setTimestamp(cursor.getLong(cursor.getColumnIndex(KEY_TIMESTAMP)));
            reg.setType(cursor.getInt(cursor.getColumnIndex(KEY_TYPE)));
            reg.setUrl(cursor.getString(cursor.getColumnIndex(KEY_URL)));
            reg.setBody(cursor.getString(cursor.getColumnIndex(KEY_BODY)));
            reg.setAttempt(cursor.getInt(cursor.getColumnIndex(KEY_ATTEMPT_COUNT)));
            list.add(reg);
        }
        cursor.close();

        return list;
    }

    /**
     * Get the count of the offline calls.
     *
     * @return the count
     */
    public static long getCount() {

        SQLiteDatabase db = DBHelper.getInstance().getReadableDatabase();
        // Counts rows of every app, while getBunch filters by app, so this total can exceed what
        // getBunch pages through for one app.
        return DatabaseUtils.queryNumEntries(db, OfflineCallDataHelper.TABLE);
    }

    /**
     * Insert new offline call entry
     *
     * @param offlineCall the offline call
     * @return id of new entry
     */
    public static long insert(OfflineCall offlineCall) {

        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_APP, offlineCall.getApp());
        values.put(KEY_TIMESTAMP, offlineCall.getTimestamp());
        values.put(KEY_TYPE, offlineCall.getType());
        values.put(KEY_URL, offlineCall.getUrl());
        values.put(KEY_BODY, offlineCall.getBody());
        // Attempt is always written, so the column's DEFAULT 0 never applies to rows inserted
        // here.
        values.put(KEY_ATTEMPT_COUNT, offlineCall.getAttempt());

        // Returns -1 when the insert fails, for example on a null app, type or url, which are NOT
        // NULL columns.
        return db.insert(OfflineCallDataHelper.TABLE, null, values);
    }

    /**
     * Update offline call entry
     *
     * @param offlineCall the offline call
     * @return the number of updated rows
     */
    public static long update(OfflineCall offlineCall) {

        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_APP, offlineCall.getApp());
        values.put(KEY_TIMESTAMP, offlineCall.getTimestamp());
        values.put(KEY_TYPE, offlineCall.getType());
        values.put(KEY_URL, offlineCall.getUrl());
        values.put(KEY_BODY, offlineCall.getBody());
        values.put(KEY_ATTEMPT_COUNT, offlineCall.getAttempt());

        // Matches on id only and overwrites every other column, including app. Returns 0 if the id
        // no longer exists.
        return db.update(OfflineCallDataHelper.TABLE, values, KEY_ID + "=?", new String[]{Long.toString(offlineCall.getId())});
    }
}
