/*
 * Static helpers shared across the SDK: resource and package lookups through bfgManager's base
 * context, hashing, screen density, URL templating, deep-link checks, JSON settings files and
 * thread dispatch. Tasks go to one of three places: the main thread through a Handler created
 * lazily, a cached pool for independent work, or a single worker that runs tasks one at a time.
 * JSON from raw resources and from settings files is read whole with readAll and parsed by
 * bfgSettings.readFromJSON.
 */
package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseGoogle;
import com.telvator.bfglib.config.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class bfgUtils {
    private static final String TAG = "bfgUtils";

    /**
     * Creates threads on demand and reuses idle ones, so tasks given here may run concurrently and
     * in any order.
     */
    private static final ExecutorService sBackgroundExecutor = Executors.newCachedThreadPool();
    /**
     * Has a single worker thread, so tasks run one after another in the order they were submitted.
     */
    private static final ExecutorService sSequentialExecutor = Executors.newSingleThreadExecutor();
    /**
     * Created on first use by a caller off the main thread, under the class lock in runOnUiThread,
     * so two callers cannot each build one.
     */
    private static Handler sUiHandler;

    /**
     * True only off an Android runtime (a plain JVM unit test, which has no main looper).
     */
    public static boolean unitTesting() {
        // Either a null main looper or a RuntimeException from the Looper call counts as running
        // without Android.
        try {
            return Looper.getMainLooper() == null;
        } catch (RuntimeException e) {
            return true;
        }
    }

    private static Context context() {
        return bfgManager.getBaseContext();
    }

    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getStringFromRes(String name) {
        Context context = context();
        // getResourceId gives 0 when no resource has that name and type; this method then logs a
        // warning and returns the empty string.
        int id = getResourceId(context, "string", name);
        if (id == 0) {
            bfgLog.w(TAG, "No string resource named " + name);
            return "";
        }
        return context.getString(id);
    }

    public static int getColorFromRes(String name) {
        Context context = context();
        // The context's theme is passed so that themed colour resources resolve against it.
        return context.getResources().getColor(getResourceId(context, "color", name), context.getTheme());
    }

    public static Hashtable<String, Object> getJSONObjectFromRes(String rawName) {
        Context context = context();
        int id = getResourceId(context, "raw", rawName);
        // A missing raw resource gives null rather than an empty table.
        if (id == 0) {
            return null;
        }
        try (InputStream in = context.getResources().openRawResource(id)) {
            // The whole resource is read into memory and decoded as UTF-8 before parsing, and the
            // stream is closed even if reading throws.
            return bfgSettings.readFromJSON(new String(readAll(in), StandardCharsets.UTF_8), null);
        } catch (IOException e) {
            bfgLog.e(TAG, "Unable to read raw resource " + rawName, e);
            return null;
        }
    }

    public static String userPreferredLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static long uid() {
        return bfgSettings.getLong("UID", 0);
    }

    public static String getAppIdentifier() {
        return context().getPackageName();
    }

    public static String getAppVersionName() {
        Context context = context();
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName is optional in the manifest, so a null name becomes the empty string, as
            // does a failed package lookup.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getUniqueIdentifier() {
        return Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String sha1StringAsHex(String text) throws NoSuchAlgorithmException {
        if (text == null) {
            return null;
        }
        // SHA-1 yields 20 bytes, so the result is always 40 lowercase hex characters; null text
        // returns null before any hashing.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x pads each byte to two digits and treats it as unsigned, so byte -1 prints as ff
            // and 10 as 0a; Locale.US keeps the digits ASCII.
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }

    /**
     * 0 low, 1 medium, 2 high, 3 extra high density.
     */
    public static int getScreenResolutionType() {
        int dpi = context().getResources().getDisplayMetrics().densityDpi;
        // Each bucket takes every dpi up to its Android threshold: 120 or less gives 0, up to 160
        // gives 1, up to 240 gives 2, and anything above, such as 320 or 480, gives 3.
        if (dpi <= DisplayMetrics.DENSITY_LOW) {
            return 0;
        } else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return 1;
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return 2;
        }
        return 3;
    }

    public static boolean onUiThread() {
        // The main looper belongs to the UI thread; a worker thread without a looper gets null
        // from myLooper, so the result is false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void runOnUiThread(Runnable task) {
        // On the UI thread the task runs synchronously, before this call returns; from any other
        // thread it is queued and runs later.
        if (onUiThread()) {
            task.run();
            return;
        }
        synchronized (bfgUtils.class) {
            if (sUiHandler == null) {
                sUiHandler = new Handler(Looper.getMainLooper());
            }
        }
        sUiHandler.post(task);
    }

    public static void runTaskOnBackgroundThread(Runnable task) {
        sBackgroundExecutor.execute(task);
    }

    public static void runTaskSequentiallyOnBackgroundThread(Runnable task) {
        sSequentialExecutor.execute(task);
    }

    public static String replaceString(String text, String keyword, String value) {
        // A null text or null value returns the text unchanged, so a keyword whose replacement is
        // absent stays in the URL; otherwise every occurrence of the keyword is replaced.
        return text == null || value == null ? text : text.replace(keyword, value);
    }

    /**
     * Ampersands that came HTML-escaped from resources become plain URL ampersands.
     */
    public static String escapeAmpersands(String url) {
        return url == null ? null : url.replace("&amp;", "&");
    }

    /**
     * Fills the VAR_ keywords of a URL template. VAR_SERVER is the setting named serverSettingKey,
     * or defaultServer while it is unset.
     */
    public static String replaceURLKeywords(String serverSettingKey, String defaultServer, String url, Map<String, String> extraKeywords) {
        String server = serverSettingKey == null ? defaultServer : bfgSettings.getString(serverSettingKey, defaultServer);
        // Keywords are replaced in this fixed order, then the extra ones; for example,
        // "VAR_SERVER/x?lang=VAR_LANGUAGE" with server s1 and language en becomes "s1/x?lang=en".
        String result = replaceString(url, "VAR_SERVER", server);
        result = replaceString(result, "VAR_BUNDLE_ID", getAppIdentifier());
        result = replaceString(result, "VAR_LANGUAGE", userPreferredLanguage());
        result = replaceString(result, "VAR_APP_VERSION", getAppVersionName());
        result = replaceString(result, "VAR_APP_STORE", Config.Companion.getInstance().getCoreConfig().getAppStore());
        // Extra keywords are applied last, so they can only match text still left after the
        // built-in replacements; an entry with a null value is skipped.
        if (extraKeywords != null) {
            for (Map.Entry<String, String> entry : extraKeywords.entrySet()) {
                result = replaceString(result, entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * The Play store key is kept hidden by the product and is not part of this build: there is
     * none to decrypt, so the store hears that decryption failed.
     */
    public static void getAndroidStoreKey() {
        bfgLog.w(TAG, "No store key is available");
        NSNotificationCenter.postNotification(bfgPurchaseGoogle.NOTIFICATION_IAB_KEY_DECRYPT_FAILED);
    }

    public static boolean isIntentFromDeepLink(Intent intent) {
        // A deep link here is a VIEW intent that carries a data URI; any other action, or a
        // missing data URI, does not count.
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
    }

    public static String getDeepLinkUrl(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        return data == null ? null : data.toString();
    }

    private static File settingsFile(Context context, String name) {
        return new File(context.getDir("", Context.MODE_PRIVATE), name);
    }

    public static void writeToFile(Context context, String name, Hashtable<String, Object> table) {
        // Nothing is written when the context or table is missing; JsonFileParser does the
        // serializing.
        if (context == null || table == null) {
            return;
        }
        new JsonFileParser().serialize(context, name, table);
    }

    public static Hashtable<String, Object> readFromDisk(Context context, String name, Hashtable<String, Object> table) {
        File file = settingsFile(context, name);
        // A missing file returns the caller's table as it was, so callers can pass defaults in and
        // get them back on a first run.
        if (!file.exists()) {
            return table;
        }
        try (InputStream in = new FileInputStream(file)) {
            return bfgSettings.readFromJSON(new String(readAll(in), StandardCharsets.UTF_8), table);
        } catch (IOException e) {
            bfgLog.e(TAG, "Unable to read " + name, e);
            return table;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each read takes at most 4096 bytes and the loop stops when read returns -1, so a
        // 10,000-byte stream needs at least three reads.
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
