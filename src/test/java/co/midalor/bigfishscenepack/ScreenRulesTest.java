/*
 * Robolectric tests that drive the game's email login, profile and newsletter scenes through
 * ScreenHost, typing into and tapping views found by scene id, then checking which error views
 * show and what the sign-in server recorded. Each test calls ScreenHost.start first, which sets
 * the static controller that the shared @After later stops. ScreenHost.finish dismisses scenes and
 * signs the player out, so every test begins with no one signed in.
 */
package co.midalor.bigfishscenepack;

import static co.midalor.bigfishscenepack.ScreenHost.await;
import static co.midalor.bigfishscenepack.ScreenHost.find;
import static co.midalor.bigfishscenepack.ScreenHost.shows;
import static co.midalor.bigfishscenepack.ScreenHost.signIn;
import static co.midalor.bigfishscenepack.ScreenHost.tap;
import static co.midalor.bigfishscenepack.ScreenHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CompoundButton;

import co.midalor.sdk.MidaLor;

import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.mcgooglef2p.GameHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenRulesTest {
    /**
     * Runs even when a test fails, so open scenes, the modal flag and a signed-in player do not
     * carry into the next test.
     */
    @After
    public void finish() throws Exception {
        ScreenHost.finish();
    }

    /**
     * Does not wait for the server: tap idles the main looper once, so errors the form sets while
     * handling the tap are on screen when this returns, and anything later needs ScreenHost.await.
     */
    private static void attempt(String email, String password) {
        type("login-email-field", email);
        type("login-password-field", password);
        tap("sign-in-button");
    }

    /** An email needs a user, a domain and its dot; a password has 5 to 12 characters. */
    @Test
    public void emailAndPasswordChecks() throws Exception {
        Activity activity = ScreenHost.start();
        bfgRave.sharedInstance().presentSignIn(activity);
        tap("existing-account-button");

        // "ann@example" has no dot after its domain, while "abcde" is exactly 5 characters, the
        // lower bound, so only the email error shows.
        attempt("ann@example", "abcde");
        assertTrue(shows("primary-email-error"));
        assertFalse(shows("primary-password-error"));
        // "example.com" has no user part, while "abcdefghijkl" is exactly 12 characters, the upper
        // bound.
        attempt("example.com", "abcdefghijkl");
        assertTrue(shows("primary-email-error"));
        assertFalse(shows("primary-password-error"));
        // An empty email fails, and a 13-character password is one over the limit, so both errors
        // show.
        attempt("", "abcdefghijklm");
        assertTrue(shows("primary-email-error"));
        assertTrue(shows("primary-password-error"));
        // A valid address with a 4-character password, one under the limit, leaves only the
        // password error.
        attempt("ann@example.com", "abcd");
        assertFalse(shows("primary-email-error"));
        assertTrue(shows("primary-password-error"));
        assertFalse(MidaLor.isAuthenticated());
    }

    /** A new display name has 4 to 16 characters; the current one, in any case, may stay shorter. */
    @Test
    public void displayNameRule() throws Exception {
        Activity activity = ScreenHost.start();
        // The account must exist on the sign-in server before signInWith logs in with it and
        // closes the welcome.
        signIn().addAccount("hal@example.com", "secret1", "Hal");
        ScreenHost.signInWith(activity, "hal@example.com", "secret1");
        bfgRave.sharedInstance().presentProfile(activity);
        // "Abc" has 3 characters and "Abcdefghijklmnopq" has 17, one outside each bound; after a
        // refusal the profile stays open, so the next value goes into the same field.
        for (String refused : new String[] {"Abc", "Abcdefghijklmnopq"}) {
            type("display-name-field", refused);
            tap("save-button");
            assertTrue(refused, shows("invalid-display-name-error"));
        }
        // "HAL" has only 3 characters, but it matches the current name "Hal" ignoring case; "Abcd"
        // (4) and "Abcdefghijklmnop" (16) are the bounds.
        for (String kept : new String[] {"HAL", "Abcd", "Abcdefghijklmnop"}) {
            type("display-name-field", kept);
            tap("save-button");
            // The save button vanishing means the profile closed after saving; the name is then
            // read from the server's record for this user.
            await(() -> !shows("save-button"));
            assertEquals(kept, GameHost.social.users.get(MidaLor.getCurrentUser().getRaveId()).optString("display_name"));
            // Saving closed the profile, so it is reopened for the next value, which is checked
            // against the name just saved.
            bfgRave.sharedInstance().presentProfile(activity);
        }
    }

    /** The newsletter switch turned off sends "no". */
    @Test
    public void newsletterSwitchOffDeclines() throws Exception {
        Activity activity = ScreenHost.start();
        signIn().addAccount("ida@example.com", "secret1", "Ida");
        ScreenHost.signInWith(activity, "ida@example.com", "secret1");
        List<Boolean> told = new ArrayList<>();
        // told collects each value the scene reports through its callback.
        BigFishScenePack.showNewsletterOptInScene(activity, told::add);
        ((CompoundButton) find("newsletter-switch")).setChecked(false);
        tap("handle-continue");
        String hmid = bfgRaveInternal.sharedInstance().hmid();
        // The newsletter map is keyed by hmid and its entry arrives later, so the test polls for
        // it before checking the value.
        await(() -> signIn().newsletter.containsKey(hmid));
        assertEquals(false, signIn().newsletter.get(hmid));
        // The callback ran exactly once, with false.
        assertEquals(List.of(false), told);
    }
}
