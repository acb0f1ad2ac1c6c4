/*
 * Checks that an account deletion request made through bfgRave files a Zendesk support request
 * carrying a single tag and posts the success notification exactly once. The game is a plain
 * FragmentActivity, and bfgManager is initialized on it first.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zendesk.support.Request;
import zendesk.support.Support;

@RunWith(RobolectricTestRunner.class)
public class AccountDeletionTest {
    public static class Listener {
        final List<String> heard = new ArrayList<>();

        public void hear(NSNotification note) {
            heard.add(note.getName());
        }
    }

    @Test
    public void anAccountDeletionRequestIsATaggedTicketAtTheDesk() {
        Activity game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        bfgManager.initializeWithActivity(game, null);
        // Idling lets startup work posted to the main looper finish before the listener is added
        // and the request is made.
        ShadowLooper.idleMainLooper();
        Listener listener = new Listener();
        NSNotificationCenter.defaultCenter().addObserver(listener, "hear", bfgRave.BFG_RAVE_ACCOUNT_DELETION_REQUEST_SUCCEEDED);

        bfgRave.sharedInstance().requestAccountDeletion();
        ShadowLooper.idleMainLooper();

        List<Request> requests = Support.INSTANCE.provider().requestProvider().getRequests();
        // Only the newest request, the list's last entry, is checked, and it must carry exactly
        // one tag.
        assertEquals(Collections.singletonList("apple_deletion"), requests.get(requests.size() - 1).getTags());
        assertEquals(Collections.singletonList(bfgRave.BFG_RAVE_ACCOUNT_DELETION_REQUEST_SUCCEEDED), listener.heard);
    }
}
