/*
 * Serializable data record for an artist: id, name, photo URL, album and song counts, and lists of
 * its songs, albums and related artists, all of which start empty rather than null.
 */
package com.x3.angolotesti.entity;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

public class Artist implements Serializable{
	public String idArtista;
	public String nome;
	public ArrayList<Song> songs = new ArrayList<Song>();
	public ArrayList<Album> albums = new ArrayList<Album>();
	public ArrayList<Artist> relatedArtist = new ArrayList<Artist>();
	public int nrAlbum;
	public int nrSong;
	public String photoUrl;
	private Bitmap resultBitmap;
	
	
}
