/*
 * Robolectric test of gifting between two email players against the social server that
 * SocialTestSupport provides. The test adds a gift type to the server's graph and then signs in
 * and out to act as each player in turn. The first sends a gift and a request, the second accepts
 * and grants them, and the first finally sees the gift sent back. Each step waits for its callback
 * through ok or an Outcome before the next.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUserReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GiftsTest extends SocialTestSupport {

    /**
     * One player sends a gift and asks for one; the other accepts the gift and grants the
     * request, which sends a gift back.
     */
    @Test
    public void giftsAndRequestsGoBothWays() throws Exception {
        // The nanoTime suffix gives each run its own gift type key.
        String key = "gem" + System.nanoTime();
        social().graph.addGiftType(key, "Gem");
        String email = startSignedIn("lea");
        String other = "max" + System.nanoTime() + "@example.com";
        // The second player gets a fresh address in the same way, so sign-up meets no existing
        // account.
        ok(l -> MidaLor.authenticationManager.signUpWithEmail(other, "secret1", l));
        Outcome<RaveUser> otherUser = new Outcome<>();
        MidaLor.usersManager.fetchUser(RaveUserReference.byEmail(other), otherUser::set);
        String otherId = otherUser.ok().getRaveId();

        // Gift types are fetched from the server before getGiftTypeByKey can find the one just
        // added.
        ok(MidaLor.giftsManager::updateGiftTypes);
        assertEquals("Gem", MidaLor.giftsManager.getGiftTypeByKey(key).getName());
        Outcome<List<String>> sent = new Outcome<>();
        List<String> failed = new ArrayList<>();
        // The second id has 32 hex characters but belongs to no player the test made, so it comes
        // back in notSent while the real player succeeds.
        MidaLor.giftsManager.sendGiftWithKeyToUsers(key, Arrays.asList(otherId, "0123456789abcdef0123456789abcdef"),
                (succeeded, notSent, reasons, e) -> {
                    // Failures are gathered before sent.set, so failed is filled by the time
                    // sent.ok() returns.
                    failed.addAll(notSent);
                    sent.set(succeeded, e);
                });
        assertEquals(Collections.singletonList(otherId), sent.ok());
        assertEquals(1, failed.size());
        Outcome<List<String>> asked = new Outcome<>();
        MidaLor.giftsManager.requestGiftWithKeyFromUsers(key, Collections.singletonList(otherId),
                (succeeded, notSent, reasons, e) -> asked.set(succeeded, e));
        assertEquals(Collections.singletonList(otherId), asked.ok());
        ok(l -> MidaLor.giftsManager.attachGiftWithKey(key, new ArrayList<>(), l));

        ok(l -> MidaLor.logOut(l));
        ok(l -> MidaLor.authenticationManager.signInWithEmail(other, "secret1", l));
        ok(MidaLor.giftsManager::updateGifts);
        assertEquals(1, MidaLor.giftsManager.getGifts().size());
        // The accepted gift drops out of the list that the next updateGifts fetches.
        ok(l -> MidaLor.giftsManager.acceptGift(MidaLor.giftsManager.getGifts().get(0), l));
        ok(MidaLor.giftsManager::updateGifts);
        assertTrue(MidaLor.giftsManager.getGifts().isEmpty());
        ok(MidaLor.giftsManager::updateGiftRequests);
        // The one request is the first player's; it is looked up by id before being granted.
        String requestId = MidaLor.giftsManager.getGiftRequests().get(0).getRequestId();
        assertNotNull(MidaLor.giftsManager.getGiftRequestById(requestId));
        ok(l -> MidaLor.giftsManager.grantGiftRequestById(requestId, l));

        ok(l -> MidaLor.logOut(l));
        ok(l -> MidaLor.authenticationManager.signInWithEmail(email, "secret1", l));
        ok(MidaLor.giftsManager::updateGifts);
        // The single gift is the one that granting the request sent back.
        assertEquals(1, MidaLor.giftsManager.getGifts().size());
    }
}
