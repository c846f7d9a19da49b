/*
 * Exercises the lyrics backend client end to end against a local server that records each
 * request's host, path, method, scheme and parameters. Each test calls one group of static
 * LyricsConnection methods, reads the returned stream as UTF-8 text or feeds it to the XML parser,
 * then checks both the request sent and the data that came back. The default locale is forced to
 * Italian for each test and restored afterwards, since several requests carry a language taken
 * from it. A user id written to shared preferences plays the logged-in user. Handler-based calls
 * are checked through a recorder that pumps the main looper.
 */
package com.dornenex.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.x3.angolotesti.entity.Song;
import com.x3.angolotesti.server.HandleXml;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stub.StandInServer;
import stub.StandInServer.Call;

@RunWith(RobolectricTestRunner.class)
public class LyricsConnectionTest {

    private StandInServer server;
    private Context context;
    /**
     * Captured once per instance so tearDown can put back whatever locale the run started with.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        server = StandInServer.start();
        server.clear();
        context = RuntimeEnvironment.getApplication();
        // Requests that send ln are expected to carry "it" because of this.
        Locale.setDefault(Locale.ITALIAN);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private static String read(InputStream stream) throws Exception {
        try (InputStream in = stream) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The latest request the backend got for a path. */
    private Call last(String path) {
        // Waits until at least one request to this path on the backend host is recorded, then
        // takes the newest of those matched, so earlier calls to the same path in a test are
        // passed over.
        List<Call> calls = server.await(c -> c.host.equals("app.lyrics-backend.example") && c.path.equals(path), 1);
        return calls.get(calls.size() - 1);
    }

    private void loggedIn(int id) {
        // commit writes synchronously, so the id is already readable when the next library call
        // builds its id_utente parameter (7 comes back as "7" below).
        context.getSharedPreferences("user_preference", Context.MODE_PRIVATE).edit().putInt("id", id).commit();
    }

    @Test
    public void topsComeMostViewedFirst() throws Exception {
        String songs = read(LyricsConnection.getInputStreamTopHomeSong(context));
        assertEquals("tophometesti", last("/top.php").param("action"));
        assertEquals("it", last("/top.php").param("ln"));
        // Position in the body stands for rank: a smaller index means the song is listed earlier.
        assertTrue(songs.indexOf("Strade di sera") < songs.indexOf("Luce del mattino"));
        assertTrue(songs.indexOf("Luce del mattino") < songs.indexOf("Amore in bicicletta"));
        // The context-free top-songs call must return exactly the same body as the home list.
        assertEquals(read(LyricsConnection.getInputStreamTopSong()), songs);

        // Clearing here keeps the album request from being matched against the songs request made
        // above.
        server.clear();
        String albums = read(LyricsConnection.getInputStreamTopAlbum());
        assertEquals("albums", last("/top.php").param("action"));
        assertTrue(albums.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<risposta><album id=\"11\""));

