/*
 * Robolectric test of the app data key calls, run as a signed-in email user set up by
 * SocialTestSupport. Each call reports through a listener into an Outcome, whose ok() the test
 * then checks.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.midalor.sdk.core.RaveAppDataKeyUserPair;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDataKeysTest extends SocialTestSupport {

    /**
     * Wraps fetchSelected in an Outcome and returns what ok() yields for it.
     */
    private static String selected() {
        Outcome<String> key = new Outcome<>();
        MidaLor.appDataKeysManager.fetchSelected(key::set);
        return key.ok();
    }

    /**
     * The game's first fetch makes a key on the device and selects it on the server, then the
     * key is what the server gives for the user; deactivated, it is no longer available.
     */
    @Test
    public void selectedKeyIsMadeAndKeptOnTheServer() throws Exception {
        startSignedIn("ned");
        String me = MidaLor.getCurrentUser().getRaveId();
        // The result is discarded; this first fetch starts the key's creation, and the next line
        // polls until the server returns a selected key.
        selected();
        String[] key = new String[1];
        // The one-element array lets the lambda keep the last fetched key, since a captured local
        // must be effectively final.
        waitFor(() -> (key[0] = selected()) != null);
        assertEquals(key[0], MidaLor.appDataKeysManager.getLastSelectedKey());

        Outcome<String> userKey = new Outcome<>();
        MidaLor.appDataKeysManager.fetchUserKey(me, userKey::set);
        assertEquals(key[0], userKey.ok());
        Outcome<List<RaveAppDataKeyUserPair>> pairs = new Outcome<>();
        MidaLor.appDataKeysManager.fetchUserKeySet(Collections.singletonList(me), pairs::set);
        // One user was asked for, so one user-key pair comes back.
        assertEquals(1, pairs.ok().size());

        Outcome<List<String>> available = new Outcome<>();
        MidaLor.appDataKeysManager.fetchAvailable(available::set);
        assertTrue(available.ok().contains(key[0]));
        ok(l -> MidaLor.appDataKeysManager.deactivateKey(key[0], l));
        Outcome<List<String>> after = new Outcome<>();
        MidaLor.appDataKeysManager.fetchAvailable(after::set);
        assertFalse(after.ok().contains(key[0]));
    }
}
