/*
 * Checks that reporting posts session, install and error events to GameHost's server. It also
 * checks that a session end made while offline is kept in the saved event queue and sent once
 * connectivity returns. count matches every recorded event on its request path, and awaitCount
 * idles the main looper until the wanted count is reached or about 10 seconds pass. The server's
 * record is cleared first, so counts start at zero.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvator.bfglib.bfgSettings;
import com.telvator.mcgooglef2p.GameHost;
import com.telvator.mcgooglef2p.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** Same Robolectric config as MainActivityTest: it starts MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportingTest {
    private static List<Object> events() throws Exception {
        return GameHost.server().received("events");
    }

    /** How many events posted to a path ending in the given endpoint (and app id) have reached the server. */
    private static int count(String endpoint) throws Exception {
        int n = 0;
        // Iterates over a copy made by toArray, so events the server adds meanwhile don't disturb
        // the loop.
        for (Object event : events().toArray()) {
            // This is a substring match, so the endpoint must be specific:
            // "/reporting/sessionStart/v1/" matches no sessionEnd path.
            if (((Map<?, ?>) event).get("path").toString().contains(endpoint)) {
                n++;
            }
        }
        return n;
    }

    private static void awaitCount(String endpoint, int n) throws Exception {
        for (int i = 0; i < 500 && count(endpoint) < n; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Asserts equality, not at-least, so a duplicate post also fails the test.
        assertEquals(endpoint, n, count(endpoint));
    }

    @Test
    public void sessionAndErrorEventsReachTheServerAndWaitInTheQueueWhileOffline() throws Exception {
        StandInServer server = GameHost.server();
        // The server is static in GameHost and shared by the tests in the process, so events from
        // earlier tests are removed.
        server.received("events").clear();
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class);
        GameHost.start(game);
        awaitCount("/reporting/sessionStart/v1/", 1);
        // The first launch reports the install.
        awaitCount("/reporting/install/v1/", 1);
        Hashtable<String, Object> error = new Hashtable<>();
        error.put("code", 7);
        bfgReporting.sharedInstance().logGenericError("saveFailed", error);
        awaitCount("/telemetry/error/v1/", 1);

        // Offline the session end waits in the saved queue; back online it is sent.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(connectivity);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network info the connectivity manager reports the device as offline.
        shadow.setActiveNetworkInfo(null);
        bfgReporting.sharedInstance().sendSessionEnd();
        // Waits up to about 2 seconds for the session end to be written into the eventQueue
        // setting; the looper is not idled here.
        for (int i = 0; i < 100 && !bfgSettings.getString("eventQueue", "").contains("sessionEnd"); i++) {
            Thread.sleep(20);
        }
        assertTrue(bfgSettings.getString("eventQueue", ""), bfgSettings.getString("eventQueue", "").contains("\"eventType\":\"sessionEnd\""));
        // The 200 ms pause gives a wrongly sent event time to reach the server before the test
        // asserts that none did.
        Thread.sleep(200);
        assertEquals(0, count("/reporting/sessionEnd/v1/"));
        shadow.setActiveNetworkInfo(online);
        // Broadcasting the change lets the connectivity receiver that GameHost registered notice
        // the restored network.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitCount("/reporting/sessionEnd/v1/", 1);

        // A session that never sent its end: the next session start sends it.
        bfgReporting.sharedInstance().sendSessionStartEvent();
        awaitCount("/reporting/sessionStart/v1/", 2);
        // A second start with no end sent since the previous start; the second sessionEnd expected
        // below comes from this call.
        bfgReporting.sharedInstance().sendSessionStartEvent();
        awaitCount("/reporting/sessionEnd/v1/", 2);
        game.pause().stop();
    }
}
