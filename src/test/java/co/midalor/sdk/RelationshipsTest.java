/*
 * Exercises friends, followers and contacts on the server through a signed-in SDK, switching
 * accounts by logging out and signing back in. Each test makes new email accounts with a nanoTime
 * suffix so separate runs get distinct addresses, looks up their ids with raveIdOf, and reads a
 * cached list only after the matching update call has completed.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import co.midalor.sdk.core.RaveFollower;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUserReference;

import com.facebook.FacebookApp;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelationshipsTest extends SocialTestSupport {

    /**
     * Blocks until the fetch callback arrives; ok fails the test on an error, so callers get the
     * id only on success.
     */
    private static String raveIdOf(String email) {
        Outcome<RaveUser> user = new Outcome<>();
        MidaLor.usersManager.fetchUser(RaveUserReference.byEmail(email), user::set);
        return user.ok().getRaveId();
    }

    /**
     * A friend request to another user is accepted by the server, one to nobody is not; the
     * user follows another, who then sees them among their followers, and unfollows.
     */
    @Test
    public void friendRequestsAndFollowers() throws Exception {
        String email = startSignedIn("fay");
        String me = MidaLor.getCurrentUser().getRaveId();
        // The friend request and follow below are expected to come from the first account, so
        // signing up this second account must leave the first one signed in.
        String other = "gus" + System.nanoTime() + "@example.com";
        ok(l -> MidaLor.authenticationManager.signUpWithEmail(other, "secret1", l));
        String otherId = raveIdOf(other);

        ok(l -> MidaLor.friendsManager.sendFriendRequest("all", RaveUserReference.byRaveId(otherId), l));
        // A well-formed id with no user behind it: this call is expected to complete with an
        // error.
        assertNotNull(complete(l -> MidaLor.friendsManager.sendFriendRequest("all",
                RaveUserReference.byRaveId("0123456789abcdef0123456789abcdef"), l)));
        ok(l -> MidaLor.friendsManager.updateFriendsList("all", l));
        // A sent request alone does not make a friend, so the refreshed friends list stays empty.
        assertTrue(MidaLor.friendsManager.friendsListQuery("all").get().isEmpty());

        ok(l -> MidaLor.followersManager.followUser("fans", RaveUserReference.byRaveId(otherId), l));
        ok(l -> MidaLor.followersManager.updateFollowingList("fans", l));
        List<RaveFollower> following = MidaLor.followersManager.followingListQuery("fans").get();
        // The cast assumes the following list holds RaveUser objects.
        assertEquals(otherId, ((RaveUser) following.get(0)).getRaveId());

        ok(l -> MidaLor.logOut(l));
        ok(l -> MidaLor.authenticationManager.signInWithEmail(other, "secret1", l));
        ok(l -> MidaLor.followersManager.updateFollowersList("fans", l));
        assertEquals(me, ((RaveUser) MidaLor.followersManager.followersListQuery("fans").get().get(0)).getRaveId());

        ok(l -> MidaLor.logOut(l));
        ok(l -> MidaLor.authenticationManager.signInWithEmail(email, "secret1", l));
        ok(l -> MidaLor.followersManager.unfollowUser("fans", otherId, l));
        ok(l -> MidaLor.followersManager.updateFollowingList("fans", l));
        assertTrue(MidaLor.followersManager.followingListQuery("fans").get().isEmpty());
    }

    /** Contacts added by email come back from the server into the cache (saved in the background) and can be deleted. */
    @Test
    public void contactsAddedFetchedAndDeleted() throws Exception {
        startSignedIn("hal");
        String other = "ida" + System.nanoTime() + "@example.com";
        ok(l -> MidaLor.authenticationManager.signUpWithEmail(other, "secret1", l));
        String otherId = raveIdOf(other);

        ok(l -> MidaLor.contactsManager.addPhoneBookContactsByEmail(Collections.singletonList(other), l));
        ok(MidaLor.contactsManager::updateAll);
        // The contacts cache is saved in the background, so the test polls rather than reading
        // once right after updateAll.
        waitFor(() -> MidaLor.contactsManager.getAll().size() == 1);
        assertEquals(otherId, MidaLor.contactsManager.getAll().get(0).getUser().getRaveId());
        assertNotNull(MidaLor.contactsManager.getContactByRaveId(otherId));

        ok(l -> MidaLor.contactsManager.deleteContact(otherId, l));
        ok(MidaLor.contactsManager::updateAll);
        waitFor(() -> MidaLor.contactsManager.getAll().isEmpty());
    }

    /** The Facebook friends of the user who play too become contacts after the friend sync. */
    @Test
    public void facebookFriendsBecomeContacts() throws Exception {
        // The Facebook plugin is registered before the SDK starts; loginWith and the friend sync
        // below refer to it by that name.
        MidaLor.authenticationManager.registerConnectPlugin("Facebook");
        start(false);
        // Each pass signs in a new Facebook account and logs in with it, creating one user per
        // account; after the first pass that user's id is kept as the expected friend and it logs
        // out, so the second user stays signed in.
        String[] ids = new String[2];
        String friend = null;
        for (int i = 0; i < ids.length; i++) {
            ids[i] = FacebookApp.signInNewAccount().getUserId();
            ok(l -> MidaLor.authenticationManager.loginWith("Facebook", l));
            if (friend == null) {
                friend = MidaLor.getCurrentUser().getRaveId();
                ok(l -> MidaLor.logOut(l));
            }
        }
        // The social API is told the first account is a Facebook friend of the second, signed-in
        // one.
        social().providerFriends.put(ids[1], Collections.singleton(ids[0]));

        ok(l -> MidaLor.contactsManager.startFriendSyncFor("Facebook", l));
        ok(MidaLor.contactsManager::updateFacebook);
        // Polled for the same reason as the contacts above: the cache is written in the
        // background.
        waitFor(() -> MidaLor.contactsManager.getFacebook().size() == 1);
        assertEquals(friend, MidaLor.contactsManager.getFacebook().get(0).getUser().getRaveId());
    }
}
