/*
 * Robolectric tests for the static ShinyAnalytics agent against a local server that records each
 * request. setUp starts and clears that server, resets the SDK's statics through SdkState and
 * calls setup, so every test begins with a new agent. Calls are told apart by their CODE
 * parameter, and code() waits for one with a given code. The tests cover the first start and
 * session, page views, events, advertising and stop. They also cover opt-out kept across agents,
 * offline storage replayed in order, the attempt count when the collector cannot be reached, and
 * beacon calls to a separate host.
 */
package com.calretro.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calretro.sdk.internal.analytics.task.FlushOfflineCallsState;
import com.calretro.sdk.internal.data.helper.OfflineCallDataHelper;
import com.calretro.sdk.internal.data.model.OfflineCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import stub.StandInServer;
import stub.StandInServer.Call;

@RunWith(RobolectricTestRunner.class)
public class ShinyAnalyticsTest {

    private StandInServer server;
    private Context context;

    @Before
    public void setUp() {
        server = StandInServer.start();
        server.clear();
        // Cleared after the server starts and before setup, so setup builds a new agent instead of
        // finding one from another test.
        SdkState.reset();
        context = RuntimeEnvironment.getApplication();
        ShinyAnalytics.setup(context);
    }

    /**
     * Waits on the server for a call with this CODE and returns it.
     */
    private Call code(String code) {
        return server.await(c -> code.equals(c.param("CODE")));
    }

