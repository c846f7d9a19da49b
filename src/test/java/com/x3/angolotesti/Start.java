package com.x3.angolotesti;

import com.calretro.sdk.analytics.ShinyAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
            default:
                throw new IllegalArgumentException("-Dapp=" + app + ": one of analytics");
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
}
