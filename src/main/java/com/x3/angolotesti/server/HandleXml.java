package com.x3.angolotesti.server;

import android.content.Context;

import com.x3.angolotesti.MainApplication;
import com.x3.angolotesti.entity.Song;
import com.x3.angolotesti.lyricsmaniatv.entity.Utente;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the lyrics server's XML answers (root <risposta>, elements <canzone>, <album>, <artista>, <utente>).
 */
public class HandleXml {

    /**
     * Fills the song with the lyrics the server answered: testo (null when the server has none), tempi,
     * sync and traduzione; with aggiornaTitolo also its title and artist as the server writes them.
     */
    public static Song parseTesto(InputStream stream, Song song, boolean aggiornaTitolo) throws Exception {

        // With no <canzone>, only testo is cleared. traduzione, tempi and sync keep their old
        // values.
        NodeList canzoni = parse(stream).getElementsByTagName("canzone");
        if (canzoni.getLength() == 0) {
            song.testo = null;
            return song;
        }
        Element canzone = (Element) canzoni.item(0);

        // testoDi takes the first descendant with that tag, or null when there is none.
        song.testo = testoDi(canzone, "testo");
        song.traduzione = testoDi(canzone, "traduzione");
        // Reset first, so timings from an earlier answer never survive an answer without <tempi>.
        song.tempi = null;
        String tempi = testoDi(canzone, "tempi");
        if (tempi != null) {
            song.tempi = new ArrayList<Integer>();
            // "0-1500-3200" gives [0, 1500, 3200]. split drops a trailing dash, but an empty or
            // non-numeric part throws NumberFormatException.
            for (String tempo : tempi.split("-")) {
                song.tempi.add(Integer.parseInt(tempo.trim()));
            }
        }
        // sync is true only when the attribute is "1" and timings are present.
        song.sync = "1".equals(canzone.getAttribute("sync")) && song.tempi != null;

        if (aggiornaTitolo) {
            if (canzone.hasAttribute("titolo")) song.titolo = canzone.getAttribute("titolo");
            if (canzone.hasAttribute("artista")) song.artista.nome = canzone.getAttribute("artista");
        }
        return song;
    }

    /**
     * Fills the application's user from the login answer; false when the server gave no user.
     */
    public static boolean parseUtente(InputStream stream, Context context) throws Exception {

        NodeList utenti = parse(stream).getElementsByTagName("utente");
        if (utenti.getLength() == 0) {
            return false;
        }
        Element elemento = (Element) utenti.item(0);
        // The context's application must be MainApplication. Its shared user is changed in place.
        Utente utente = ((MainApplication) context.getApplicationContext()).utente;
        // A missing id attribute makes parseInt throw NumberFormatException.
        utente.id = Integer.parseInt(elemento.getAttribute("id"));
        utente.displayName = elemento.getAttribute("nome");
        utente.foto = "1".equals(elemento.getAttribute("foto"));
        // An id of 0 or less counts as no user, even though the fields have already been written.
        return utente.id > 0;
    }

    /**
     * Closes the stream even when parsing fails, so callers must not read from it afterwards.
     */
    public static Element parse(InputStream stream) throws Exception {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getDocumentElement();
        } finally {
            stream.close();
        }
    }

    private static String testoDi(Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }
}
