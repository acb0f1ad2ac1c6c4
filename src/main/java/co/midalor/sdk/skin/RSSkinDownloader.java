/*
 * Downloads a skin archive on a background thread into the cache directory. It then broadcasts the
 * archive's path within the app's package for RSSkinDownloadResultBroadcastReceiver to install.
 */
package co.midalor.sdk.skin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import co.midalor.util.logger.RaveLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the skin archive of the application configuration in the background and announces it
 * with the broadcast RSSkinDownloadResultBroadcastReceiver installs it from.
 */
public class RSSkinDownloader {
    private static final String TAG = "RSSkinDownloader";

    public static final String ACTION_DOWNLOAD_COMPLETE = "co.midalor.sdk.net.action.DOWNLOAD_COMPLETE";
    /**
     * Extra holding the archive's absolute path; the receiver reads the path under this key.
     */
    public static final String EXTRA_FILE = "RS_SKIN_FILE";

    public void downloadSkin(final Context context, final Uri uri) {
        new Thread(() -> {
            // The file name is fixed, so each download replaces the previous archive.
            File archive = new File(context.getCacheDir(), "rave_skin.zip");
            Request request = new Request.Builder().url(uri.toString()).build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                // An HTTP error or an I/O failure is only logged, and no broadcast is sent.
                if (!response.isSuccessful()) {
                    RaveLog.e(TAG, "Skin download failed: HTTP " + response.code());
                    return;
                }
                try (InputStream in = response.body().byteStream()) {
                    Files.copy(in, archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                RaveLog.e(TAG, "Skin download failed: " + uri, e);
                return;
            }
            // Sent only after the file is fully written and the response is closed.
            Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETE).setPackage(context.getPackageName());
            intent.putExtra(EXTRA_FILE, archive.getAbsolutePath());
            context.sendBroadcast(intent);
        }, TAG).start();
    }
}
