package com.x3.angolotesti;

import com.calretro.sdk.analytics.ShinyAnalytics;
import com.dornenex.library.LyricsConnection;
import com.x3.angolotesti.entity.Song;
import com.x3.angolotesti.server.HandleXml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import javax.xml.parsers.DocumentBuilderFactory;

import stub.StandInServer;

/**
 * Runs one program or example under Robolectric with the stand-in server (README):
 * mvn -q -Pstart -Dapp=<name> test
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private final StandInServer server = StandInServer.start();

    @Test
    public void run() throws Exception {
        String app = System.getProperty("app", "");
        switch (app) {
            case "analytics":
                analytics();
                break;
            case "lyrics":
                lyrics(System.getProperty("word", "amore"));
                break;
            default:
                throw new IllegalArgumentException("-Dapp=" + app + ": one of analytics, lyrics");
        }
    }

    /** The analytics SDK's example: a session with a page view and an event. */
    private void analytics() {
        ShinyAnalytics.setup(RuntimeEnvironment.getApplication());
        ShinyAnalytics.startSession();
        ShinyAnalytics.sendPage("LoginOpenActivity", "Activity", "Login Screen");
        ShinyAnalytics.sendEvent("community_login", "login_start");
        ShinyAnalytics.stopSession();
        server.await(c -> "005".equals(c.param("CODE")));
        System.out.println("The stand-in server received:");
        for (StandInServer.Call call : server.calls()) {
            System.out.println("  " + call);
        }
    }

    /** The lyrics client's example: search a word, then fetch the first song's lyrics by its id. */
    private void lyrics(String word) throws Exception {
        Element found = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(LyricsConnection.getInputStreamSearchSong(word)).getDocumentElement();
        if (found.getElementsByTagName("canzone").getLength() == 0) {
            System.out.println("No song matches '" + word + "'");
            return;
        }
        String id = ((Element) found.getElementsByTagName("canzone").item(0)).getAttribute("id");
        Song song = HandleXml.parseTesto(LyricsConnection.getInputStreamLyrics(RuntimeEnvironment.getApplication(), id),
                new Song(), true);
        System.out.println(song.titolo + " - " + song.artista.nome + (song.sync ? " (synced)" : "") + "\n\n" + song.testo);
    }
}
