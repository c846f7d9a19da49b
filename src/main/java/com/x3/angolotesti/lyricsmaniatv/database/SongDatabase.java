/*
 * Wraps one SQLite table of favourites keyed by song id, holding title, artist and cover URL. open
 * must be called before any query or change, because the database handle is null until then; close
 * releases it through the helper. getIdTesti builds on getFavorites, and adding an id that is
 * already stored overwrites its row.
 */
package com.x3.angolotesti.lyricsmaniatv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.x3.angolotesti.entity.Song;

import java.util.ArrayList;

/**
 * The user's favourite songs, kept on the device.
 */
public class SongDatabase {

    private static final String DATABASE_NAME = "preferiti.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "preferiti";

    private final DatabaseHelper helper;
    private SQLiteDatabase db;

    public SongDatabase(Context context) {
        // Creating the helper touches no file; the table is made on the first open.
        helper = new DatabaseHelper(context);
    }

    public SongDatabase open() throws SQLException {
        db = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        helper.close();
    }

    /** The favourites, ordered by one of the columns (id_testo, titolo, artista). */
    public ArrayList<Song> getFavorites(String orderBy) {
        ArrayList<Song> songs = new ArrayList<Song>();
        Cursor cursor = db.query(TABLE, null, null, null, null, null, orderBy);
        while (cursor.moveToNext()) {
            Song song = new Song();
            song.idSong = cursor.getString(cursor.getColumnIndexOrThrow("id_testo"));
            song.titolo = cursor.getString(cursor.getColumnIndexOrThrow("titolo"));
            song.artista.nome = cursor.getString(cursor.getColumnIndexOrThrow("artista"));
            song.coverUrl = cursor.getString(cursor.getColumnIndexOrThrow("copertina"));
            songs.add(song);
        }
        cursor.close();
        return songs;
    }

    /** The ids of the favourites, comma separated, as the server's favourites sync takes them. */
    public String getIdTesti() {
        StringBuilder ids = new StringBuilder();
        // Sorted by the text id, so "10" comes before "9". Ids 12 and 7 give "12,7", and no
        // favourites give an empty string.
        for (Song song : getFavorites("id_testo")) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(song.idSong);
        }
        return ids.toString();
    }

    public boolean isPreferito(String idSong) {
        Cursor cursor = db.query(TABLE, null, "id_testo=?", new String[]{idSong}, null, null, null);
        // The id is the primary key, so the count is 0 or 1.
        boolean preferito = cursor.getCount() > 0;
        cursor.close();
        return preferito;
    }

    public void aggiungiPreferito(Song song) {
        ContentValues values = new ContentValues();
        values.put("id_testo", song.idSong);
        values.put("titolo", song.titolo);
        values.put("artista", song.artista.nome);
        values.put("copertina", song.coverUrl);
        // REPLACE turns a second add of the same id into an update of its row instead of an error.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void rimuoviPreferito(String idSong) {
        // Removing an id that is not stored changes nothing.
        db.delete(TABLE, "id_testo=?", new String[]{idSong});
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the file is first created. With version 1 and an empty onUpgrade, the
            // table's shape is fixed.
            db.execSQL("CREATE TABLE " + TABLE
                    + " (id_testo TEXT PRIMARY KEY, titolo TEXT, artista TEXT, copertina TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
