/*
 * Robolectric tests of the account screens reached through bfgRave: saving the display name, the
 * sign-out scene, and sign-out without a scene. Each test starts a host activity, adds an account
 * to the fake sign-in server and signs in with it. It then drives the screen by element names and
 * checks both what is shown and what the fake social server holds.
 */
package co.midalor.bigfishscenepack;

import static co.midalor.bigfishscenepack.ScreenHost.await;
import static co.midalor.bigfishscenepack.ScreenHost.shot;
import static co.midalor.bigfishscenepack.ScreenHost.shows;
import static co.midalor.bigfishscenepack.ScreenHost.signIn;
import static co.midalor.bigfishscenepack.ScreenHost.tap;
import static co.midalor.bigfishscenepack.ScreenHost.text;
import static co.midalor.bigfishscenepack.ScreenHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import co.midalor.sdk.MidaLor;

import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.mcgooglef2p.GameHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountScreensTest {
    @After
    public void finish() throws Exception {
        ScreenHost.finish();
    }

    /**
     * Reads the name the fake social server keeps for the current user, so assertions check what
     * was pushed and not just what the field shows.
     */
    private static String serverName() throws Exception {
        return GameHost.social.users.get(MidaLor.getCurrentUser().getRaveId()).optString("display_name");
    }

    /** The profile refuses a name outside 4-16 characters, pushes a good one, and opens the sign-out scene. */
    @Test
    public void accountInfoSavesTheDisplayName() throws Exception {
        Activity activity = ScreenHost.start();
        signIn().addAccount("dee@example.com", "secret1", "Dee");
        ScreenHost.signInWith(activity, "dee@example.com", "secret1");
        bfgRave.sharedInstance().presentProfile(activity);
        assertEquals("Dee", text("display-name-field"));
        shot("account-info");

        // Two characters is below the 4-character minimum, so saving must show the error and leave
        // the server's name as it was.
        type("display-name-field", "Al");
        tap("save-button");
        assertTrue(shows("invalid-display-name-error"));
        assertEquals("Dee", serverName());

        type("display-name-field", "Dee Fish");
        tap("save-button");
        // Saving closes the profile asynchronously, so the test waits for the screen to close
        // before reading the server.
        await(() -> !shows("save-button"));
        assertEquals("Dee Fish", serverName());

        // The profile closed on save, so it is opened again to reach the sign-out button.
        bfgRave.sharedInstance().presentProfile(activity);
        tap("sign-out-button");
        assertTrue(shows("sign-out-scene"));
    }

    /** The game's sign-out scene signs the player out. */
    @Test
    public void signOutSceneSignsOut() throws Exception {
        Activity activity = ScreenHost.start();
        signIn().addAccount("eve@example.com", "secret1", "Eve");
        ScreenHost.signInWith(activity, "eve@example.com", "secret1");
        // Opens the sign-out scene directly, without the profile.
        bfgRave.sharedInstance().logoutCurrentUserWithScene(activity);
        shot("sign-out");
        tap("sign-out-button");
        // Sign-out completes asynchronously; the test polls until the SDK reports no authenticated
        // user, then checks that the scene closed.
        await(() -> !MidaLor.isAuthenticated());
        assertFalse(shows("sign-out-scene"));
    }

    /** The game's logout without a scene signs the player out and tells the game's delegate. */
    @Test
    public void theGamesLogoutSignsOutAndTellsTheGame() throws Exception {
        Activity activity = ScreenHost.start();
        signIn().addAccount("fay@example.com", "secret1", "Fay");
        ScreenHost.signInWith(activity, "fay@example.com", "secret1");
        assertTrue(bfgRave.sharedInstance().isCurrentAuthenticated());
        // Clearing the log first makes sure the awaited line comes from this logout and not from
        // an earlier step.
        ShadowLog.clear();
        bfgRave.sharedInstance().logoutCurrentUser();
        // Waits up to 10 s for bfgRave's log line, which marks that the game-facing logout path
        // ran.
        assertTrue(GameHost.awaitLog("bfgRave", "Logged out (SDK)", 10000));
        assertFalse(MidaLor.isAuthenticated());
    }
}
