/*
 * Each public method parses a stream into one root element through HandleXml. Three private
 * collectors then gather entities by searching the whole tree by tag: canzone for songs, album for
 * albums and artista for artists. parse and parseArtist also fill a given object, keeping its own
 * values wherever the first matching element lacks an attribute. Parsing errors reach the caller
 * unchanged.
 */
package com.x3.angolotesti.lyricsmaniatv.parser;

import com.x3.angolotesti.entity.Album;
import com.x3.angolotesti.entity.Artist;
import com.x3.angolotesti.entity.Song;
import com.x3.angolotesti.server.HandleXml;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the songs, albums and artists of the lyrics server's XML answers (format: server.HandleXml).
 */
public class AlbumParser {

    public static ArrayList<Song> parseSongs(InputStream stream) throws Exception {
        return songs(HandleXml.parse(stream));
    }

    public static ArrayList<Album> parseAlbums(InputStream stream) throws Exception {
        return albums(HandleXml.parse(stream));
    }

    public static ArrayList<Artist> parseArtists(InputStream stream) throws Exception {
        return artists(HandleXml.parse(stream));
    }

    /**
     * Appends to the caller's lists without clearing them, so repeated calls add up.
     */
    public static void parseSearchResults(InputStream stream, ArrayList<Song> songs, ArrayList<Artist> artists) throws Exception {
        Element risposta = HandleXml.parse(stream);
        songs.addAll(songs(risposta));
        artists.addAll(artists(risposta));
    }

    /** Fills the album with its songs, cover and year (and title and artist when the server gives them). */
    public static void parse(InputStream stream, Album album) throws Exception {
        Element risposta = HandleXml.parse(stream);
        // Only the first album element in document order is read. With none, the object keeps all
        // its values and only its songs change.
        NodeList found = risposta.getElementsByTagName("album");
        if (found.getLength() > 0) {
            Element element = (Element) found.item(0);
            album.linkCopertina = valore(element, "copertina", album.linkCopertina);
            album.anno = valore(element, "anno", album.anno);
            album.titolo = valore(element, "titolo", album.titolo);
            album.nomeArtista = valore(element, "artista", album.nomeArtista);
        }
        // The song list is replaced, not merged, even when the answer holds no songs.
        album.songs = songs(risposta);
    }

    /** Fills the artist with its albums and songs (and photo when the server gives one). */
    public static void parseArtist(InputStream stream, Artist artist) throws Exception {
        Element risposta = HandleXml.parse(stream);
        NodeList found = risposta.getElementsByTagName("artista");
        if (found.getLength() > 0) {
            artist.photoUrl = valore((Element) found.item(0), "foto", artist.photoUrl);
        }
        // Albums and songs are collected from the whole answer, so every album and canzone element
        // anywhere in it counts.
        artist.albums = albums(risposta);
        artist.songs = songs(risposta);
    }

    private static ArrayList<Song> songs(Element risposta) {
        ArrayList<Song> songs = new ArrayList<Song>();
        // getElementsByTagName finds matches at any depth, in document order, so nested elements
        // count too.
        NodeList nodes = risposta.getElementsByTagName("canzone");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            Song song = new Song();
            // Plain getAttribute gives an empty string for a missing attribute, so absent ids and
            // names become empty. The cover goes through valore instead and stays null.
            song.idSong = element.getAttribute("id");
            song.titolo = element.getAttribute("titolo");
            song.artista.nome = element.getAttribute("artista");
            song.artista.idArtista = element.getAttribute("id_artista");
            song.album.titolo = element.getAttribute("album");
            song.album.idAlbum = element.getAttribute("id_album");
            song.coverUrl = valore(element, "copertina", null);
            songs.add(song);
        }
        return songs;
    }

    private static ArrayList<Album> albums(Element risposta) {
        ArrayList<Album> albums = new ArrayList<Album>();
        NodeList nodes = risposta.getElementsByTagName("album");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            Album album = new Album();
            album.idAlbum = element.getAttribute("id");
            album.titolo = element.getAttribute("titolo");
            album.nomeArtista = element.getAttribute("artista");
            album.anno = valore(element, "anno", null);
            album.linkCopertina = valore(element, "copertina", null);
            albums.add(album);
        }
        return albums;
    }

    private static ArrayList<Artist> artists(Element risposta) {
        ArrayList<Artist> artists = new ArrayList<Artist>();
        NodeList nodes = risposta.getElementsByTagName("artista");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            Artist artist = new Artist();
            artist.idArtista = element.getAttribute("id");
            artist.nome = element.getAttribute("nome");
            artist.photoUrl = valore(element, "foto", null);
            artists.add(artist);
        }
        return artists;
    }

    /**
     * Tells an absent attribute from an empty one. For <album anno="1999"/>, anno gives "1999" and
     * titolo gives the fallback, while anno="" would give an empty string.
     */
    private static String valore(Element element, String attributo, String altrimenti) {
        return element.hasAttribute(attributo) ? element.getAttribute(attributo) : altrimenti;
    }
}
