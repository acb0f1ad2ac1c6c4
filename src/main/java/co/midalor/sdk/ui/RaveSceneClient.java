/*
 * Keeps a local resources folder in step with a scene server, named as host or host:port in
 * settings, through plain HTTP GETs sent with OkHttp. After start(), a connect state asks for
 * /version, and any JSON reply moves the client to a polling state. The polling state fetches
 * /all-resources and compares each listed file's MD5 with a cached or freshly computed hash of the
 * copy on disk. Files that differ go to a download state, which fetches them one at a time, writes
 * them under the resources directory, asks the current activity (if any) to reload resources, and
 * returns to polling. Progress comes from the HTTP callbacks themselves; a background thread only
 * calls idle() on the current state until stop() or a later restart of polling.
 */
package co.midalor.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.Constants;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.net.NoConnectivityError;
import co.midalor.util.logger.RaveLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * start() must run before anything is sent, because mClient is created there; with no host
 * configured the states are never built and nothing is queued.
 */
public class RaveSceneClient {
    private static final String TAG = "RaveSceneClient";

    private static final int DEFAULT_SERVER_PORT = 5000;

    private static final String CLIENT_VERSION = "1.0";
    private static final String CONTENT_TYPE_JSON = "application/json";
    /**
     * Milliseconds: the poll thread's sleep per idle() call, and also the longest wait for an old
     * poll thread to exit.
     */
    private static final int POLL_DELAY = 250;
    private OkHttpClient mClient;

    private String host;
    private int port;

    private Context context;
    private boolean enabled;
    /**
     * Written under the instance lock by start() and stop(), but read without it by the poll
     * thread and by HTTP callback threads, hence volatile.
     */
    private volatile boolean running = false;

    public RaveSceneClient(Context context) {
        this.context = context;
        final String server = RaveSettings.get(RaveSettings.General.SceneServerHost);
        if (server == null) {
            host = null;
        } else {
            // A setting of "h:8080" gives host "h" and port 8080, and a bare "h" gives port 5000;
            // a non-numeric port makes parseInt throw out of the constructor.
            String[] parts = server.split(":");
            host = parts[0];
            if (parts.length > 1) {
                port = Integer.parseInt(parts[1]);
            } else {
                port = DEFAULT_SERVER_PORT;
            }
        }

        enabled = host != null;

        this.fileHashes = new HashMap<>();
        // States are built only when enabled, because PollingState and ConnectState build their
        // requests at construction; when disabled, currentState stays null.
        if (enabled) {
            currentState = new IdleState();
            connectState = new ConnectState();
            pollState = new PollingState();
            downloadState = new DownloadState();
        }
    }

    /**
     * Class-wide read buffer for getMd5OfFile, filled in chunks of up to 1024 bytes.
     */
    static byte[] buffer = new byte[1024];
    /**
     * Set by startResourcePolling so the previous poll thread leaves its loop, then cleared again
     * for the new thread.
     */
    private volatile boolean killPollThread;
    private Thread pollingThread;
    private PollingState pollState;
    private DownloadState downloadState;

    /**
     * Downloads the files in changedFiles in order, each request issued from the previous reply's
     * callback, so only one download is in flight at a time; PollingState fills the list before
     * switching here, and it must be non-empty when start() runs.
     */
    class DownloadState implements State, BinaryResponseHandler {
        public ArrayList<String> changedFiles;

        @Override
        public void start() {
            downloadResource();
        }

        public void downloadResource() {
            try {
                final String filepath = changedFiles.get(0);
                // The path travels URL-encoded as a query parameter, so "img/a b.png" is sent as
                // "img%2Fa+b.png".
                Request request = createRequest("/resource-content?filepath=" + URLEncoder.encode(filepath, "UTF-8"));
                queueRequest(request, this);
            } catch (UnsupportedEncodingException e) {
                RaveLog.e(TAG, "Error", e);
            }
        }

        @Override
        public void idle() {
        }

