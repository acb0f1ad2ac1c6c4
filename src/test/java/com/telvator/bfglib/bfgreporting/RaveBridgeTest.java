package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.telvator.mcgooglef2p.GameHost;
import com.telvator.mcgooglef2p.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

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
        ShadowLooper.idleMainLooper();
        assertTrue(bfgRaveInternal.sharedInstance().showingRaveModal());
        SceneContextView signIn = MidaLor.getManager().getSceneViewManager().getTopNonDialogView();
        signIn.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(GameHost.awaitLog("bfgRave", "Sign in cancelled (SDK)", 5000));
        assertFalse(bfgRaveInternal.sharedInstance().showingRaveModal());
        game.pause().stop();
    }
}
