package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import android.app.Activity;

import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.login.RaveLoginStatusListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends SocialTestSupport {

    /**
     * C1: init reaches ready with a guest made on the device; the activity's start then registers
     * the guest on the server and opens its session.
     */
    @Test
    public void initAndStartLogInAsGuest() throws Exception {
        Outcome<RaveLoginStatusListener.RaveLoginStatus> login = new Outcome<>();
        MidaLor.setLoginListener(login::set);
        start(true);
        assertEquals(RaveLoginStatusListener.RaveLoginStatus.LOGGED_IN, login.ok());
        assertTrue(MidaLor.isLoggedInAsGuest());

        ok(l -> {
            ((RaveCoreAuthentication) MidaLor.authenticationManager).setLoginSystemRunListener(l);
            MidaLor.onStart(Robolectric.buildActivity(Activity.class).setup().get());
        });
        String raveId = MidaLor.getCurrentUser().getRaveId();
        assertEquals("anonymous", social().users.get(raveId).getString("state"));
        ok(MidaLor.usersManager::updateCurrent);
        assertEquals(raveId, MidaLor.getCurrentUser().getRaveId());
    }

    /** C1: email sign-up and sign-in, a reset request, a wrong password, then logout. */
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
}