        /**
         * Runs on an OkHttp callback thread; data is null when the call failed or returned a
         * non-2xx status.
         */
        @Override
        public void onResponse(byte[] data) {
            final String filepath = changedFiles.get(0);
            // The path was already filtered while polling, but the write target is checked again
            // before anything touches disk.
            if (data != null && !isInResourcesDirectory(getCompleteFilename(filepath))) {
                RaveLog.e(TAG, "Resource path outside resources directory: " + filepath);
            } else if (data != null) {
                String filename = getCompleteFilename(filepath);
                File dir = new File(filename).getParentFile();
                // Creates any missing subfolders, e.g. resources/img for img/a.png.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                try (FileOutputStream out = new FileOutputStream(filename)) {
                    out.write(data);
                } catch (Exception e) {
                    RaveLog.e(TAG, "Error", e);
                    fileHashes.remove(filepath);
                }
            } else {
                RaveLog.e(TAG, "No content for " + filepath);
                fileHashes.remove(filepath);
            }
            // Every reply, good or bad, pops the head, so a failing file cannot stall the queue:
            // with [a.png, b.json], a is fetched, then b, then the list is empty.
            changedFiles.remove(0);
            if (changedFiles.isEmpty()) {
                // The refresh runs on the UI thread and only when an activity is current; without
                // one it is skipped, but polling still resumes.
                Activity activity = MidaLor.getManager().getCurrentActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        RaveAssetsContext.getInstance().resetCachedResources();
                        MidaLor.getManager().getSceneViewManager().onResourcesChanged();
                    });
                }
                // Re-entering the polling state queues a new /all-resources request at once.
                setState(pollState);
            } else {
               downloadResource();
            }
        }
    }

    /**
     * Synchronized so two callers cannot both replace the poll thread; an existing one is told to
     * stop and given at most POLL_DELAY ms to leave.
     */
    public synchronized void startResourcePolling() {
        if (pollingThread != null) {
            killPollThread = true;
            try {
                pollingThread.join(POLL_DELAY);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            killPollThread = false;
            pollingThread = null;
        }
        // Queues the first /all-resources request before the new thread exists; later polls come
        // from PollingState's own callback, not from this thread.
        setState(pollState);
        pollingThread = new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // Each pass calls idle() on whichever state is current at that moment, holding that
            // state object's monitor.
            while (running && !killPollThread) {
                synchronized (currentState) {
                    currentState.idle();
                }
            }
        });
        pollingThread.start();
    }

    /**
     * Compares the server's resource list against local hashes, then hands changed files to
     * DownloadState or asks again.
     */
    class PollingState implements State, RaveServerJSONResponseHandler {

        /**
         * Built once when the state is created, so its headers, session id included, are those in
         * effect at that time.
         */
        Request request = createRequest("/all-resources");

        @Override
        public void start() {
            queueRequest(request, this);
        }

        //called repeatedly by the polling thread; sleeps POLL_DELAY milliseconds per call
        @Override
        public void idle() {
            if (running && !killPollThread) {
                try {
                    Thread.sleep(POLL_DELAY);
                } catch (InterruptedException e) {
                    RaveLog.e(TAG, "Error", e);
                }
            }
        }

        @Override
        public void onResponse(JSONObject resp, RaveException error) {
            // A null response (network or JSON error), like a reply without a resources array,
            // ends the poll without queuing another request.
            if (resp != null) {
                JSONArray resources = resp.optJSONArray("resources");
                if (resources == null) {
                    RaveLog.w(TAG, "No resources");
                    return;
                }

                ArrayList<String> changedFiles = new ArrayList<>(resources.length());

                for (int i = 0; i < resources.length(); ++i) {
                    JSONObject resource = resources.optJSONObject(i);
                    // A missing file_path becomes "", which maps to the resources directory itself
                    // and fails the check below, as does a path such as ../x that climbs out.
                    String file_path = resource.optString("file_path");
                    if (!isInResourcesDirectory(getCompleteFilename(file_path))) {
                        RaveLog.w(TAG, "Ignoring resource outside resources directory: " + file_path);
                        continue;
                    }
                    long last_modified = resource.optLong("last_modified");
                    long file_size = resource.optLong("file_size");
                    String md5Received= resource.optString("md5_hash");
                    // The cache is tried first; disk is read only for files not yet seen, and a
                    // file absent on disk leaves the value null.
                    String md5Calculated = fileHashes.get(file_path);
                    if (md5Calculated == null) {
                        String fullPath = getCompleteFilename(file_path);
                        File fileOnDisk = new File(fullPath);
                        if (fileOnDisk.exists()) {
                            md5Calculated = getMd5OfFile(fullPath);
                            if (md5Calculated != null) {
                                fileHashes.put(file_path, md5Calculated);
                            }
                        }
                    }

                    // The compare ignores case because getMd5OfFile yields uppercase hex; a null
                    // local hash never matches, so absent files are always queued.
                    if (!md5Received.equalsIgnoreCase(md5Calculated)) {

                        // The received hash is recorded as soon as the file is queued, so the next
                        // poll compares against it rather than re-reading disk. A failed download
                        // drops it again.
                        fileHashes.put(file_path, md5Received);
                        changedFiles.add(file_path);

                    }
                }

                // Each poll hands over a fresh list, replacing the one DownloadState held.
                if (changedFiles.size() > 0) {
                    downloadState.changedFiles = changedFiles;
                    setState(downloadState);
                } else if (running) {
                    // No changes: until stop(), the same request is queued again straight away.
                    start();
                }
            }
        }
    }

    private HashMap<String, String> fileHashes;

    /**
     * Streams the file into an MD5 digest and returns 32 uppercase hex characters; any error is
     * printed and yields an empty string, never null.
     */
    public static String getMd5OfFile(String filepath) {
        InputStream is = null;
        StringBuilder md5Encoded = new StringBuilder();
        try {
            is = new FileInputStream(filepath);
            MessageDigest digest = MessageDigest.getInstance("MD5");

            int numRead = 0;
            while (numRead != -1) {
                numRead = is.read(buffer);
                if (numRead > 0)
                    digest.update(buffer, 0, numRead);
            }
            is.close();
            byte[] md5Bytes = digest.digest();
            for (byte value : md5Bytes) {
                // Adding 0x100 forces three hex digits so substring(1) keeps two with a leading
                // zero: byte 0x0A gives 266, "10a", then "0a"; byte 0xFF gives 511, "1ff", then
                // "ff".
                md5Encoded.append(Integer.toString((value & 0xff) + 0x100, 16).substring(1));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        return md5Encoded.toString().toUpperCase(Locale.getDefault());
    }

    /**
     * Adds a separator only when missing: "img/a.png" and "/img/a.png" both map to the same file
     * under resources/img.
     */
    private String getCompleteFilename(String relativePath) {
        String separator = "";
        if (!relativePath.startsWith(File.separator)) {
            separator = File.separator;
        }
        return Constants.getSkinDefaultDirectoryPath(context) + "/resources" + separator + relativePath;
    }

    /**
     * Canonical paths resolve ".." segments and symlinks first; the trailing separator rejects the
     * directory itself and siblings such as resources2, and an IOException counts as outside.
     */
    private boolean isInResourcesDirectory(String filename) {
        try {
            String base = new File(Constants.getSkinDefaultDirectoryPath(context) + "/resources").getCanonicalPath();
            String target = new File(filename).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static final String CONTENT_TYPE_HEADER = "Content-type";
    private static final String ACCEPT_LANGUAGE_HEADER = "Accept-Language";
    private static final String USER_AGENT_HEADER = "User-Agent";
    private static final String USER_AGENT = "MidaLor SDK Client/4.3.2-patch3";
    private static final String SCENE_CLIENT_VERSION_HEADER = "scene-client-version";

    /**
     * Added to every request, the GETs included; Accept-Language uses the locale's toString form
     * such as en_US.
     */
    private void setDefaultHeaders(Headers.Builder headerBuilder) {
        headerBuilder.add(CONTENT_TYPE_HEADER, CONTENT_TYPE_JSON)
                .add(ACCEPT_LANGUAGE_HEADER, Locale.getDefault().toString())
                .add(USER_AGENT_HEADER, USER_AGENT)
                .add(SCENE_CLIENT_VERSION_HEADER, CLIENT_VERSION);
    }

    private String buildFullURL(String path) {
        return "http://" + host + ":" + port + path;
    }

    /**
     * The lock covers only enqueueing; the handler runs later on an OkHttp thread.
     */
    public synchronized void queueRequest(Request request, final RaveServerJSONResponseHandler responseHandler) {
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                RaveLog.e(TAG, "Error sending request: " + e);
                if (responseHandler != null) {
                    // Timeouts, refused connections and missing connectivity become
                    // RaveNoNetworkException; every other failure is wrapped in RaveException.
                    if (e instanceof SocketTimeoutException || e instanceof NoConnectivityError || e instanceof ConnectException) {
                        responseHandler.onResponse(null, new RaveNoNetworkException("RSNoInternetConnectionErrorStr"));
                    } else {
                        responseHandler.onResponse(null, new RaveException(e));
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is parsed whatever the HTTP status; a body that is not a JSON
                    // object reaches the handler as a RaveException.
                    JSONObject json = new JSONObject(response.body().string());
                    responseHandler.onResponse(json, null);
                } catch (JSONException e) {
                    responseHandler.onResponse(null, new RaveException(e));
                }
            }
        });
    }

    public synchronized void queueRequest(Request request, final BinaryResponseHandler responseHandler) {
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                responseHandler.onResponse(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-2xx replies are closed and reported as null, the same signal as a transport
                // failure.
                if (!response.isSuccessful()) {
                    response.close();
                    responseHandler.onResponse(null);
                    return;
                }
                responseHandler.onResponse(response.body().bytes());
            }
        });
    }

    public Request createRequest(String path) {
        final Headers.Builder headerBuilder = new Headers.Builder();
        setDefaultHeaders(headerBuilder);

        // The session id is read each time a request is built; Sid and Use-Token are sent only
        // when it is non-empty.
        String sid = ((RaveCoreAuthentication) MidaLor.authenticationManager).getSessionID();
        if (!TextUtils.isEmpty(sid)) {
            headerBuilder.add("Sid", sid)
                    .add("Use-Token", "True");
        }

        return new Request.Builder().get().headers(headerBuilder.build()).url(buildFullURL(path)).build();
    }

    private State currentState;

    ConnectState connectState;

    class ConnectState implements State, RaveServerJSONResponseHandler {
        Request connectRequest;

        public ConnectState() {
            connectRequest = createRequest("/version");
        }

        @Override
        public void start() {
            queueRequest(connectRequest, this);
        }

        @Override
        public void idle() {

        }

        @Override
        public void onResponse(JSONObject resp, RaveException error) {
            // Any JSON reply counts as a live server and starts polling; after a failed call
            // nothing more is queued until connect() or start() runs again.
            if (resp != null) {
                String serverVersion = resp.optString("scene-server-version");
                startResourcePolling();
            }
        }
    }

    /**
     * Not synchronized: the new state is stored before start() runs, and the request states'
     * start() only enqueues a call whose reply may call setState again from another thread.
     */
    public void setState(State state) {
        currentState = state;
        if (state != null) {
            state.start();
        }
    }

    /**
     * Starting state: sends nothing and does nothing on idle.
     */
    class IdleState implements State {
        @Override
        public void idle() {

        }

        @Override
        public void start() {

        }
    }

    /**
     * start() runs once when setState switches to the state; idle() is called over and over by the
     * poll thread.
     */
    interface State {
        void start();

        void idle();
    }

    public interface RaveServerJSONResponseHandler {
        void onResponse(JSONObject jsonResp, RaveException error);
    }

    public interface BinaryResponseHandler {
        void onResponse(byte[] data);
    }

    /**
     * The OkHttpClient is created on the first start() and reused afterwards; without a host only
     * the running flag changes.
     */
    public void start() {
        synchronized (this) {
            running = true;
        }
        if (enabled) {
            if (mClient == null) {
                mClient = new OkHttpClient();
            }
            connect();
        }
    }

    /**
     * Clears running only: the poll thread leaves its loop at its next check and PollingState
     * stops re-queuing when nothing changed, but calls already in flight still deliver.
     */
    public void stop() {
        synchronized (this) {
            running = false;
        }
    }

    public void connect() {
        setState(connectState);
    }
}
