/*
 * Runs an interstitial placement through caching, showing, two overlay transitions and closing,
 * against GameHost's server. The scenario published for main_menu has two full-image overlays
 * whose buttons chain the start transition, next and close. The test waits for the game token and
 * Rave id, caches main_menu and an unknown placement that errors, shows main_menu, builds the
 * interstitial activity from the intent it started and taps its image twice. Heard records every
 * listener call and payload notification as a string that await polls for. dispatchTransitions
 * runs the queued TransitionDispatchService intents on threads so that the transition reports
 * reach the server.
 */
package com.telvator.bfglib.bfgInterstitials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.mcgooglef2p.GameHost;
import com.telvator.mcgooglef2p.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

/** Same Robolectric config as MainActivityTest: it starts MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlacementTest {
    /**
     * Each recorded call is a string of its kind, placement and id, such as "cached main_menu
     * spring"; clicks are not recorded.
     */
    public static class Heard implements bfgInterstitialManager.PlacementListener, bfgInterstitialManager.CacheListener {
        /**
         * Copy-on-write, so await can scan the list while callbacks add to it.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        public void onShown(String placement, String scenarioId) { calls.add("shown " + placement + " " + scenarioId); }
        public void onClicked(String placement, String channelSourceId) { }
        public void onDismissed(String placement, String channelSourceId) { calls.add("dismissed " + placement); }
        public void onError(String placement, Exception e) { calls.add("error " + placement + " " + e.getMessage()); }
        public void onCompletion(String placement, String scenarioId) { calls.add("cached " + placement + " " + scenarioId); }
        /**
         * Invoked by name through NSNotificationCenter (the "payload" selector registered in the
         * test) and records the notification's object; the test expects "coins", the en entry of
         * the scenario's payload.
         */
        public void payload(NSNotification note) { calls.add("payload " + note.getObject()); }
    }

    private static void put(String url, String body) throws Exception {
        HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The server must answer the PUT with 204.
        assertEquals(204, put.getResponseCode());
    }

    /**
     * Up to 500 rounds of idling the main looper and sleeping 20 ms; the final assert fails with
     * the list's contents if the item never appears.
     */
    private static void await(List<?> list, Object item) throws InterruptedException {
        for (int i = 0; i < 500 && !list.contains(item); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(list + " lacks " + item, list.contains(item));
    }

    /**
     * (160, 240) is the centre of the 320x480 image in image coordinates; the image matrix maps it
     * to where the image is drawn in the view, inside the button that covers the whole image.
     */
    private static void tapMiddle(ImageView view) {
        float[] point = {160, 240};
        view.getImageMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        // Down and up at the same point and time make one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, point[0], point[1], 0));
    }

    /** Runs the transition dispatches started so far on a worker thread, as an IntentService does. */
    private static void dispatchTransitions() {
        Intent started;
        // Drains every started service intent; only TransitionDispatchService ones are handled and
        // the others are dropped.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(bfgInterstitialManager.TransitionDispatchService.class.getName())) {
                bfgInterstitialManager.TransitionDispatchService service = Robolectric.buildIntentService(bfgInterstitialManager.TransitionDispatchService.class, started).create().get();
                // The lambda needs an effectively final copy, as started is reassigned by the
                // loop.
                Intent intent = started;
                new Thread(() -> service.onHandleIntent(intent)).start();
            }
        }
    }

    @Test
    public void aPlacementIsCachedShownTransitionedAndDismissed() throws Exception {
        StandInServer server = GameHost.server();
        // The same 320x480 image backs both overlays.
        String image = server.url() + "/scenario/images/320x480.png";
        // The scenario the server returns for placement main_menu: start shows o1, o1's button
        // triggers next to o2, and o2's button triggers close.
        put(server.url() + "/scenario/v2/scenario?placement=main_menu", "{\"language\":\"en\",\"id\":\"spring\","
                + "\"payload\":{\"en\":\"coins\",\"fr\":\"pieces\"},"
                + "\"overlays\":[{\"id\":\"o1\",\"assets\":{\"HDP\":{\"url\":\"" + image + "\",\"buttons\":[{\"transitionId\":\"next\",\"x\":0,\"y\":0,\"width\":320,\"height\":480}]}}},"
                + "{\"id\":\"o2\",\"assets\":{\"HDP\":{\"url\":\"" + image + "\",\"buttons\":[{\"transitionId\":\"close\",\"x\":0,\"y\":0,\"width\":320,\"height\":480}]}}}],"
                + "\"transitions\":[{\"type\":\"SCENARIO_START\",\"id\":\"start\",\"immutableId\":\"i0\",\"toOverlayId\":\"o1\"},"
                + "{\"type\":\"TRIGGER_OVERLAY\",\"id\":\"next\",\"immutableId\":\"i1\",\"fromOverlayId\":\"o1\",\"toOverlayId\":\"o2\"},"
                + "{\"type\":\"HARD_CLOSE\",\"id\":\"close\",\"immutableId\":\"i2\",\"fromOverlayId\":\"o2\"}]}");
        // Earlier transition reports are dropped so the awaits below see this run's.
        server.received("transitions").clear();
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class);
        GameHost.start(game);
        // Waits up to 500 rounds for both the cached game token and the Rave id, without failing
        // if they never arrive; the calls below follow either way.
        for (int i = 0; i < 500 && (bfgGameTokenManager.getCachedToken() == null || bfgRave.sharedInstance().currentRaveId() == null); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        Heard heard = new Heard();
        // Heard receives BFG_NOTIFICATION_PLACEMENT_PAYLOAD through its payload method.
        NSNotificationCenter.defaultCenter().addObserver(heard, "payload", "BFG_NOTIFICATION_PLACEMENT_PAYLOAD", null);

        bfgInterstitialManager.cachePlacement("main_menu", heard);
        await(heard.calls, "cached main_menu spring");
        bfgInterstitialManager.cachePlacement("unknown", heard);
        // A placement the server has no scenario for errors with a null message.
        await(heard.calls, "error unknown null");

        bfgInterstitialManager.showPlacement("main_menu", heard);
        Intent shown = null;
        // Searches started activities for bfgInterstitialActivity, skipping any other, and sleeps
        // only when nothing had been started.
        for (int i = 0; i < 500 && shown == null; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(bfgInterstitialActivity.class.getName())) {
                shown = next;
            }
            Thread.sleep(next == null ? 20 : 0);
        }
        assertNotNull(shown);
        // The overlay activity is built from the intent the manager started, as the system would.
        ActivityController<bfgInterstitialActivity> overlay = Robolectric.buildActivity(bfgInterstitialActivity.class, shown).setup();
        await(heard.calls, "shown main_menu spring");
        // The content view's first child is the ImageView showing the overlay.
        ImageView view = (ImageView) ((ViewGroup) overlay.get().findViewById(android.R.id.content)).getChildAt(0);
        ShadowLooper.idleMainLooper();
        // The overlay's image has loaded by now.
        assertNotNull(view.getDrawable());

        // The button on the first overlay triggers the second: its transition is dispatched and the payload delivered.
        tapMiddle(view);
        dispatchTransitions();
        // Both the scenario's start transition and the button's next transition are reported to
        // the server.
        await(server.received("transitions"), "start");
        await(server.received("transitions"), "next");
        // Triggering o2 delivers the payload notification.
        await(heard.calls, "payload coins");

        // The second overlay's button closes the placement.
        tapMiddle(view);
        // o2's button is the close transition.
        await(heard.calls, "dismissed main_menu");
        // Dismissal is reported exactly once.
        assertEquals(1, Collections.frequency(heard.calls, "dismissed main_menu"));
        assertTrue(overlay.get().isFinishing());
        // Tears down the overlay and the game.
        overlay.pause().stop().destroy();
        game.pause().stop();
    }
}
