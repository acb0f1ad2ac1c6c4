package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveFollower;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUserReference;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelationshipsTest extends SocialTestSupport {

    private static String raveIdOf(String email) {
        Outcome<RaveUser> user = new Outcome<>();
        MidaLor.usersManager.fetchUser(RaveUserReference.byEmail(email), user::set);
        return user.ok().getRaveId();
    }

    /**
     * C3: a friend request to another user is accepted by the server, one to nobody is not; the
     * user follows another, who then sees them among their followers, and unfollows.
     */
    @Test
    public void friendRequestsAndFollowers() throws Exception {
        String email = startSignedIn("fay");
        String me = MidaLor.getCurrentUser().getRaveId();
        String other = "gus" + System.nanoTime() + "@example.com";
        ok(l -> MidaLor.authenticationManager.signUpWithEmail(other, "secret1", l));
        String otherId = raveIdOf(other);

        ok(l -> MidaLor.friendsManager.sendFriendRequest("all", RaveUserReference.byRaveId(otherId), l));
        assertNotNull(complete(l -> MidaLor.friendsManager.sendFriendRequest("all",
                RaveUserReference.byRaveId("0123456789abcdef0123456789abcdef"), l)));
        ok(l -> MidaLor.friendsManager.updateFriendsList("all", l));
        assertTrue(MidaLor.friendsManager.friendsListQuery("all").get().isEmpty());

        ok(l -> MidaLor.followersManager.followUser("fans", RaveUserReference.byRaveId(otherId), l));
        ok(l -> MidaLor.followersManager.updateFollowingList("fans", l));
        List<RaveFollower> following = MidaLor.followersManager.followingListQuery("fans").get();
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

    /** C4: contacts added by email come back from the server into the cache and can be deleted. */
    @Test
    public void contactsAddedFetchedAndDeleted() throws Exception {
        startSignedIn("hal");
        String other = "ida" + System.nanoTime() + "@example.com";
        ok(l -> MidaLor.authenticationManager.signUpWithEmail(other, "secret1", l));
        String otherId = raveIdOf(other);

        ok(l -> MidaLor.contactsManager.addPhoneBookContactsByEmail(Collections.singletonList(other), l));
        ok(MidaLor.contactsManager::updateAll);
        List<RaveContact> contacts = MidaLor.contactsManager.getAll();
        assertEquals(otherId, contacts.get(0).getUser().getRaveId());
        assertNotNull(MidaLor.contactsManager.getContactByRaveId(otherId));

        ok(l -> MidaLor.contactsManager.deleteContact(otherId, l));
        ok(MidaLor.contactsManager::updateAll);
        assertTrue(MidaLor.contactsManager.getAll().isEmpty());
    }
}
