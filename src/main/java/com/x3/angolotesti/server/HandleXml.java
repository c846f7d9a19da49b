package com.x3.angolotesti.server;

import com.x3.angolotesti.entity.Song;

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

        NodeList canzoni = parse(stream).getElementsByTagName("canzone");
        if (canzoni.getLength() == 0) {
            song.testo = null;
            return song;
        }
        Element canzone = (Element) canzoni.item(0);

        song.testo = testoDi(canzone, "testo");
        song.traduzione = testoDi(canzone, "traduzione");
        song.tempi = null;
        String tempi = testoDi(canzone, "tempi");
        if (tempi != null) {
            song.tempi = new ArrayList<Integer>();
            for (String tempo : tempi.split("-")) {
                song.tempi.add(Integer.parseInt(tempo.trim()));
            }
        }
        song.sync = "1".equals(canzone.getAttribute("sync")) && song.tempi != null;

        if (aggiornaTitolo) {
            if (canzone.hasAttribute("titolo")) song.titolo = canzone.getAttribute("titolo");
            if (canzone.hasAttribute("artista")) song.artista.nome = canzone.getAttribute("artista");
        }
        return song;
    }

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
