package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.xmlscene.util.XMLSceneUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import standin.SceneServer;
import standin.SignInServer;
import standin.SocialApi;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SceneReloadTest {
    private static SceneServer scenes;
    private Activity activity;

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private String title() {
        RaveSceneContext scene = new RaveSceneContext(activity);
        ViewGroup root = scene.createDefaultRootView();
        scene.loadSceneXML("LiveScene.xml", root);
        return ((TextView) XMLSceneUtils.findXMLViewById(root, "title")).getText().toString();
    }

    private static void serve(String text) {
        scenes.files.put("default/LiveScene.xml", ("<view><label id=\"title\" text=\"" + text + "\"/></view>").getBytes(StandardCharsets.UTF_8));
    }

    /** D6: with a scene server set, the SDK downloads its changed files and scenes load them. */
    @Test
    public void sceneServerFilesReachTheScenes() throws Exception {
        StandInServer server = StandInServer.get();
        synchronized (SceneReloadTest.class) {
            if (scenes == null) {
                scenes = SceneServer.install(server);
                SocialApi.install(server, SignInServer.install(server));
            }
        }
        serve("First");
        String config = "{\"RaveSettings.General.ServerURL\":\"" + server.url() + "\","
                + "\"RaveSettings.General.ApplicationID\":\"0123456789abcdef0123456789abcdef\","
                + "\"RaveSettings.General.SceneServerHost\":\"" + server.host() + "\"}";
        AtomicBoolean ready = new AtomicBoolean();
        MidaLor.initializeRaveWithConfig(RuntimeEnvironment.getApplication(),
                new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)), e -> ready.set(e == null));
        waitFor(ready::get);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MidaLor.onStart(activity);

        File file = new File(activity.getFilesDir(), "rave_skin/resources/default/LiveScene.xml");
        waitFor(() -> file.exists() && file.length() > 0);
        waitFor(() -> {
            try {
                return title().equals("First");
            } catch (RuntimeException e) {
                return false;
            }
        });

        serve("Second");
        waitFor(() -> title().equals("Second"));
        assertEquals("Second", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replaceAll(".*text=\"(\\w+)\".*", "$1"));
    }

    @After
    public void stop() {
        MidaLor.onStop(activity);
        MidaLor.destroy();
    }
}
