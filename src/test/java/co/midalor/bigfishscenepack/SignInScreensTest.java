/*
 * Robolectric tests that take the sign-in hub's email, Facebook and forgot-password paths through
 * ScreenHost and save screenshots of the scenes under target/. The email test steps from local
 * field errors to a server refusal to a successful sign-in, changing one input at a time.
 * Robolectric records started activities instead of running them, so the Facebook test builds each
 * activity from the recorded intent and passes the login result back by hand.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveUniversalActivity;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;

import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.mcgooglef2p.GameHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInScreensTest {
    /**
     * Stops the controller that start set and signs out, even after a failure.
     */
    @After
    public void finish() throws Exception {
        ScreenHost.finish();
    }

    /** The hub opens the email login, which refuses bad input and unknown accounts and signs a good one in. */
    @Test
    public void emailLoginSignsInAndWelcomes() throws Exception {
        Activity activity = ScreenHost.start();
        // The password contains non-ASCII characters, and the later successful sign-in types them
        // back exactly.
        signIn().addAccount("ann@example.com", "sécret€1", "AnnFish");
        bfgRave.sharedInstance().presentSignIn(activity);
        // shot idles the main looper first, so the hub just presented has been drawn.
        shot("sign-in-hub");
        tap("existing-account-button");

        type("login-email-field", "ann@example");
        type("login-password-field", "abcd");
        // Both inputs fail local checks, so both primary errors show and no request is needed.
        tap("sign-in-button");
        assertTrue(shows("primary-email-error"));
        assertTrue(shows("primary-password-error"));
        shot("email-login-errors");

        // This address is well formed but has no account, so the refusal arrives later as
        // secondary-email-error, which the test has to await.
        type("login-email-field", "bob@example.com");
        type("login-password-field", "sécret€1");
        tap("sign-in-button");
        await(() -> shows("secondary-email-error"));
        assertFalse(MidaLor.isAuthenticated());

        // Only the email changes; the password field still holds the correct password typed above.
        type("login-email-field", "ann@example.com");
        tap("sign-in-button");
        // The welcome's user-id-label shows the display name given to addAccount.
        await(() -> shows("user-id-label"));
        assertTrue(MidaLor.isAuthenticated());
        assertEquals("AnnFish", text("user-id-label"));
        shot("welcome");
    }

    /** The hub's Facebook button signs the player in with the account Facebook's login screen signs in, and welcomes them. */
    @Test
    public void facebookButtonSignsIn() throws Exception {
        Activity activity = ScreenHost.start();
        bfgRave.sharedInstance().presentSignIn(activity);
        tap("facebook-button");
        // Tapping Facebook starts an activity from the application; the test takes that recorded
        // intent and builds the SDK's universal activity from it.
        Intent proxy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity universal = Robolectric.buildActivity(RaveUniversalActivity.class, proxy).setup().get();
        // The universal activity asks for Facebook's login screen as a result, which is built here
        // from its recorded intent.
        ShadowActivity.IntentForResult login = shadowOf(universal).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(FacebookActivity.class, login.intent).setup().get();
        // Hands the login screen's result code and intent back under the original request code,
        // completing the round trip an Android device would do.
        shadowOf(universal).callOnActivityResult(login.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        await(() -> shows("user-id-label"));
        assertTrue(MidaLor.isAuthenticated());
        assertEquals(AccessToken.getCurrentAccessToken().getUserId(), MidaLor.getCurrentUser().getFacebookId());
    }

    /** Forgot password sends the reset email for the address typed and shows the sent pane. */
    @Test
    public void forgotPasswordSendsTheEmail() throws Exception {
        Activity activity = ScreenHost.start();
        signIn().addAccount("cid@example.com", "secret1", "Cid");
        bfgRave.sharedInstance().presentSignIn(activity);
        tap("existing-account-button");
        tap("handle-forgot");
        // type writes into the first visible view with this id, searching from the top window
        // down, so it finds the forgot pane's field.
        type("login-email-field", "cid@example.com");
        tap("send-email-button");
        await(() -> shows("email-sent-scene"));
        assertFalse(shows("forgot-password-scene"));
        // The request the server received on its forgotpass path must contain the typed address.
        assertTrue(GameHost.server().received("forgotpass").contains("cid@example.com"));
        shot("forgot-password-sent");
    }
}
