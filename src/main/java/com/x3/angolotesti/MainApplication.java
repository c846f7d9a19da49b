/*
 * Extends the TV application with the logged-in user and a loader of the device's music. onCreate
 * builds the Utente and starts TrackingService once the superclass is set up. loadLibrary reads
 * the media store into PlayerService2's static song list, which PlayerActivity then shows and
 * plays by index.
 */
package com.x3.angolotesti;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.android.gms.analytics.Tracker;
import com.x3.angolotesti.entity.Song;
import com.x3.angolotesti.lyricsmaniatv.entity.Utente;
import com.x3.angolotesti.service.PlayerService2;
import com.x3.angolotesti.service.TrackingService;

import java.util.ArrayList;

/**
 * The application of the phone, the TV and the watch: the TV's trackers, the logged-in user, the device's
 * music library; it starts the ShinyStat session.
 */
public class MainApplication extends com.x3.angolotesti.lyricsmaniatv.MainApplication {

    public Utente utente;

    /**
     * Both tracker getters only pass through to the superclass's primary and secondary trackers.
     */
    public static Tracker getGaTrackerOld() {
        return getPrimaryTracker();
    }

    public static Tracker getGaTrackerNew() {
        return getSecondaryTracker();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        utente = new Utente(this);
        startService(new Intent(this, TrackingService.class));
    }

    /**
     * Reads the device's music into PlayerService2.songsListingSD.
     */
    public void loadLibrary() {
        // A fresh list replaces the shared one at the end, so songs from an earlier load never
        // linger. A null cursor leaves the new list empty.
        ArrayList<Song> songs = new ArrayList<Song>();
        // Only rows flagged as music are read, sorted by title, so the list positions
        // PlayerActivity uses follow title order.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION},
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Song song = new Song();
                song.idSongDb = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                song.titolo = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                song.artista.nome = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                song.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                song.durata = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                song.coverUrl = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                        cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID))).toString();
                songs.add(song);
            }
            cursor.close();
        }
        PlayerService2.songsListingSD = songs;
    }
}
