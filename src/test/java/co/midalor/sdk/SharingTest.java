/*
 * Follows a Facebook post from the sharing manager to the proxy activity it starts, and from there
 * to the share dialog that activity opens. It then returns the dialog's result and expects the
 * post callback to report success.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookApp;
import com.facebook.share.widget.ShareDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SharingTest extends SocialTestSupport {

    /**
     * A post to Facebook opens the share screen through the SDK's proxy activity; the screen's
     * result comes back to the caller.
     */
    @Test
    public void postToFacebookGoesThroughTheShareScreen() throws Exception {
        MidaLor.authenticationManager.registerConnectPlugin("Facebook");
        startSignedIn("vic");
        FacebookApp.signInNewAccount();
        ok(l -> MidaLor.authenticationManager.connectTo("Facebook", l));

        Outcome<Void> posted = new Outcome<>();
        MidaLor.sharingManager.postToFacebook("Level 3 done", posted::done);
        Intent proxy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Robolectric only records started activities, so the recorded proxy intent is launched by
        // hand.
        Activity universal = Robolectric.buildActivity(RaveUniversalActivity.class, proxy).setup().get();
        ShadowActivity.IntentForResult share = shadowOf(universal).getNextStartedActivityForResult();
        assertEquals(ShareDialog.ACTION_SHARE, share.intent.getAction());
        assertEquals("Level 3 done", share.intent.getStringExtra(ShareDialog.EXTRA_TEXT));
        // Delivering RESULT_OK to the universal activity is what lets the postToFacebook callback
        // complete.
        shadowOf(universal).receiveResult(share.intent, Activity.RESULT_OK, null);
        posted.ok();
    }
}
