/*
 * Tests rules of bfgMTSEventQueueManager and bfgVolley: what a full event queue keeps, that a key
 * event the server refused is kept and sent again, and which Volley request timeouts get replaced.
 * Queue contents are checked through the "eventQueue" string in bfgSettings. savedQueueOnce polls
 * that string because it may be written after the calls return. The server tests use
 * StandInServer, whose routes decide each reply.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EventQueueRulesTest {
    /**
     * Builds an event whose only set field is its type. The tests look for that type string in the
     * saved queue, and the key flag makes it a key event.
     */
    private static bfgReportableEvent event(String type, String path, boolean key) {
        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        params.eventType = type;
        return new bfgReportableEvent(params, path, key);
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 20 ms each round, until the saved
     * queue contains present and not absent. It returns the last read even if that condition never
     * held, so callers must still assert on the result.
     */
    private static String savedQueueOnce(String present, String absent) throws InterruptedException {
        String saved = "";
        for (int i = 0; i < 500 && !(saved.contains(present) && !saved.contains(absent)); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            saved = bfgSettings.getString("eventQueue", "");
        }
        return saved;
    }

    @Test
    public void aFullQueueDropsItsOldestPlainEventAndRefusesPlainOnesWhenOnlyKeyEventsRemain() throws Exception {
        bfgMTSEventQueueManager queue = bfgMTSEventQueueManager.sharedInstance();
        // P0000 is the only plain event ahead of K0001 to K1000, which makes 1001 events in all.
        // The test expects P0000 to be dropped to make room and L0000 to be refused because only
        // key events remain. Removing K0001 then leaves K0002 to K1000.
        queue.addEventToQueue(event("P0000", "", false));
        bfgReportableEvent first = event("K0001", "", true);
        queue.addEventToQueue(first);
        for (int i = 2; i <= 1000; i++) {
            queue.addEventToQueue(event(String.format("K%04d", i), "", true));
        }
        queue.addEventToQueue(event("L0000", "", false));
        queue.removeEventFromQueue(first);

        String saved = savedQueueOnce("K1000", "K0001");
        assertTrue(saved.contains("K1000") && saved.contains("K0002"));
        assertFalse(saved.contains("P0000"));
        assertFalse(saved.contains("L0000"));
    }

    public static class Failures {
        final List<Object> failed = new CopyOnWriteArrayList<>();

        public void failed(NSNotification note) {
            failed.add(((bfgReportableEvent) note.getObject()).getParams().eventType);
        }
    }

    @Test
    public void aKeyEventTheServerRefusedStaysQueuedAndIsSentAgain() throws Exception {
        Activity game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        bfgManager.initializeWithActivity(game, null);
        ShadowLooper.idleMainLooper();
        Failures failures = new Failures();
        // The handler casts the notification's object to bfgReportableEvent, so this notification
        // must carry the event itself.
        NSNotificationCenter.defaultCenter().addObserver(failures, "failed", bfgReporting.BFG_REPORTING_EVENT_FAILED_NOTIFICATION, null);
        StandInServer server = StandInServer.get();
        // The server has no /later route set yet in this test, and the failure notice for this
        // send is awaited below.
        bfgEventReporter.sharedInstance().reportEvent(event("keptEvent", server.url() + "/later/v1/app", true));
        for (int i = 0; i < 500 && !failures.failed.contains("keptEvent"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(savedQueueOnce("keptEvent", "-").contains("keptEvent"));

        // The server takes it now: the next send of the saved events delivers it and empties the queue.
        server.route("POST", "/later/.+", r -> {
            server.received("later").add(r.body);
            return new StandInServer.Reply(200, "{}");
        });
        bfgMTSEventQueueManager.sharedInstance().sendSavedEvents();
        // Waits for a saved queue that no longer holds the event, which means it was delivered and
        // removed.
        assertFalse(savedQueueOnce("[", "keptEvent").contains("keptEvent"));
        assertTrue(server.received("later").toString().contains("keptEvent"));
    }

    @Test
    public void aRequestOnVolleysDefaultPolicyWaitsAMinuteAndOneWithItsOwnPolicyKeepsIt() throws Exception {
        Activity game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        bfgManager.initializeWithActivity(game, null);
        ShadowLooper.idleMainLooper();
        String url = StandInServer.get().url() + "/nothing";
        // Neither request is awaited. The assertions read the policies right after queuing, so
        // whatever the address replies does not matter.
        StringRequest plain = new StringRequest(url, r -> { }, e -> { });
        StringRequest own = new StringRequest(url, r -> { }, e -> { });
        own.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0));
        bfgVolley.getInstance().addToRequestQueue(plain);
        bfgVolley.getInstance().addToRequestQueue(own);
        // Volley's own default timeout is 2500 ms, so the plain request reading 60000 shows that
        // addToRequestQueue replaced it. The own request's 5000 ms, with no retries and no
        // backoff, is left alone.
        assertEquals(60000, plain.getTimeoutMs());
        assertEquals(5000, own.getTimeoutMs());
    }
}
