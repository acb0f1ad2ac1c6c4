/*
 * Covers session and connection rules: renewing a session the server has expired, calls made while
 * offline, connect conflicts over a Facebook account another user already owns, and clearing
 * cached data on logout. Network loss is simulated through Robolectric's connectivity shadow.
 * Facebook sign-in goes through FacebookApp, and facebookUserElsewhere saves its token in the
 * facebook field so later steps can set it as current again.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.midalor.sdk.core.RaveAuthenticationManager.RaveConflictResolutionPolicy.ConflictType;

import com.facebook.AccessToken;
import com.facebook.FacebookApp;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest extends SocialTestSupport {

    /** An expired session answers 205: the call fails once, the SDK opens a new session, the next call works. */
    @Test
    public void invalidSessionIsRenewed() throws Exception {
        startSignedIn("quinn");
        social().expireSessions();
        // The first call after expiry is expected to fail with code 205 while the SDK opens a new
        // session; the retry then succeeds with no further setup.
        assertEquals(205, complete(MidaLor.usersManager::updateCurrent).getErrorCode());
        ok(MidaLor.usersManager::updateCurrent);
        assertTrue(social().users.containsKey(MidaLor.getCurrentUser().getRaveId()));
    }

    /** Without a network the server calls fail with RaveNoNetworkException; the app data key answers from the cache. */
    @Test
    public void offlineCallsFailWithNoNetwork() throws Exception {
        startSignedIn("rob");
        Outcome<String> key = new Outcome<>();
        // Fetching once while online fills the cache that the offline fetch later answers from.
        MidaLor.appDataKeysManager.fetchSelected(key::set);
        key.ok();
        String selected = MidaLor.appDataKeysManager.getLastSelectedKey();

        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        // Both the active network state and every registered network callback are updated, so code
        // that reads either one sees the device as offline.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onLost(null);
        }

        assertTrue(complete(MidaLor.usersManager::updateCurrent) instanceof RaveNoNetworkException);
        Outcome<String> cached = new Outcome<>();
        MidaLor.appDataKeysManager.fetchSelected(cached::set);
        assertEquals(selected, cached.ok());
    }

    /**
     * Token of the Facebook account made by facebookUserElsewhere, kept so it can be set as
     * current again later.
     */
    private AccessToken facebook;

    /** A user who signed up with a new Facebook account, then logged out; the Facebook app stays signed in. Returns its id. */
    private String facebookUserElsewhere() throws Exception {
        AccessToken token = FacebookApp.signInNewAccount();
        ok(l -> MidaLor.authenticationManager.loginWith("Facebook", l));
        String owner = MidaLor.getCurrentUser().getRaveId();
        ok(l -> MidaLor.logOut(l));
        facebook = token;
        return owner;
    }

    /**
     * A Facebook account owned by another user: a guest who connects it is merged into that user;
     * an authenticated user gets the conflict policy, and without one the error.
     */
    @Test
    public void connectConflictMergesGuestsAndAsksThePolicy() throws Exception {
        MidaLor.authenticationManager.registerConnectPlugin("Facebook");
        start(false);
        String owner = facebookUserElsewhere();
        ok(MidaLor::loginAsGuest);
        // Setting the saved token as current lets connectTo use that account for the guest.
        AccessToken.setCurrentAccessToken(facebook);
        String guest = MidaLor.getCurrentUser().getRaveId();
        ok(l -> MidaLor.authenticationManager.connectTo("Facebook", l));
        // A guest who connects an owned account is expected to become the owner, not to get an
        // error.
        assertEquals(owner, MidaLor.getCurrentUser().getRaveId());
        assertNotEquals(guest, owner);

        ok(l -> MidaLor.logOut(l));
        String email = "sam" + System.nanoTime() + "@example.com";
        ok(l -> MidaLor.authenticationManager.signUpWithEmail(email, "secret1", l));
        ok(l -> MidaLor.authenticationManager.signInWithEmail(email, "secret1", l));
        AccessToken.setCurrentAccessToken(facebook);
        ConflictType[] seen = new ConflictType[1];
        // The policy records the conflict type and completes with a null error, so connectTo is
        // expected to succeed without switching to the owner.
        MidaLor.authenticationManager.setConflictResolutionPolicyFor("Facebook", (key, type, e, callback) -> {
            seen[0] = type;
            callback.conflictHandlingComplete(null);
        });
        ok(l -> MidaLor.authenticationManager.connectTo("Facebook", l));
        assertEquals(ConflictType.PluginAccountAlreadyAssociatedWithRaveAccount, seen[0]);
        assertFalse(MidaLor.getCurrentUser().getRaveId().equals(owner));

        MidaLor.authenticationManager.setConflictResolutionPolicyFor("Facebook", null);
        MidaLor.authenticationManager.setDefaultConflictResolutionPolicy(null);
        // With neither a per-plugin policy nor a default one, the conflict is expected to come
        // back as error 443.
        assertEquals(443, complete(l -> MidaLor.authenticationManager.connectTo("Facebook", l)).getErrorCode());
    }

    /** Logout drops the user's cached contacts; after signing in again they come from the server. */
    @Test
    public void logoutClearsTheUserCache() throws Exception {
        String email = startSignedIn("tia");
        String other = "uma" + System.nanoTime() + "@example.com";
        ok(l -> MidaLor.authenticationManager.signUpWithEmail(other, "secret1", l));
        ok(l -> MidaLor.contactsManager.addPhoneBookContactsByEmail(Collections.singletonList(other), l));
        ok(MidaLor.contactsManager::updateAll);
        waitFor(() -> MidaLor.contactsManager.getAll().size() == 1);

        ok(l -> MidaLor.logOut(l));
        // Checked as soon as logout completes, with no polling, so the cache must already be empty
        // by then.
        assertTrue(MidaLor.contactsManager.getAll().isEmpty());
        assertNull(MidaLor.getCurrentUser());
        ok(l -> MidaLor.authenticationManager.signInWithEmail(email, "secret1", l));
        // Signing back in does not restore the old cache; only updateAll brings the contact back
        // from the server.
        assertTrue(MidaLor.contactsManager.getAll().isEmpty());
        ok(MidaLor.contactsManager::updateAll);
        waitFor(() -> MidaLor.contactsManager.getAll().size() == 1);
    }
}