    @Test
    public void setupFromManifestFirstStartAndSession() throws InterruptedException {
        // The setup in setUp must already have initialised the agent.
        assertTrue(ShinyAnalytics.isInitialized());
        ShinyAnalytics.startSession();

        // The 000 call on this first start carries NEW=1, OPT-OUT=0 and a GUID beginning with SS_.
        Call first = code("000");
        assertEquals("app.analytics.example", first.host);
        assertEquals("/cgi-bin/analyticsm.cgi", first.path);
        assertTrue(first.secure);
        assertEquals("angolotesti", first.param("USER"));
        assertEquals("angolotesti-android", first.param("APP"));
        assertEquals("1", first.param("NEW"));
        assertEquals("0", first.param("OPT-OUT"));
        assertTrue(first.param("GUID").startsWith("SS_"));

        Call start = code("001");
        // The start call 001 reuses the GUID of the 000 and adds a session id.
        assertEquals(first.param("GUID"), start.param("GUID"));
        assertNotNull(start.param("SESSION"));
        assertEquals("Android", start.param("OS"));
        assertEquals("2.2.7", start.param("VER"));
        // the agent marks the session open once the 001 is handed to the client
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds; the assertion after the loop fails if the flag never turns
        // true.
        while (!ShinyAnalytics.isSessionOpened() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(ShinyAnalytics.isSessionOpened());

        // a second setup keeps the agent; a second start on the open session is only logged
        ShinyAnalytics.setup(context);
        ShinyAnalytics.startSession();
        ShinyAnalytics.stopSession();
        // Waiting for the stop first gives a second 001 time to arrive before the count.
        code("005");
        // Asks for two 001 calls and expects only one.
        assertEquals(1, server.await(c -> "001".equals(c.param("CODE")), 2).size());
    }

    @Test
    public void pageEventAdvertisingAndStop() {
        ShinyAnalytics.startSession();
        ShinyAnalytics.sendPage("LoginOpenActivity", "Activity", "Login Screen");
        ShinyAnalytics.sendEvent("community_login", "login_start");
        ShinyAnalytics.sendAdvImpression("banner", "estate");
        ShinyAnalytics.sendAdvClick("banner", "estate");
        ShinyAnalytics.stopSession();

        // The later calls must carry this session id.
        String session = code("001").param("SESSION");
        Call page = code("002");
        assertEquals(session, page.param("SESSION"));
        assertEquals("LoginOpenActivity", page.param("PAG"));
        assertEquals("Activity", page.param("CAT"));
        assertEquals("Login Screen", page.param("VIEW"));
        assertEquals("start", page.param("OP"));

        Call event = code("004");
        assertEquals("community_login", event.param("EVENT"));
        assertEquals("login_start", event.param("VALUE"));
        Call impression = code("008");
        assertEquals("banner", impression.param("ADV_IMP"));
        assertEquals("estate", impression.param("CAMPAIGN"));
        Call click = code("009");
        assertEquals("banner", click.param("ADV_CLICK"));
        assertEquals("estate", click.param("CAMPAIGN"));

        Call stop = code("005");
        // The stop carries END=1 and the last page sent: OP is its PAG (LoginOpenActivity) and OV
        // its VIEW (Login Screen).
        assertEquals("1", stop.param("END"));
        assertEquals(session, stop.param("SESSION"));
        assertEquals("LoginOpenActivity", stop.param("OP"));
        assertEquals("Login Screen", stop.param("OV"));
    }

    @Test
    public void pageViewWithoutOpenSessionIsNotSent() {
        // Sent before startSession, so no 002 may ever be recorded for it.
        ShinyAnalytics.sendPage("Home", "Activity", "Home Screen");
        ShinyAnalytics.startSession();
        code("001");
        ShinyAnalytics.sendEvent("after", "start");
        // Waiting for the 004 gives a stray 002 time to arrive before the check.
        code("004");
        assertTrue(server.calls().stream().noneMatch(c -> "002".equals(c.param("CODE"))));
    }

    @Test
    public void optOutIsKeptAcrossANewAgent() {
        ShinyAnalytics.startSession();
        ShinyAnalytics.setOptOut(true);
        // Opt-out is reported with code 010 and OPT-OUT=1; the counts at the end expect the event
        // and stop after it not to be sent.
        assertEquals("1", code("010").param("OPT-OUT"));
        ShinyAnalytics.sendEvent("hidden", "event");
        ShinyAnalytics.stopSession();

        // Drops the agents but keeps the database, so the opt-out must come back from storage.
        SdkState.forgetAgents();
        ShinyAnalytics.setup(context);
        assertTrue(ShinyAnalytics.isOptOut());
        // Started while opted out; the counts below expect no second 001 from it.
        ShinyAnalytics.startSession();
        ShinyAnalytics.setOptOut(false);
        // Matched on OPT-OUT=0 too, so the earlier 010 is not taken.
        assertNotNull(server.await(c -> "010".equals(c.param("CODE")) && "0".equals(c.param("OPT-OUT"))));
        assertFalse(ShinyAnalytics.isOptOut());
        ShinyAnalytics.sendEvent("visible", "event");
        code("004");

        // One 001 from the first start, one 004 from the visible event, and one 000: the new agent
        // does not report a first start again.
        List<Call> calls = server.calls();
        assertEquals(1, calls.stream().filter(c -> "001".equals(c.param("CODE"))).count());
        assertEquals(1, calls.stream().filter(c -> "004".equals(c.param("CODE"))).count());
        assertEquals(1, calls.stream().filter(c -> "000".equals(c.param("CODE"))).count());
    }

    @Test
    public void storedCallsAreFlushedInOrderAcrossBatches() throws InterruptedException {
        ShinyAnalytics.startSession();
        code("001");
        // While offline the 150 events are stored instead of sent.
        ShinyAnalytics.setOffline(true);
        for (int i = 0; i < 150; i++) {
            ShinyAnalytics.sendEvent("offline", Integer.toString(i));
        }
        ShinyAnalytics.setOffline(false);
        // back online but without a network: stored as well
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the next call is stored even though the agent is online.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ShinyAnalytics.sendEvent("nonetwork", "stored");
        // Waits until all 151 calls are stored and no flush of stored calls is running, so the
        // check below sees the final state.
        while (OfflineCallDataHelper.getCount() < 151
                || FlushOfflineCallsState.getInstance().mStoredFlushInProgress.get()) {
            Thread.sleep(20);
        }
        // No call with an EVENT parameter reached the server while the calls were stored.
        assertTrue(server.calls().stream().noneMatch(c -> c.param("EVENT") != null));

        // Restoring the network lets the next call start a flush of the stored ones.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        ShinyAnalytics.sendEvent("online", "again");
        // Replayed calls carry OFFLINE=1; 151 are awaited: the 150 offline events and the
        // no-network one.
        List<Call> replayed = server.await(c -> "1".equals(c.param("OFFLINE")), 151);
        List<String> values = new ArrayList<>();
        for (Call call : replayed) {
            if ("offline".equals(call.param("EVENT"))) {
                values.add(call.param("VALUE"));
            }
        }
        // The offline values must come back in send order, 0 to 149.
        assertEquals(150, values.size());
        for (int i = 0; i < 150; i++) {
            assertEquals(Integer.toString(i), values.get(i));
        }
        // The no-network call was stored last, so it is replayed last, at index 150.
        assertEquals("nonetwork", replayed.get(150).param("EVENT"));
        // The call that started the flush goes out live, without OFFLINE.
        assertNotNull(server.await(c -> "online".equals(c.param("EVENT")) && c.param("OFFLINE") == null));
    }

    @Test
    public void aStoredCallIsKeptWhileTheCollectorCannotBeReached() throws Exception {
        ShinyAnalytics.startSession();
        code("001");
        ArrayList<ShinyBeacon> beacons = new ArrayList<>();
        beacons.add(new ShinyBeacon("uuid", "7", "9"));
        Runnable[] stores = {() -> ShinyAnalytics.sendEvent("offline", "get"), () -> ShinyAnalytics.sendBeacons(beacons)};
        // The same round runs twice: first with a stored event (004), then with stored ranged
        // beacons (013).
        String[] codes = {"004", "013"};
        for (int i = 0; i < 2; i++) {
            ShinyAnalytics.setOffline(true);
            stores[i].run();
            ShinyAnalytics.setOffline(false);
            // Waits for the call to be stored; the previous round leaves the store empty.
            while (OfflineCallDataHelper.getCount() < 1) {
                Thread.sleep(20);
            }

            // the next call starts the flush while nothing answers where the proxy points: the call stays, tried once
            String port = System.getProperty("https.proxyPort");
            // Port 0 binds a free port and closing the socket leaves it unused, so the proxy
            // connection is refused.
            try (ServerSocket closed = new ServerSocket(0)) {
                System.setProperty("https.proxyPort", Integer.toString(closed.getLocalPort()));
            }
            ShinyAnalytics.sendEvent("trigger", "flush");
            List<OfflineCall> stored;
            long end = System.currentTimeMillis() + 10000;
            do {
                Thread.sleep(20);
                stored = OfflineCallDataHelper.getBunch("angolotesti", 0, 10);
            } while (!stored.isEmpty() && stored.get(0).getAttempt() == 0 && System.currentTimeMillis() < end);
            // The proxy port is restored only after the flush has ended.
            while (FlushOfflineCallsState.getInstance().mStoredFlushInProgress.get()) {
                Thread.sleep(20);
            }
            System.setProperty("https.proxyPort", port);
            assertEquals(1, stored.size());
            // After one failed flush the call is still stored, with attempt 1.
            assertEquals(1, stored.get(0).getAttempt());

            // reachable again: the next call sends it
            ShinyAnalytics.sendEvent("online", "again");
            String code = codes[i];
            // The stored call is replayed under its own code with OFFLINE=1.
            assertNotNull(server.await(c -> code.equals(c.param("CODE")) && "1".equals(c.param("OFFLINE"))));
            // Waits for an empty store and an idle flush, so the next round starts clean.
            while (OfflineCallDataHelper.getCount() > 0 || FlushOfflineCallsState.getInstance().mStoredFlushInProgress.get()) {
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void beaconRegionsAndRangedBeacons() throws Exception {
        ShinyAnalytics.startSession();
        // Beacon calls must carry the GUID of the 000 call.
        String guid = code("000").param("GUID");
        ShinyAnalytics.enterBeaconRegion(new ShinyBeaconRegion("uuid", "7", "9"));
        ShinyAnalytics.exitBeaconRegion(context, new ShinyBeaconRegion("uuid", "7", "9"));
        ArrayList<ShinyBeacon> beacons = new ArrayList<>();
        beacons.add(new ShinyBeacon("uuid", "7", "9"));
        beacons.add(new ShinyBeacon("uuid", "8"));
        ShinyAnalytics.sendBeacons(beacons);

        Call enter = code("011");
        // Region calls go to the separate beacon host and path with the region's three ids.
        assertEquals("beacon.analytics.example", enter.host);
        assertEquals("/cgi-bin/beacon.cgi", enter.path);
        assertEquals(guid, enter.param("GUID"));
        assertEquals("uuid", enter.param("ID1"));
        assertEquals("7", enter.param("ID2"));
        assertEquals("9", enter.param("ID3"));
        Call exit = code("012");
        // The region exit 012 is a GET request.
        assertEquals("GET", exit.method);
        assertEquals("uuid", exit.param("ID1"));

        // ranged beacons have their own code
        Call ranged = code("013");
        // Ranged beacons are sent as a multipart POST whose data part holds JSON with a BEACONS
        // array.
        assertEquals("POST", ranged.method);
        assertEquals("beacon.analytics.example", ranged.host);
        assertEquals(guid, ranged.param("GUID"));
        assertTrue(ranged.headers.get("content-type").startsWith("multipart/form-data;boundary="));
        assertTrue(ranged.body.contains("Content-Disposition: form-data; name=\"data\""));
        // Takes the JSON object between the first '{' and the last '}' of the body.
        String json = ranged.body.substring(ranged.body.indexOf('{'), ranged.body.lastIndexOf('}') + 1);
        JSONArray sent = new JSONObject(json).getJSONArray("BEACONS");
        assertEquals(2, sent.length());
        // The beacons keep their list order, and the beacon built with two ids sends no ID3 key.
        assertEquals("9", sent.getJSONObject(0).getString("ID3"));
        assertEquals("8", sent.getJSONObject(1).getString("ID2"));
        assertFalse(sent.getJSONObject(1).has("ID3"));
    }
}
