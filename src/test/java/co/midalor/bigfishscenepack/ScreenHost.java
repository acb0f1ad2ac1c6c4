package co.midalor.bigfishscenepack;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import co.midalor.bigfishscenepack.susi.SusiServer;
import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;

import co.midalor.sdk.MidaLor;

import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.mcgooglef2p.GameHost;
import com.telvator.mcgooglef2p.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import standin.SignInServer;

/**
 * The game started as the launcher starts it, with the sign-in server pointed at the stand-in,
 * and what a player does on its screens: find a view by its scene id, tap, type, look.
 */
final class ScreenHost {
    private static ActivityController<MainActivity> game;

    /** Starts the game and waits until it has initialised the social SDK and the scene pack. */
    static Activity start() throws Exception {
        // The SDK's callbacks go back to the main thread, as on a device.
        ShadowBuild.setFingerprint("screens/test");
        game = Robolectric.buildActivity(MainActivity.class);
        Activity activity = GameHost.start(game);
        await(() -> bfgRave.sharedInstance().isBackgroundInitFinished());
        // The game may sign the last player in again as it starts.
        signOut();
        Field host = SusiServer.class.getDeclaredField("mHost");
        host.setAccessible(true);
        host.set(SusiServer.getInstance(), GameHost.server().url());
        return activity;
    }

    /** Closes what the last test left open and signs its player out. */
    static void finish() throws Exception {
        try {
            MidaLor.getManager().getSceneViewManager().dismissAll();
            // dismissAll closes scenes without their completion, which clears the game's modal flag.
            bfgRaveInternal.sharedInstance().setShowingRaveModal(false);
            ShadowLooper.idleMainLooper();
            signOut();
        } finally {
            game.pause().stop();
        }
    }

    private static void signOut() throws Exception {
        if (MidaLor.getCurrentUser() != null && MidaLor.isAuthenticated()) {
            AtomicBoolean out = new AtomicBoolean();
            MidaLor.logOut(e -> out.set(true));
            await(out::get);
        }
    }

    static SignInServer signIn() {
        return GameHost.social.signIn;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** The shown view with this scene id that lies on top (the last window, the last child first), or null. */
    static View find(String id) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = find(windows.get(i), id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private static View find(View view, String id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (id.equals(view.getTag(XMLSceneGlobalConstants.XML_SCENE_VIEW_ID_TAG_KEY))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static boolean shows(String id) {
        return find(id) != null;
    }

    static void tap(String id) {
        View view = find(id);
        assertTrue("no " + id + " on screen", view != null);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void type(String id, String text) {
        ((TextView) find(id)).setText(text);
        ShadowLooper.idleMainLooper();
    }

    static String text(String id) {
        return ((TextView) find(id)).getText().toString();
    }

    /** Saves what the topmost window shows as target/NAME.png. */
    static void shot(String name) throws Exception {
        ShadowLooper.idleMainLooper();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        shot(windows.get(windows.size() - 1), name);
    }

    static void shot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Signs in with the account through the sign-in hub and email login, and closes the welcome. */
    static void signInWith(Activity activity, String email, String password) throws Exception {
        bfgRave.sharedInstance().presentSignIn(activity);
        ShadowLooper.idleMainLooper();
        tap("existing-account-button");
        type("login-email-field", email);
        type("login-password-field", password);
        tap("sign-in-button");
        await(() -> shows("not-now-button"));
        tap("not-now-button");
    }
}
