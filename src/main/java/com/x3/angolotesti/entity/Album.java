/*
 * Serializable data record for an album: id, title, cover link, year, artist name and track count,
 * plus lists of its songs and artists.
 */
package com.x3.angolotesti.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class Album implements Serializable{
	public String idAlbum;
	public String titolo;
	public ArrayList<Song> songs = new ArrayList<Song>();
	public String linkCopertina;
	public String anno;
	public ArrayList<Artist> artists = new ArrayList<Artist>();
	public String nomeArtista;
	public String nrBrani;
}
