package co.midalor.bigfishscenepack;

import static co.midalor.bigfishscenepack.ScreenHost.await;
import static co.midalor.bigfishscenepack.ScreenHost.find;
import static co.midalor.bigfishscenepack.ScreenHost.shot;
import static co.midalor.bigfishscenepack.ScreenHost.shows;
import static co.midalor.bigfishscenepack.ScreenHost.signIn;
import static co.midalor.bigfishscenepack.ScreenHost.tap;
import static co.midalor.bigfishscenepack.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import co.midalor.bigfishscenepack.ui.scene.impl.FindFriendsScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveToast;
import co.midalor.sdk.ui.RaveToastImplementation;
import co.midalor.xmlscene.util.XMLSceneUtils;

import com.telvator.bfglib.bfgreporting.bfgRaveInternal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogScreensTest {
    @After
    public void finish() throws Exception {
        ScreenHost.finish();
    }

    /** D4: the newsletter scene sends the player's choice to the sign-in server and tells the game. */
    @Test
    public void newsletterOptInSendsTheChoice() throws Exception {
        Activity activity = ScreenHost.start();
        signIn().addAccount("gus@example.com", "secret1", "Gus");
        ScreenHost.signInWith(activity, "gus@example.com", "secret1");
        List<Boolean> told = new ArrayList<>();
        BigFishScenePack.showNewsletterOptInScene(activity, told::add);
        ((CompoundButton) find("newsletter-switch")).setChecked(true);
        shot("newsletter-opt-in");
        tap("handle-continue");
        String hmid = bfgRaveInternal.sharedInstance().hmid();
        await(() -> signIn().newsletter.containsKey(hmid));
        assertEquals(true, signIn().newsletter.get(hmid));
        assertEquals(List.of(true), told);
        assertFalse(shows("newsletter-switch"));
    }

    /** D4: the scene pack's progress dialog shows the message; once a scene offers cancel, it cancels. */
    @Test
    public void progressDialogShowsAndCancels() throws Exception {
        Activity activity = ScreenHost.start();
        FindFriendsScene scene = new FindFriendsScene(activity);
        scene.show();
        List<String> cancelled = new ArrayList<>();
        MidaLor.getProgress().show("Saving Profile", () -> cancelled.add("cancel"));
        await(() -> shows("status-label"));
        assertEquals("Saving Profile", text("status-label"));
        assertFalse(shows("cancel-button"));
        scene.updateCancelButtonVisibility(View.VISIBLE);
        shot("progress");
        tap("cancel-button");
        assertEquals(List.of("cancel"), cancelled);
        assertFalse(shows("status-label"));
    }

    /** D4: the welcome-back toast greets the signed-in player by name. */
    @Test
    public void welcomeBackToastGreetsThePlayer() throws Exception {
        Activity activity = ScreenHost.start();
        signIn().addAccount("fay@example.com", "secret1", "Fay");
        ScreenHost.signInWith(activity, "fay@example.com", "secret1");
        RaveToast.setImplementation(new RaveToastImplementation());
        RaveToast.showWelcomeToast(activity, false);
        ShadowToast.reset();
        await(() -> ShadowToast.getLatestToast() != null);
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("Welcome back, Fay", ((TextView) XMLSceneUtils.findXMLViewById(toast, "toast-label")).getText().toString());
        // A toast's window is the system's: the test shows its view over the game to look at it.
        ((ViewGroup) activity.getWindow().getDecorView()).addView(toast, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ShadowLooper.idleMainLooper();
        shot(activity.getWindow().getDecorView(), "welcome-back-toast");
    }

    /** D5: find friends connects the phone book's contacts and then offers to forget them. */
    @Test
    public void findFriendsConnectsThePhoneBook() throws Exception {
        Activity activity = ScreenHost.start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        new FindFriendsScene(activity).show();
        assertTrue(shows("connect-view-Phonebook"));
        shot("find-friends");
        tap("connect-view-Phonebook");
        await(() -> shows("disconnect-view-Phonebook"));
        assertFalse(shows("connect-view-Phonebook"));
    }
}
