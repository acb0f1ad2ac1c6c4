// Stand-in for the scene server that the SDK's live scene reload polls (co.midalor.sdk.ui.RaveSceneClient,
// host from RaveSettings.General.SceneServerHost): GET /version, /all-resources (each file's path and MD5)
// and /resource-content?filepath=, serving the scene files a run puts in, on the one StandInServer.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SceneServer {
    /** File contents by path under the skin's resources folder (e.g. "default/LoginScene.xml"). */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public static SceneServer install(StandInServer server) {
        SceneServer scenes = new SceneServer();
        server.route("GET", "/version", r -> new StandInServer.Reply(200,
                new JSONObject().put("scene-server-version", "1.0").toString()));
        server.route("GET", "/all-resources", r -> {
            JSONArray resources = new JSONArray();
            for (Map.Entry<String, byte[]> file : scenes.files.entrySet()) {
                String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(file.getValue())));
                resources.put(new JSONObject().put("file_path", file.getKey()).put("md5_hash", md5)
                        .put("file_size", file.getValue().length));
            }
            return new StandInServer.Reply(200, new JSONObject().put("resources", resources).toString());
        });
        server.route("GET", "/resource-content", r -> {
            byte[] content = scenes.files.get(r.query.get("filepath"));
            StandInServer.Reply reply = new StandInServer.Reply(content == null ? 404 : 200, null);
            reply.data = content;
            return reply;
        });
        return scenes;
    }
}
