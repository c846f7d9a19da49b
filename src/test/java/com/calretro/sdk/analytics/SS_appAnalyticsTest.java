/*
 * Robolectric test of where SS_appAnalytics sends its calls. Each test starts the local server,
 * clears its recorded calls and resets the SDK statics. The test then drives one instance with a
 * custom host and path and checks the recorded requests by their CODE parameter: 001 for start,
 * 002 for a view, 004 for an event and 005 for stop. A second instance without a custom URL must
 * reach the SDK's default host over https.
 */
package com.calretro.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.List;

import stub.StandInServer;
import stub.StandInServer.Call;

@RunWith(RobolectricTestRunner.class)
public class SS_appAnalyticsTest {

    private StandInServer server;

    @Before
    public void setUp() {
        server = StandInServer.start();
        server.clear();
        // Reset after the server is up, so no agent, database or client from an earlier test is
        // reused.
        SdkState.reset();
    }

    @Test
    public void sessionAndViewsGoToTheCustomUrl() {
        SS_appAnalytics analytics = new SS_appAnalytics(RuntimeEnvironment.getApplication(), "utente", "testi",
                "http://app.analytics.example", "cgi-bin/custom.cgi");
        analytics.start();
        LinkedHashMap<String, String> view = new LinkedHashMap<>();
        view.put("VIEW", "Album");
        view.put("CAT", "Catalogo");
        view.put("PAG", "AlbumActivity");
        analytics.sendView(view);
        LinkedHashMap<String, String> incomplete = new LinkedHashMap<>();
        incomplete.put("EVENT", "senza valore");
        // This map has no VALUE; the checks below expect it not to be sent, so only the play event
        // arrives.
        analytics.sendEvent(incomplete);
        analytics.sendEvent("play", "1");
        analytics.stop();

        // The custom base URL and path are split into host and path; the app name gets the suffix
        // -android.
        Call start = server.await(c -> "001".equals(c.param("CODE")));
        assertEquals("app.analytics.example", start.host);
        assertEquals("/cgi-bin/custom.cgi", start.path);
        assertEquals("utente", start.param("USER"));
        assertEquals("testi-android", start.param("APP"));
        Call page = server.await(c -> "002".equals(c.param("CODE")));
        assertEquals("Album", page.param("VIEW"));
        assertEquals("Catalogo", page.param("CAT"));
        assertEquals("AlbumActivity", page.param("PAG"));
        server.await(c -> "005".equals(c.param("CODE")));
        // Asks the server for two 004 calls and expects only one.
        List<Call> events = server.await(c -> "004".equals(c.param("CODE")), 2);
        assertEquals(1, events.size());
        assertEquals("play", events.get(0).param("EVENT"));
        // Every recorded call used the custom path, not only the awaited ones.
        assertTrue(server.calls().stream().allMatch(c -> c.path.equals("/cgi-bin/custom.cgi")));

        // without a custom URL the SDK's own server is reached over https
        new SS_appAnalytics(RuntimeEnvironment.getApplication(), "utente", "testi").start();
        // Matched on the host as well, since the first instance already sent a 001.
        Call secure = server.await(c -> "001".equals(c.param("CODE")) && c.host.equals("app.shinystat.com"));
        assertEquals("/cgi-bin/shinystatm.cgi", secure.path);
        assertTrue(secure.secure);
    }
}
