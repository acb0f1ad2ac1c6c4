/*
 * Checks that scene files from a scene server are downloaded into the app's skin folder and used
 * by later scene loads, first one version and then a changed one. One SceneServer per process is
 * kept in a static field, and serve rewrites its file map; title builds a new scene from
 * LiveScene.xml on each call, so each call reflects the file on disk at that moment.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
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
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.SceneServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SceneReloadTest extends SocialTestSupport {
    /**
     * Shared across the class and created lazily under the class lock, so the server is installed
     * once.
     */
    private static SceneServer scenes;
    private Activity activity;

    private String title() {
        RaveSceneContext scene = new RaveSceneContext(activity);
        ViewGroup root = scene.createDefaultRootView();
        scene.loadSceneXML("LiveScene.xml", root);
        // Loading can fail before the first file arrives, so callers that poll early wrap this
        // call in a catch.
        return ((TextView) XMLSceneUtils.findXMLViewById(root, "title")).getText().toString();
    }

    private static void serve(String text) {
        // The text is put into the XML without escaping, so it must contain no quotes.
        scenes.files.put("default/LiveScene.xml", ("<view><label id=\"title\" text=\"" + text + "\"/></view>").getBytes(StandardCharsets.UTF_8));
    }

    /** With a scene server set, the SDK downloads its changed files and scenes load them. */
    @Test
    public void sceneServerFilesReachTheScenes() throws Exception {
        social();
        // Each test has its own files folder, while the assets context keeps the skin folder of the
        // first one it saw: it starts afresh, as in a new process.
        Field instance = RaveAssetsContext.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        StandInServer server = StandInServer.get();
        synchronized (SceneReloadTest.class) {
            if (scenes == null) {
                scenes = SceneServer.install(server);
            }
        }
        serve("First");
        // Setting the scene server host is what this test relies on to start the downloads; the
        // application id is the same value SocialTestSupport uses.
        String config = "{\"RaveSettings.General.ServerURL\":\"" + server.url() + "\","
                + "\"RaveSettings.General.ApplicationID\":\"0123456789abcdef0123456789abcdef\","
                + "\"RaveSettings.General.SceneServerHost\":\"" + server.host() + "\"}";
        ok(l -> MidaLor.initializeRaveWithConfig(RuntimeEnvironment.getApplication(),
                new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)), l));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MidaLor.onStart(activity);

        File file = new File(activity.getFilesDir(), "rave_skin/resources/default/LiveScene.xml");
        // It first waits for the download itself, then for a scene load to show its content.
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
        // The regex keeps only the text attribute's value, so this also checks that the file on
        // disk now holds the second version.
        assertEquals("Second", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replaceAll(".*text=\"(\\w+)\".*", "$1"));
    }

    @After
    public void stop() {
        // Pairs with the onStart above; JUnit runs this before the base class's @After destroys
        // the SDK.
        MidaLor.onStop(activity);
    }
}
