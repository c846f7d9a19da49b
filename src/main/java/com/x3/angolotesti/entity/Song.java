/*
 * Serializable record of one song, holding lyrics, translation, titles, media links, timing and
 * sync fields, and links to its Artist and Album; bitmap is transient, so Java serialization skips
 * it.
 */
package com.x3.angolotesti.entity;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

public class Song implements Serializable{
	public String testo;
	public String idSong;
	public String titolo;
	public String titoloTradotto;
	public String copyright;
	public String traduzione;
	public Artist artista;
	public Album album;
	public String genere;
	public String path;
	public boolean isInPlaylist=false;
	public int durata;
	public String video;
	public int topRank;
	public String link;
	public String coverUrl;
	public String linkShare;
	public String writer;
	public long currentTime = 0;
	public boolean flagRitardo;
	public int ritardo;
	public long timestamp;
	public ArrayList<Integer> tempi;
	
	public String titolo_server;
	public Artist artista_server;
	public boolean sync;
	public int idSongDb;
	public transient Bitmap bitmap;
	
	/**
	 * Starts with empty Album and Artist objects so callers can set album and artista fields
	 * without a null check.
	 */
	public Song() {
		album = new Album();
		artista = new Artist();
	}
}
