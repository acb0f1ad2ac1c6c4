/*
 * Robolectric test of choosing and uploading a profile picture. It signs an account in, opens the
 * profile and taps the picture. It then answers the gallery pick that the SDK's universal activity
 * starts with a small PNG, saves, and waits for the fake social server to hold an image URL for
 * the user. ScreenHost.finish tears the screens down afterwards.
 */
package co.midalor.bigfishscenepack;

import static co.midalor.bigfishscenepack.ScreenHost.await;
import static co.midalor.bigfishscenepack.ScreenHost.find;
import static co.midalor.bigfishscenepack.ScreenHost.signIn;
import static co.midalor.bigfishscenepack.ScreenHost.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveUniversalActivity;

import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.mcgooglef2p.GameHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** In a class of its own: the upload's later user refresh outlives the test, so nothing follows it in this JVM. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountPictureTest {
    @After
    public void finish() throws Exception {
        ScreenHost.finish();
    }

    /** A picture chosen in the gallery is uploaded with the save. */
    @Test
    public void pictureChosenIsUploadedOnSave() throws Exception {
        Activity activity = ScreenHost.start();
        // The account must exist on the fake sign-in server before signInWith uses the same email
        // and password.
        signIn().addAccount("gil@example.com", "secret1", "Gil");
        ScreenHost.signInWith(activity, "gil@example.com", "secret1");
        bfgRave.sharedInstance().presentProfile(activity);
        ((View) find("primary-profile-picture-view").getParent()).performClick();

        // An 8x8 PNG written to the cache dir is the file the pick result will point to.
        File picture = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Robolectric records started activities without running them, so the test builds the
        // universal activity from the recorded intent itself.
        Intent proxy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity universal = Robolectric.buildActivity(RaveUniversalActivity.class, proxy).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(universal).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Returns RESULT_OK with the file's URI, as a gallery would.
        shadowOf(universal).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // The image loader decodes the picked file on its own threads.
        GameHost.awaitLog("EditProfilePictureWidget", "", 1000);
        tap("save-button");
        String raveId = MidaLor.getCurrentUser().getRaveId();
        // The upload completes asynchronously, so the test polls the fake server instead of
        // asserting at once.
        await(() -> GameHost.social.users.get(raveId).has("profile_image_url"));
    }
}
