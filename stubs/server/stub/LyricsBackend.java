/*
 * Stand-in for the lyrics backend app.lyrics-backend.example (not the real server), served by StandInServer.
 * Every answer is computed from the catalogue (stubs/server/catalogue.xml, whose top describes the answer
 * format) and from the request: logins give each token its user, favourites are kept per user.
 */
package stub;

import com.dornenex.library.LyricsConnection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

final class LyricsBackend {

    static final String HOST = "app.lyrics-backend.example";
    private static final String BASE = "http://" + HOST;

    /** One plain dark red 320x180 PNG, the size of a TV card, for every image. */
    static final byte[] IMAGE = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAUAAAAC0AQMAAADfKmdSAAAAA1BMVEVdEBiasAo+AAAAHklEQVR42u3BMQEAAADCoPVPbQ0PoAAAAAAAAAB+DRzUAAG9+HBKAAAAAElFTkSuQmCC");

    static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Answer xml(String content) {
            return new Answer(200, "text/xml; charset=UTF-8",
                    ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<risposta>" + content + "</risposta>")
                            .getBytes(StandardCharsets.UTF_8));
        }

        static Answer text(String content) {
            return new Answer(200, "text/plain; charset=UTF-8", content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final Element catalogue;
    private final Map<String, Integer> users = new HashMap<>();
    private final Map<Integer, Set<String>> favourites = new HashMap<>();

    LyricsBackend(File file) {
        try {
            catalogue = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    synchronized Answer answer(StandInServer.Call call) {
        if (call.path.endsWith(".png") || call.path.endsWith(".jpg")) {
            return new Answer(200, "application/octet-stream", IMAGE);
        }
        switch (call.path) {
            case "/top.php":
                return top(call.param("action"));
            case "/ricerca.php":
                return search(call.param("action"), call.param("keyword"));
            case "/album.php":
                Element album = byId("album", call.param("id_album"));
                return Answer.xml(album == null ? "" : album(album, true));
            case "/artista_new.php":
                Element artist = byId("artista", call.param("id_artista"));
                return Answer.xml(artist == null ? "" : artist(artist, true));
            case "/testo.php":
                return lyrics(call);
            case "/community.php":
                return community(call);
            case "/permessi_facebook.txt":
                return Answer.text(text(elements(catalogue, "permessi_facebook").get(0)));
            case "/errore.php":
                for (Element notice : elements(catalogue, "avviso")) {
                    if (notice.getAttribute("ln").equals(call.param("ln"))) {
                        return Answer.text(notice.getAttribute("titolo") + "//spazio//" + notice.getAttribute("messaggio"));
                    }
                }
                return Answer.text("");
            case "/ad.php":
                for (Element banner : elements(catalogue, "banner")) {
                    if (banner.getAttribute("tablet").equals(call.param("tablet"))) {
                        return Answer.xml("<banner w=\"" + banner.getAttribute("w") + "\" h=\"" + banner.getAttribute("h")
                                + "\" tipo=\"" + banner.getAttribute("tipo") + "\" immagine=\"" + banner.getAttribute("immagine")
                                + "\" destinazione=\"" + banner.getAttribute("destinazione") + "\"/>");
                    }
                }
                return Answer.xml("");
            case "/log.php":
            case "/sync.php":
            case "/iscritti_appdelgiorno.php":
            case "/503_maintenance.php":
            case "/":
                return Answer.xml("");
            default:
                return new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private Answer top(String action) {
        StringBuilder out = new StringBuilder();
        if ("albums".equals(action)) {
            for (Element album : mostViewed("album")) {
                out.append(album(album, false));
            }
        } else if ("artisti".equals(action)) {
            for (Element artist : mostViewed("artista")) {
                out.append(artist(artist, false));
            }
        } else if ("testi".equals(action) || "tophometesti".equals(action) || "tophometestitablet".equals(action)) {
            for (Element song : mostViewed("canzone")) {
                out.append(song(song, false));
            }
        }
        return Answer.xml(out.toString());
    }

    private Answer search(String action, String keyword) {
        String word = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        if ("1".equals(action) || "5".equals(action)) {
            for (Element song : matching("canzone", s -> name(s, "titolo").contains(word)
                    || name(artistOf(s), "nome").contains(word))) {
                out.append(song(song, false));
            }
        }
        if ("2".equals(action)) {
            for (Element album : matching("album", a -> name(a, "titolo").contains(word))) {
                out.append(album(album, false));
            }
        }
        if ("3".equals(action) || "5".equals(action)) {
            for (Element artist : matching("artista", a -> name(a, "nome").contains(word))) {
                out.append(artist(artist, false));
            }
        }
        return Answer.xml(word.isEmpty() ? "" : out.toString());
    }

    private Answer lyrics(StandInServer.Call call) {
        Element found = null;
        if (call.param("id_testo") != null) {
            found = byId("canzone", call.param("id_testo"));
        } else {
            for (Element song : elements(catalogue, "canzone")) {
                // the title and artist as the client writes them (LyricsConnection.createUrlTesto)
                Map<String, String> written = new LinkedHashMap<>();
                StandInServer.parseParams(LyricsConnection.createUrlTesto(song.getAttribute("titolo"),
                        artistOf(song).getAttribute("nome"), false), written);
                if (written.get("titolo").equalsIgnoreCase(String.valueOf(call.param("titolo")))
                        && written.get("artista").equalsIgnoreCase(String.valueOf(call.param("artista")))) {
                    found = song;
                    break;
                }
            }
        }
        return Answer.xml(found == null ? "" : song(found, true));
    }

    private Answer community(StandInServer.Call call) {
        String action = String.valueOf(call.param("action"));
        if (action.equals("registrazione")) {
            Integer id = users.get(call.param("token"));
            if (id == null) {
                id = 1001 + users.size();
                users.put(call.param("token"), id);
            }
            return Answer.xml("<utente id=\"" + id + "\" nome=\"Utente " + id + "\" foto=\"1\"/>");
        }
        if (action.equals("inseriscipreferito") || action.equals("rimuovipreferito")) {
            Set<String> saved = favourites.computeIfAbsent(parseInt(call.param("id_utente")), k -> new LinkedHashSet<>());
            String ids = call.param("id_testi") != null ? call.param("id_testi") : String.valueOf(call.param("id_testo"));
            for (String id : ids.split(",")) {
                if (byId("canzone", id.trim()) == null) {
                    continue;
                }
                if (action.equals("inseriscipreferito")) {
                    saved.add(id.trim());
                } else {
                    saved.remove(id.trim());
                }
            }
            StringBuilder out = new StringBuilder();
            for (String id : saved) {
                out.append(song(byId("canzone", id), false));
            }
            return Answer.xml(out.toString());
        }
        return Answer.xml("");
    }

    private String song(Element song, boolean full) {
        Element album = (Element) song.getParentNode();
        Element artist = artistOf(song);
        StringBuilder out = new StringBuilder("<canzone");
        attribute(out, "id", song.getAttribute("id"));
        attribute(out, "titolo", song.getAttribute("titolo"));
        attribute(out, "artista", artist.getAttribute("nome"));
        attribute(out, "id_artista", artist.getAttribute("id"));
        attribute(out, "album", album.getAttribute("titolo"));
        attribute(out, "id_album", album.getAttribute("id"));
        attribute(out, "copertina", cover(album));
        if (!full) {
            return out.append("/>").toString();
        }
        boolean synced = song.getAttribute("sync").equals("1");
        attribute(out, "sync", synced ? "1" : "0");
        out.append('>');
        for (String part : new String[]{"testo", "tempi", "traduzione"}) {
            List<Element> found = elements(song, part);
            if (!found.isEmpty()) {
                out.append('<').append(part).append('>').append(escape(text(found.get(0)))).append("</").append(part).append('>');
            }
        }
        return out.append("</canzone>").toString();
    }

    private String album(Element album, boolean withSongs) {
        StringBuilder out = new StringBuilder("<album");
        attribute(out, "id", album.getAttribute("id"));
        attribute(out, "titolo", album.getAttribute("titolo"));
        attribute(out, "artista", ((Element) album.getParentNode()).getAttribute("nome"));
        attribute(out, "anno", album.getAttribute("anno"));
        attribute(out, "copertina", cover(album));
        if (!withSongs) {
            return out.append("/>").toString();
        }
        out.append('>');
        for (Element song : elements(album, "canzone")) {
            out.append(song(song, false));
        }
        return out.append("</album>").toString();
    }

    private String artist(Element artist, boolean withContents) {
        StringBuilder out = new StringBuilder("<artista");
        attribute(out, "id", artist.getAttribute("id"));
        attribute(out, "nome", artist.getAttribute("nome"));
        attribute(out, "foto", artist.hasAttribute("foto") ? artist.getAttribute("foto")
                : BASE + "/artisti/" + artist.getAttribute("id") + ".png");
        if (!withContents) {
            return out.append("/>").toString();
        }
        out.append('>');
        for (Element album : elements(artist, "album")) {
            out.append(album(album, false));
        }
        for (Element song : elements(artist, "canzone")) {
            out.append(song(song, false));
        }
        return out.append("</artista>").toString();
    }

    private static String cover(Element album) {
        return BASE + "/copertine/" + album.getAttribute("id") + ".png";
    }

    private static Element artistOf(Element song) {
        return (Element) song.getParentNode().getParentNode();
    }

    private List<Element> mostViewed(String tag) {
        List<Element> found = elements(catalogue, tag);
        found.sort(Comparator.comparingInt((Element e) -> parseInt(e.getAttribute("visite"))).reversed());
        return found;
    }

    private List<Element> matching(String tag, Predicate<Element> match) {
        List<Element> found = new ArrayList<>();
        for (Element element : mostViewed(tag)) {
            if (match.test(element)) {
                found.add(element);
            }
        }
        return found;
    }

    private Element byId(String tag, String id) {
        for (Element element : elements(catalogue, tag)) {
            if (element.getAttribute("id").equals(id)) {
                return element;
            }
        }
        return null;
    }

    private static List<Element> elements(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add((Element) nodes.item(i));
        }
        return found;
    }

    private static String name(Element element, String attribute) {
        return element.getAttribute(attribute).toLowerCase(Locale.ROOT);
    }

    private static String text(Node node) {
        return node.getTextContent().trim();
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static void attribute(StringBuilder out, String name, String value) {
        out.append(' ').append(name).append("=\"").append(escape(value)).append('"');
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
