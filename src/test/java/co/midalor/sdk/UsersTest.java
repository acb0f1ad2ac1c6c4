/*
 * Checks user-profile calls on the server: pushing a display name, a picture and a password and
 * reading them back after a new sign-in, then looking up, blocking, reporting and adding metadata
 * to another user. Value callbacks are collected with Outcome and plain completions with ok or
 * complete; several checks read the server's state directly through social() or StandInServer.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUserReference;
import co.midalor.sdk.core.RaveUsersManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UsersTest extends SocialTestSupport {

    /** Profile changes, the password and the picture reach the server; a second fetch shows them. */
    @Test
    public void currentUserChangesArePushedAndFetchedBack() throws Exception {
        String email = startSignedIn("dan");
        RaveUsersManager.RaveUserChanges changes = new RaveUsersManager.RaveUserChanges();
        changes.displayName = "Dan Dare";
        Outcome<List<String>> push = new Outcome<>();
        MidaLor.usersManager.pushUserChanges(changes, push::set);
        // The list passed to the callback is expected to be empty when the change is accepted.
        assertTrue(push.ok().isEmpty());
        String raveId = MidaLor.getCurrentUser().getRaveId();
        assertEquals("Dan Dare", social().users.get(raveId).getString("display_name"));

        // A small temporary .jpg file is enough for the upload; later only the picture URL is
        // checked.
        File picture = File.createTempFile("picture", ".jpg");
        Files.write(picture.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        ok(l -> MidaLor.usersManager.pushProfilePicture(picture.getPath(), l));
        ok(l -> MidaLor.usersManager.pushPasswordChange("secret1", "secret2", l));

        ok(l -> MidaLor.logOut(l));
        // Signing in with the new password shows that the password change reached the server.
        ok(l -> MidaLor.authenticationManager.signInWithEmail(email, "secret2", l));
        ok(MidaLor.usersManager::updateCurrent);
        assertEquals("Dan Dare", MidaLor.getCurrentUser().getDisplayName());
        assertTrue(MidaLor.getCurrentUser().getPictureURL().endsWith(raveId + ".jpg"));
    }

    /** Other users by email, id and at random, identities, blocking, reporting, custom metadata, an access token. */
    @Test
    public void usersLookupBlockReportMetadataAndToken() throws Exception {
        startSignedIn("eve");
        String other = "mallory" + System.nanoTime() + "@example.com";
        ok(l -> MidaLor.authenticationManager.signUpWithEmail(other, "secret1", l));

        Outcome<RaveUser> byEmail = new Outcome<>();
        MidaLor.usersManager.fetchUser(RaveUserReference.byEmail(other), byEmail::set);
        String otherId = byEmail.ok().getRaveId();
        Outcome<RaveUser> byId = new Outcome<>();
        MidaLor.usersManager.fetchUser(RaveUserReference.byRaveId(otherId), byId::set);
        // The other account never set a display name, so the expected one is the part of its email
        // before the @.
        assertEquals(other.substring(0, other.indexOf('@')), byId.ok().getDisplayName());

        Outcome<List<RaveUser>> random = new Outcome<>();
        MidaLor.usersManager.fetchRandomUsersForApplication(random::set);
        assertTrue(random.ok().size() > 0);
        Outcome<List<String>> identities = new Outcome<>();
        MidaLor.usersManager.fetchIdentities(identities::set);
        assertTrue(identities.ok().contains(MidaLor.getCurrentUser().getRaveId()));

        // Blocking a username that was never created is expected to fail.
        assertNotNull(complete(l -> MidaLor.usersManager.blockUser(RaveUserReference.byUsername("nobody" + System.nanoTime()), l)));
        ok(l -> MidaLor.usersManager.blockUser(RaveUserReference.byRaveId(otherId), l));
        Outcome<List<RaveUser>> blocked = new Outcome<>();
        MidaLor.usersManager.fetchBlockedUsers(blocked::set);
        // Only one user is blocked, so the first entry must be that user.
        assertEquals(otherId, blocked.ok().get(0).getRaveId());
        ok(l -> MidaLor.usersManager.unblockUser(otherId, l));
        Outcome<List<RaveUser>> none = new Outcome<>();
        MidaLor.usersManager.fetchBlockedUsers(none::set);
        assertTrue(none.ok().isEmpty());

        ok(l -> MidaLor.usersManager.reportUser(otherId, "cheats", l));
        // The last entry recorded under reports is expected to mention the reported user's id.
        List<Object> reports = StandInServer.get().received("reports");
        assertTrue(reports.get(reports.size() - 1).toString().contains(otherId));

        HashMap<String, String> metadata = new HashMap<>();
        metadata.put("level", "7");
        // Values go in as strings, and the check expects the string 7 back from the fetched map.
        ok(l -> MidaLor.usersManager.setCustomMetadata(metadata, l));
        Outcome<Map<String, Object>> fetched = new Outcome<>();
        MidaLor.usersManager.fetchCustomMetadata(fetched::set);
        assertEquals("7", fetched.ok().get("level"));

        Outcome<String> token = new Outcome<>();
        MidaLor.usersManager.fetchAccessToken(token::set);
        // Only the presence of a token is checked, not its form.
        assertNotNull(token.ok());
    }
}
