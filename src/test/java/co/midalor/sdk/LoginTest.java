package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.sdk.login.RaveLoginStatusListener;

import com.facebook.AccessToken;
import com.facebook.FacebookApp;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends SocialTestSupport {

    /**
     * Init reaches ready with a guest made on the device; the activity's start registers the
     * guest on the server and opens its session.
     */
    @Test
    public void initAndStartLogInAsGuest() throws Exception {
        Outcome<RaveLoginStatusListener.RaveLoginStatus> login = new Outcome<>();
        MidaLor.setLoginListener(login::set);
        start(true);
        assertEquals(RaveLoginStatusListener.RaveLoginStatus.LOGGED_IN, login.ok());
        assertTrue(MidaLor.isLoggedInAsGuest());

        String raveId = MidaLor.getCurrentUser().getRaveId();
        assertEquals("anonymous", social().users.get(raveId).getString("state"));
        ok(MidaLor.usersManager::updateCurrent);
        assertEquals(raveId, MidaLor.getCurrentUser().getRaveId());
    }

    /** Email sign-up and sign-in, a reset request, a wrong password, then logout. */
    @Test
    public void emailSignUpSignInResetAndLogout() throws Exception {
        String email = startSignedIn("ann");
        assertTrue(MidaLor.isAuthenticated());
        assertEquals(email, MidaLor.getCurrentUser().getEmail());

        ok(l -> MidaLor.authenticationManager.sendResetPasswordToEmail(email, l));
        assertNotNull(complete(l -> MidaLor.authenticationManager.sendResetPasswordToEmail("nobody@example.com", l)));

        ok(l -> MidaLor.logOut(l));
        assertFalse(MidaLor.isAuthenticated());
        RaveException wrong = complete(l -> MidaLor.authenticationManager.signInWithEmail(email, "wrong", l));
        assertEquals(401, wrong.getErrorCode());
        ok(l -> MidaLor.authenticationManager.signInWithEmail(email, "secret1", l));
        assertEquals(email, MidaLor.getCurrentUser().getEmail());
    }


    /**
     * Facebook login (the Facebook app already signed in) registers a user connected to that
     * account; after logout the same account logs in again as the same user.
     */
    @Test
    public void facebookLoginRegistersThenFindsTheUser() throws Exception {
        MidaLor.authenticationManager.registerConnectPlugin("Facebook");
        start(false);
        AccessToken token = FacebookApp.signInNewAccount();

        ok(l -> MidaLor.authenticationManager.loginWith("Facebook", l));
        assertTrue(MidaLor.isAuthenticated());
        String raveId = MidaLor.getCurrentUser().getRaveId();
        assertEquals(token.getUserId(), MidaLor.getCurrentUser().getFacebookId());

        ok(l -> MidaLor.logOut(l));
        AccessToken.setCurrentAccessToken(token);
        ok(l -> MidaLor.authenticationManager.loginWith("Facebook", l));
        assertEquals(raveId, MidaLor.getCurrentUser().getRaveId());
    }

    /** Google login through its sign-in screen registers a user connected to the account signed in there. */
    @Test
    public void googleLoginThroughTheSignInScreen() throws Exception {
        MidaLor.authenticationManager.registerConnectPlugin("Google");
        start(false);
        Outcome<Void> login = new Outcome<>();
        MidaLor.authenticationManager.loginWith("Google", login::done);
        Intent proxy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity universal = Robolectric.buildActivity(RaveUniversalActivity.class, proxy).setup().get();
        ShadowActivity.IntentForResult signIn = shadowOf(universal).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(GoogleSignInActivity.class, signIn.intent).setup().get();
        shadowOf(universal).callOnActivityResult(signIn.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        login.ok();
        assertTrue(MidaLor.isAuthenticated());
        assertEquals(GoogleSignIn.getLastSignedInAccount(screen).getId(), MidaLor.getCurrentUser().getGoogleId());
    }

    /** An email user connects Facebook and disconnects it again. */
    @Test
    public void connectAndDisconnectFacebook() throws Exception {
        MidaLor.authenticationManager.registerConnectPlugin("Facebook");
        startSignedIn("cat");
        AccessToken token = FacebookApp.signInNewAccount();

        ok(l -> MidaLor.authenticationManager.connectTo("Facebook", l));
        String raveId = MidaLor.getCurrentUser().getRaveId();
        assertEquals(token.getUserId(), MidaLor.getCurrentUser().getFacebookId());

        ok(l -> MidaLor.authenticationManager.disconnectFrom("Facebook", l));
        assertFalse(social().users.get(raveId).has("fb_uid"));
        assertEquals(raveId, MidaLor.getCurrentUser().getRaveId());
    }

    /**
     * Cross-app login: a user signed in by another app of the same maker (its sticky broadcast
     * stays on the device) is logged in by a fresh install without signing in.
     */
    @Test
    public void crossAppLoginTakesTheOtherAppsUser() throws Exception {
        String email = startSignedIn("wes");
        String raveId = MidaLor.getCurrentUser().getRaveId();
        MidaLor.destroy();
        Context app = RuntimeEnvironment.getApplication();
        for (String prefs : new File(app.getDataDir(), "shared_prefs").list()) {
            app.deleteSharedPreferences(prefs.replace(".xml", ""));
        }
        app.deleteDatabase("rave-core-db");

        start(false);
        assertTrue(MidaLor.isAuthenticated());
        assertEquals(raveId, MidaLor.getCurrentUser().getRaveId());
        assertEquals(email, MidaLor.getCurrentUser().getEmail());
    }

    /**
     * The email plugin logs in with the sign-in server's token for the account (the game's
     * authenticator hands it over); the SDK asks the server whether that account exists.
     */
    @Test
    public void emailPluginLogsInWithTheSignInServersToken() throws Exception {
        BFIDConnectPlugin plugin = new BFIDConnectPlugin();
        MidaLor.authenticationManager.registerConnectPlugin(plugin);
        start(false, "General.ThirdPartySource", "telvator");
        SignInServer.Account account = social().signIn.addAccount("yan" + System.nanoTime() + "@example.com", "pw", "Yan");
        plugin.setAuthenticator(handler -> handler.onAuthenticated(account.token, account.email, "pw"));

        ok(l -> MidaLor.authenticationManager.loginWith(BFIDConnectPlugin.TYPE, l));
        assertTrue(MidaLor.isAuthenticated());
        assertEquals(account.email, MidaLor.getCurrentUser().getEmail());
        assertEquals(account.email, MidaLor.getCurrentUser().getThirdPartyId());

        Outcome<Boolean> exists = new Outcome<>();
        MidaLor.usersManager.checkThirdPartyAccountExists(account.email, (found, hasPassword, e) -> exists.set(found, e));
        assertTrue(exists.ok());
        Outcome<Boolean> unknown = new Outcome<>();
        MidaLor.usersManager.checkThirdPartyAccountExists("nobody@example.com", (found, hasPassword, e) -> unknown.set(found, e));
        assertFalse(unknown.ok());
    }
}
