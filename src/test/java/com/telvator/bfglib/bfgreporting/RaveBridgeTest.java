/*
 * Starts the game through GameHost and checks the social bridge from the game's side. The first
 * test waits for a guest id, opens the profile, which leads to sign-in, and backs out of it. The
 * second registers an app data key delegate and checks its callbacks arrive in order. Both idle
 * the main looper while waiting, because the SDK's replies are delivered there.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import co.midalor.sdk.RaveException;

import com.telvator.mcgooglef2p.GameHost;
import com.telvator.mcgooglef2p.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.ui.SceneContextView;

/** Same Robolectric config as MainActivityTest: it starts MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RaveBridgeTest {
    @Test
    public void theGuestGetsIdsAndTheSignInCancelledReachesTheGame() throws Exception {
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = GameHost.start(game);
        bfgRave rave = bfgRave.sharedInstance();
        // Polls up to 500 rounds of 20 ms, about 10 seconds, idling the main looper each round so
        // the SDK's queued replies can set the id.
        for (int i = 0; i < 500 && rave.currentRaveId() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertNotNull(rave.currentRaveId());
        assertTrue(rave.isCurrentGuest());
        assertFalse(rave.isCurrentAuthenticated());
        assertEquals(RavePluginType.NOT_AUTHENTICATED, rave.getCurrentAuthenticatedPluginType());

        // A guest asking for the profile is sent to sign in; backing out reaches the game's delegate.
        rave.presentProfile(activity);
        // The profile request posts to the main looper, and idling it lets the sign-in modal open
        // before the flag is read.
        ShadowLooper.idleMainLooper();
        assertTrue(bfgRaveInternal.sharedInstance().showingRaveModal());
        SceneContextView signIn = MidaLor.getManager().getSceneViewManager().getTopNonDialogView();
        // Sends a back key release straight to the top non-dialog view, as the system would route
        // a back press to the sign-in scene.
        signIn.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(GameHost.awaitLog("bfgRave", "Sign in cancelled (SDK)", 5000));
        // The modal flag is read only after the cancel log line appears, so the cancel has already
        // been handled.
        assertFalse(bfgRaveInternal.sharedInstance().showingRaveModal());
        game.pause().stop();
    }

    /** The game's app data key delegate hears the player's key, then the fetch and the selection of it. */
    @Test
    public void theAppDataKeyReachesTheGamesDelegate() throws Exception {
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class);
        GameHost.start(game);
        // A thread-safe queue keeps the callbacks in arrival order, so next can hand them to the
        // test thread one at a time.
        LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();
        bfgRave.setRaveAppDataKeyDelegate(new bfgRaveAppDataKeyDelegate() {
            public void bfgRaveAppDataKeyDidChange(String current, String previous) { heard.add("changed " + current); }
            public void bfgRaveAppDataKeyDidReturnUnresolvedKeys(List<String> unresolved, String current) { heard.add("unresolved"); }
            public void bfgRaveSelectAppDataKeyDidSucceed() { heard.add("selected"); }
            public void bfgRaveSelectAppDataKeyDidFailWithError(RaveException e) { heard.add("select failed"); }
            public void bfgRaveFetchCurrentAppDataKeyDidSucceed(String key) { heard.add("fetched " + key); }
            public void bfgRaveFetchCurrentAppDataKeyDidFailWithError(RaveException e) { heard.add("fetch failed"); }
        });
        // Setting the delegate is expected to report the player's current key as a change first;
        // the text after the prefix is the key fetched and selected below.
        String changed = next(heard);
        assertTrue(changed, changed.startsWith("changed "));
        String key = changed.substring("changed ".length());
        bfgRave.fetchCurrentAppDataKey();
        assertEquals("fetched " + key, next(heard));
        bfgRave.selectRaveAppDataKey(key);
        assertEquals("selected", next(heard));
        game.pause().stop();
    }

    /**
     * Idles the looper, then waits 20 ms for an item, for up to 500 rounds. On timeout it returns
     * "nothing", so the caller's assertion fails showing a readable value.
     */
    private static String next(LinkedBlockingQueue<String> heard) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            String s = heard.poll(20, TimeUnit.MILLISECONDS);
            if (s != null) {
                return s;
            }
        }
        return "nothing";
    }
}