        server.clear();
        String artists = read(LyricsConnection.getInputStreamTopArtist());
        assertEquals("artisti", last("/top.php").param("action"));
        assertTrue(artists.indexOf("Luca Marino") < artists.indexOf("Elena Costa"));
        assertTrue(artists.contains("foto=\"o\""));
    }

    @Test
    public void searchesMatchTheirKeyword() throws Exception {
        String songs = read(LyricsConnection.getInputStreamSearchSong("amore a"));
        assertEquals("1", last("/ricerca.php").param("action"));
        assertEquals("amore a", last("/ricerca.php").param("keyword"));
        assertTrue(songs.contains("Amore a metà"));
        // The keyword is matched as a whole phrase: "amore a" finds "Amore a metà" but not a title
        // that only shares the first word.
        assertFalse(songs.contains("Amore lento"));

        assertTrue(read(LyricsConnection.getInputStreamSearchAlbum("mare")).contains("<album id=\"12\""));
        assertTrue(read(LyricsConnection.getInputStreamSearchArtist("neri")).contains("<artista id=\"5\""));

        String all = read(LyricsConnection.getInputStreamSearchAll("marino"));
        // Action codes differ by kind of search; "5" is the combined search, whose answer mixes
        // artist and song elements.
        assertEquals("5", last("/ricerca.php").param("action"));
        assertTrue(all.contains("<artista id=\"1\""));
        assertTrue(all.contains("<canzone id=\"107\""));
        // A search with no hits still answers with an XML declaration and an empty risposta
        // element, not an empty body.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<risposta></risposta>",
                read(LyricsConnection.getInputStreamSearchAll("nessuno")));
    }

    @Test
    public void albumAndArtistById() throws Exception {
        String album = read(LyricsConnection.getInputStreamAlbum("12"));
        // Album and artist lookups send the id under different parameter names and to different
        // scripts.
        assertEquals("12", last("/album.php").param("id_album"));
        assertTrue(album.contains("anno=\"2008\""));
        assertTrue(album.contains("<canzone id=\"105\"") && album.contains("<canzone id=\"107\""));
        assertFalse(album.contains("<canzone id=\"101\""));

        String artist = read(LyricsConnection.getInputStreamArtist("1"));
        assertEquals("1", last("/artista_new.php").param("id_artista"));
        assertTrue(artist.contains("<album id=\"11\"") && artist.contains("<album id=\"12\""));
        assertTrue(artist.contains("<canzone id=\"104\""));

        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<risposta></risposta>",
                read(LyricsConnection.getInputStreamArtist("99")));
    }

    @Test
    public void syncedLyricsById() throws Exception {
        loggedIn(7);
        Song song = new Song();
        song.idSong = "101";
        // The parser writes title, artist, text, sync flag and time marks into the Song given to
        // it.
        HandleXml.parseTesto(LyricsConnection.getInputStreamLyrics(context, "101"), song, true);

        Call call = last("/testo.php");
        assertEquals("101", call.param("id_testo"));
        // The context overload sends s=2 and version 227 along with the stored user's id; no
        // translation comes back, so traduzione stays null.
        assertEquals("2", call.param("s"));
        assertEquals("7", call.param("id_utente"));
        assertEquals("227", call.param("version"));
        assertEquals("Strade di sera", song.titolo);
        assertEquals("Luca Marino", song.artista.nome);
        assertTrue(song.testo.startsWith("Le strade di sera si accendono piano\nle luci dei bar"));
        assertTrue(song.sync);
        // Five time marks, one every 4000 ms, are parsed into the tempi list in order.
        assertEquals(Arrays.asList(0, 4000, 8000, 12000, 16000), song.tempi);
        assertNull(song.traduzione);
    }

    @Test
    public void lyricsByTitleAsThePlayerAsks() throws Exception {
        Song song = new Song();
        song.titolo = "summer rain";
        song.artista.nome = "le onde";
        song.path = "/sdcard/Music/summer.mp3";
        // This overload sends s as the number given, here 3, while the Song keeps its local path
        // across parsing.
        HandleXml.parseTesto(LyricsConnection.getInputStreamLyricsTitle(context, song.titolo, song.artista.nome, 3), song, true);

        Call call = last("/testo.php");
        // Spaces become hyphens before sending; the parsed reply then replaces the lowercase title
        // and artist with the server's capitalized forms.
        assertEquals("summer-rain", call.param("titolo"));
        assertEquals("le-onde", call.param("artista"));
        assertEquals("3", call.param("s"));
        assertEquals("Summer Rain", song.titolo);
        assertEquals("Le Onde", song.artista.nome);
        assertEquals("/sdcard/Music/summer.mp3", song.path);
        assertTrue(song.testo.startsWith("Summer rain on the window"));
        assertFalse(song.sync);
        assertNull(song.tempi);
        assertTrue(song.traduzione.startsWith("Pioggia d'estate"));

        // special characters travel as the client's tokens: "Il treno (per Bologna)", "Mare d'inverno"
        Song treno = HandleXml.parseTesto(LyricsConnection.getInputStreamLyricsTitle("Il treno (per Bologna)",
                "Luca Marino", "udid"), new Song(), true);
        // Brackets are sent as [pars] and [pard] tokens, and this overload, taking a device id
        // instead of a context, sends s=4.
        assertEquals("Il-treno-[pars]per-Bologna[pard]", last("/testo.php").param("titolo"));
        assertEquals("4", last("/testo.php").param("s"));
        assertTrue(treno.testo.startsWith("Il treno per Bologna"));

        // characters the tokens leave as they are travel whole too
        LyricsConnection.getInputStreamLyricsTitle(context, "Tu & io = 100% #1", "Noi", 3).close();
        // Only # is turned into a token ([canc]); &, = and % stay, and since the parameter still
        // decodes to this full string they were escaped in the URL rather than splitting it.
        assertEquals("Tu-&-io-=-100%-[canc]1", last("/testo.php").param("titolo"));
        assertEquals("Noi", last("/testo.php").param("artista"));

        // a song the server lacks keeps its own title and has no lyrics
        Song unknown = new Song();
        unknown.titolo = "Sconosciuta";
        unknown.artista.nome = "Nessuno";
        unknown.testo = "vecchio testo";
        HandleXml.parseTesto(LyricsConnection.getInputStreamLyricsTitle(context, unknown.titolo, unknown.artista.nome, 3), unknown, true);
        // An empty answer clears the old text to null while the title set by the caller survives.
        assertNull(unknown.testo);
        assertEquals("Sconosciuta", unknown.titolo);
    }

    @Test
    public void loginGivesEachTokenItsUser() throws Exception {
        String first = read(LyricsConnection.loginAngolo("token-a", "", 0));
        Call call = last("/community.php");
        // Login goes over a secure connection as a POST; an empty auth code is still sent as an
        // empty parameter, and os is "1".
        assertTrue(call.secure);
        assertEquals("POST", call.method);
        assertEquals("registrazione", call.param("action"));
        assertEquals("token-a", call.param("token"));
        assertEquals("", call.param("auth"));
        assertEquals("0", call.param("platform"));
        assertEquals("1", call.param("os"));

        // tokens and codes travel whole, whatever their characters
        String other = read(LyricsConnection.loginAngolo("token-b+/=&x", "code-b&c=1", 1));
        // Plus, slash, equals and ampersand in the token and code reach the server unchanged, so
        // the POST body was form-encoded.
        assertEquals("code-b&c=1", server.await(c -> "token-b+/=&x".equals(c.param("token"))).param("auth"));
        // Logging in again with the same token yields the same answer; a second token yields a
        // different user.
        assertEquals(first, read(LyricsConnection.loginAngolo("token-a", "", 0)));
        assertFalse(first.equals(other));
        assertTrue(first.contains("<utente id=\""));
    }

    @Test
    public void favouritesAreKeptPerUser() throws Exception {
        loggedIn(1001);
        // Favourite ids go out as one comma-separated string for the stored user.
        assertTrue(LyricsConnection.sincronizzaPreferiti(context, "101,201"));
        Call sync = last("/community.php");
        assertEquals("POST", sync.method);
        assertEquals("inseriscipreferito", sync.param("action"));
        assertEquals("1001", sync.param("id_utente"));
        assertEquals("101,201", sync.param("id_testi"));

        assertTrue(LyricsConnection.inserisciPreferito(context, "301", true));
        // true adds a favourite, false removes it with the rimuovipreferito action and a single
        // id_testo.
        assertTrue(LyricsConnection.inserisciPreferito(context, "101", false));
        Call removed = server.await(c -> "rimuovipreferito".equals(c.param("action")));
        assertEquals("101", removed.param("id_testo"));

        // Posting an insert with id_testo=0 reads back the list the server holds: 101 is gone
        // after its removal, 201 and 301 remain, and user 1002 has none.
        String saved = read(LyricsConnection.sendDataCommunityServer("action=inseriscipreferito&id_utente=1001&id_testo=0"));
        assertFalse(saved.contains("id=\"101\""));
        assertTrue(saved.contains("id=\"201\"") && saved.contains("id=\"301\""));
        assertFalse(read(LyricsConnection.sendDataCommunityServer("action=inseriscipreferito&id_utente=1002&id_testo=0"))
                .contains("<canzone"));
    }

    @Test
    public void subscriptionMusicIdAndRegistrationId() throws Exception {
        loggedIn(1001);
        assertTrue(LyricsConnection.invioAbbonamento(context, 2, 1700000000000L));
        Call subscription = server.await(c -> "abbonamento".equals(c.param("action")));
        assertEquals("1001", subscription.param("id_utente"));
        assertEquals("2", subscription.param("abbonamento"));
        // The millisecond timestamp is sent as its plain decimal digits.
        assertEquals("1700000000000", subscription.param("timestamp"));

        assertTrue(LyricsConnection.invioMusicID(context, "Caffè alle sette", "Davide Russo"));
        Call musicId = server.await(c -> "musicid".equals(c.param("action")));
        // The accented title arrives intact, so non-ASCII text survives the encoding.
        assertEquals("Caffè alle sette", musicId.param("titolo"));
        assertEquals("Davide Russo", musicId.param("artista"));
        assertEquals("1", musicId.param("os"));

        // No result is returned here, so the test waits for the request to show up on the server.
        LyricsConnection.sendRegistrationIdToBackend("reg-1", "1001", "2.2.7", "device-1");
        Call token = server.await(c -> "token-android".equals(c.param("action")));
        assertEquals("reg-1", token.param("token"));
        assertEquals("device-1", token.param("id_dispositivo"));
        assertEquals("2.2.7", token.param("versione"));
        // ln again comes from the default locale set in setUp.
        assertEquals("it", token.param("ln"));
    }

    @Test
    public void reportsAreSentAsGets() throws Exception {
        LyricsConnection.sendSyncLyrics("101", new ArrayList<>(Arrays.asList(0, 4100, 8200)), "udid-1", 215, 1001);
        Call sync = last("/sync.php");
        assertEquals("GET", sync.method);
        // Sync times are joined with hyphens: 0, 4100 and 8200 become "0-4100-8200".
        assertEquals("0-4100-8200", sync.param("tempi"));
        assertEquals("101", sync.param("id_testo"));
        assertEquals("215", sync.param("durata"));
        assertEquals("1001", sync.param("id_utente"));

        LyricsConnection.sendWrongLyrics("101", "udid-1", 1001);
        assertEquals("GET", last("/").method);
        // With a null device id no request goes out, which the count of one call to "/" below
        // confirms.
        LyricsConnection.sendWrongLyrics("101", null, 1001);

        LyricsConnection.sendAppDayLog("udid-1", "2.2.7", 1001);
        Call day = last("/iscritti_appdelgiorno.php");
        assertEquals("GET", day.method);
        assertEquals("udid-1", day.param("id_dispositivo"));
        assertEquals("it", day.param("ln"));
        assertEquals(1, server.calls().stream().filter(c -> c.path.equals("/")).count());

        read(LyricsConnection.getInputStreamProva(503));
        // The number given picks the page requested, 503 leading to /503_maintenance.php.
        assertNotNull(last("/503_maintenance.php"));
    }

    @Test
    public void adTagForPhoneAndTablet() throws Exception {
        String phone = read(LyricsConnection.getTagForAd(context, false, "2.2.7"));
        Call call = last("/ad.php");
        assertEquals("android", call.param("os"));
        // The tablet flag goes out as 0 or 1, and the server answers with a 320x50 phone banner or
        // a 728x90 tablet one.
        assertEquals("0", call.param("tablet"));
        assertEquals("2.2.7", call.param("version"));
        assertTrue(phone.contains("<banner w=\"320\" h=\"50\""));
        assertTrue(read(LyricsConnection.getTagForAd(context, true, "2.2.7")).contains("<banner w=\"728\" h=\"90\""));
    }

    @Test
    public void facebookPermissionsList() throws Exception {
        String permissions = read(LyricsConnection.getInputStreamFacebookPermissions());
        assertNotNull(last("/permessi_facebook.txt"));
        // The permissions file is one comma-separated line, split here into its four names in
        // order.
        assertEquals(Arrays.asList("public_profile", "user_friends", "email", "user_birthday"),
                Arrays.asList(permissions.split(",")));
    }

    /** Records the messages the library hands to its caller's handler. */
    private static final class Recorder extends Handler {
        /**
         * Filled on the main thread only, as the looper dispatches each message.
         */
        final List<Message> messages = new ArrayList<>();

        Recorder() {
            // Bound to the main looper so the test controls delivery by idling it.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message message) {
            // A copy is kept because the looper recycles the original once handleMessage returns.
            messages.add(Message.obtain(message));
        }

        Message await() throws InterruptedException {
            // Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 s, give the
            // library's background work time to post; if nothing arrives, get(0) throws and fails
            // the test.
            for (int i = 0; i < 500 && messages.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return messages.get(0);
        }
    }

    @Test
    public void checkConnectionTellsTheHandler() throws Exception {
        Recorder connected = new Recorder();
        LyricsConnection.checkConnection(context, connected);
        // arg1 is 0 with the default active network and 1 once that network is removed below.
        assertEquals(0, connected.await().arg1);

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Recorder offline = new Recorder();
        LyricsConnection.checkConnection(context, offline);
        assertEquals(1, offline.await().arg1);
    }

    @Test
    public void errorCheckHandsOnTheServerNotice() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        Recorder notice = new Recorder();
        LyricsConnection.errorCheck(context, notice);
        // With an English locale the notice arrives in obj as a title and message pair, and the
        // request carries ln=en.
        assertArrayEquals(new String[]{"Maintenance", "The lyrics service will be back in a few minutes."},
                (String[]) notice.await().obj);
        assertEquals("en", last("/errore.php").param("ln"));

        Locale.setDefault(Locale.ITALIAN);
        Recorder none = new Recorder();
        LyricsConnection.errorCheck(context, none);
        // Under Italian the server has no notice, so the message still arrives but with a null
        // obj.
        assertNull(none.await().obj);
    }

    @Test
    public void aNon200AnswerIsRetriedAndLogged() throws Exception {
        try {
            // The method lets the FileNotFoundException of a 404 reach the caller, after retrying
            // and logging.
            LyricsConnection.getDataFromServer("http://app.lyrics-backend.example/sparito.php?x=1", null, "GET");
            fail("a 404 answer has no body to read");
        } catch (FileNotFoundException expected) {
            // getInputStream throws on 4xx
        }
        // Two requests to the path show one retry after the first failure.
        assertEquals(2, server.calls().stream().filter(c -> c.path.equals("/sparito.php")).count());
        Call log = last("/log.php");
        assertEquals("POST", log.method);
        assertEquals("404", log.param("httpcode"));
        assertEquals("http://app.lyrics-backend.example/sparito.php?x=1", log.param("url"));
        // The log POST carries the status code, the full URL asked for and the status message as
        // output.
        assertEquals("Not Found", log.param("output"));
    }
}
