/*
 * Checks the multi-agent analytics wrapper against a local server that records each request,
 * matching calls by their CODE and APP parameters. Each test clears the server's log and the SDK's
 * shared state, drives the static API, then waits for the requests it expects. The first test
 * shows several things: the unnamed main agent and a named one open separate sessions with
 * different GUIDs, pages and events go to the app they name, and the single-agent API stays
 * uninitialized afterwards. The second shows that a beacon call before setup initializes nothing.
 */
package com.calretro.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import stub.StandInServer;
import stub.StandInServer.Call;

@RunWith(RobolectricTestRunner.class)
public class ShinyMultiAnalyticsTest {

    private StandInServer server;

    @Before
    public void setUp() {
        server = StandInServer.start();
        server.clear();
        // Static SDK state outlives a test, so it is reset here before any setup call.
        SdkState.reset();
    }

    @Test
    public void eachAgentSendsUnderItsOwnApp() {
        ShinyMultiAnalytics.setup(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList("radio", null, "radio")));
        ShinyMultiAnalytics.startSession();
        ShinyMultiAnalytics.startSession("radio");
        ShinyMultiAnalytics.startSession("unknown");
        ShinyMultiAnalytics.sendPage("Testo", "Lyrics", "Home", "radio");
        ShinyMultiAnalytics.sendEvent("main", "event");

        Call main = server.await(c -> "001".equals(c.param("CODE")) && "angolotesti-android".equals(c.param("APP")));
        Call radio = server.await(c -> "001".equals(c.param("CODE")) && "angolotesti_x_radio-android".equals(c.param("APP")));
        assertNotEquals(main.param("GUID"), radio.param("GUID"));
        Call page = server.await(c -> "002".equals(c.param("CODE")));
        assertEquals("angolotesti_x_radio-android", page.param("APP"));
        assertEquals("Testo", page.param("PAG"));
        assertEquals("Lyrics", page.param("CAT"));
        assertEquals("Home", page.param("VIEW"));
        assertEquals("angolotesti-android", server.await(c -> "004".equals(c.param("CODE"))).param("APP"));
        // Asking for up to three session starts finds two, main and radio: the duplicate "radio"
        // entry, the null and the unknown name open nothing more.
        assertEquals(2, server.await(c -> "001".equals(c.param("CODE")), 3).size());
        assertTrue(ShinyMultiAnalytics.isSessionOpened("radio"));
        assertFalse(ShinyMultiAnalytics.isSessionOpened("unknown"));

        // one process holds either the multi-account agent or the single one
        ShinyAnalytics.setup(RuntimeEnvironment.getApplication());
        assertFalse(ShinyAnalytics.isInitialized());
    }

    @Test
    public void aBeaconCallBeforeSetupLeavesTheSetupToTheApp() {
        ShinyMultiAnalytics.enterBeaconRegion(RuntimeEnvironment.getApplication(), new ShinyBeaconRegion("uuid", "7", "9"));
        assertFalse(ShinyMultiAnalytics.isInitialized());

        ShinyMultiAnalytics.setup(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList("radio")));
        ShinyMultiAnalytics.startSession("radio");
        assertNotNull(server.await(c -> "001".equals(c.param("CODE")) && "angolotesti_x_radio-android".equals(c.param("APP"))));
    }
}
