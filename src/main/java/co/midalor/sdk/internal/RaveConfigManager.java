/*
 * Downloads the application configuration for the current app version, keeps it in memory on the
 * session mediator, and serialises it to a file named appConfig in the cache directory.
 * fetchConfigBundleMetadata queries the server and passes the parsed result to
 * saveApplicationConfig. That method compares it with the previous configuration from
 * getApplicationConfig, which looks in memory first and then in the cache file. Only when
 * isNeedDownloadSkin reports a change or a missing skin is the file rewritten and, if
 * AutoInstallConfigUpdates is set, a skin download started. The mediator always receives the
 * newest configuration, so later getApplicationConfig calls return it without reading the file.
 */
package co.midalor.sdk.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.core.RaveCoreSupport;
import co.midalor.sdk.skin.RSSkinDownloader;
import co.midalor.util.logger.RaveLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to manage Rave App Config
 */
public class RaveConfigManager extends RaveCoreSupport {
    private static final String TAG = "RaveConfigManager";

    /**
     * Shared holder of the in-memory configuration, and source of the context used when saving.
     */
    private RaveSessionMediator mMediator = null;

    /**
     * File name under the cache directory for the serialised configuration.
     */
    private static final String APP_CONFIG = "appConfig";

    public RaveConfigManager(Context context, RaveSessionMediator mediator) {
        super(context);
        mMediator = mediator;
    }

    /**
     * Fetch basic app config metadata.
     */
    public void fetchConfigBundleMetadata(RaveCompletionListener listener) {

        final RaveCompletionListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);

        String versionName = null;
        try {
            versionName = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException caught) {
            caught.printStackTrace();
            // When the package's own info can't be read, the listener gets an error and no request
            // is sent.
            safeListener.onComplete(new RaveException("Unable to determine version of application (is android:versionName set in Manifest?)"));
            return;
        }
        if (versionName == null) {
            // A package with no version name is reported to the server as version 0.
            versionName = "0";
        }

        // Strip any suffix starting with a hyphen from the version name
        if (versionName.contains("-")) {
            // Example: a version name of 2.3.1-beta becomes 2.3.1 before it is sent as
            // app_version.
            versionName = versionName.substring(0, versionName.indexOf("-"));
        }

        String path = "/applications/" + RaveSettings.get(RaveSettings.General.ApplicationID) + "/config?app_version=" + versionName;
        Request.Builder request = getServerGateway().createJSONGETRequest(path);
        getServerGateway().queueRequest(request, (jsonObject, error) -> {

            if (error != null) {
                safeListener.onComplete(error);
                return;
            }

            try {
                JSONObject control = jsonObject.getJSONObject("control");
                // Both the control and config_bundle objects are required. If either is missing,
                // the catch reports a parse error and nothing is saved.
                JSONObject configBundle = jsonObject.getJSONObject("config_bundle");

                RaveApplicationConfiguration applicationConfiguration = new RaveApplicationConfiguration(
                        control,
                        configBundle
                );

                saveApplicationConfig(applicationConfiguration);
                // Success is reported once saveApplicationConfig returns, whether or not the cache
                // file was rewritten.
                safeListener.onComplete(null);  // if no exceptions, publish results
                return;
            } catch (JSONException caught) {
                safeListener.onComplete(new RaveException(caught));
                return;
            }

        });
    }

    /**
     * Get the application configuration held by the mediator, loading it from the cache file if
     * the mediator has none yet.
     */
    public RaveApplicationConfiguration getApplicationConfig() {
        // An in-memory configuration always takes precedence over the cache file.
        RaveApplicationConfiguration res = mMediator.getApplicationConfig();
        if (res != null) {
            return res;
        }
        File f = new File(getContext().getCacheDir(), APP_CONFIG);
        if (f.exists()) {
            ObjectInputStream ois = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                ois = new ObjectInputStream(fis);
                // Any read or cast failure is logged and leaves res null.
                res = (RaveApplicationConfiguration) ois.readObject();
            } catch (Exception e) {
                RaveLog.e(TAG, null, e);
            } finally {
                // Closing the object stream also closes the file stream beneath it. The file
                // stream is closed directly only when the object stream was never created.
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        RaveLog.e(TAG, null, e);
                    }
                } else if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        RaveLog.e(TAG, null, e);
                    }
                }
            }
            // Runs whenever the file exists, so a failed read stores null on the mediator and the
            // file is read again on the next call.
            mMediator.setApplicationConfig(res);
        }
        return res;
    }

    /**
     * Save the application configuration.
     *
     * @return boolean - true if the configuration was cached as new, otherwise - false.
     */
    private boolean saveApplicationConfig(RaveApplicationConfiguration applicationConfig) {
        RaveLog.d(TAG, "saveApplicationConfig:" + applicationConfig);
        boolean result = false;
        Context context = mMediator.getContext();
        // getApplicationConfig is called before the mediator is updated below, so the comparison
        // is against the previous configuration, possibly loaded from disk.
        if (isNeedDownloadSkin(context, applicationConfig, getApplicationConfig())) {
            RaveLog.d(TAG, "cache config:true");
            result = true;
            File f = new File(context.getCacheDir(), APP_CONFIG);
            // The old file is removed before writing, so if the write then fails, no cached copy
            // remains.
            if (f.exists()) f.delete();

            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(new FileOutputStream(f));
                oos.writeObject(applicationConfig);
                oos.flush();
            } catch (Exception caught) {
                RaveLog.e(TAG, null, caught);
            } finally {
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException caught) {
                        RaveLog.e(TAG, null, caught);
                    }
                }
            }
        }
        // The mediator is updated even when the file is left untouched.
        mMediator.setApplicationConfig(applicationConfig);

        if (result && RaveSettings.getAsBoolean(RaveSettings.General.AutoInstallConfigUpdates)) {
            startSkinDownloading(context, applicationConfig.getConfigBundle());
        }

        return result;
    }

    /**
     * Check if there is no previous configuration, the config bundle has changed, or the
     * unzipped skin is missing.
     *
     * @param newConfig The new App configuration.
     * @param oldConfig The previously stored App configuration.
     * @return boolean - true if need to download new version of the skin, otherwise - false.
     */
    private boolean isNeedDownloadSkin(
            Context context,
            RaveApplicationConfiguration newConfig,
            RaveApplicationConfiguration oldConfig) {
        RaveLog.d(TAG, "downloadSkin new:" + newConfig + " old:" + oldConfig);

        // With no context the skin directory can't be checked, so a download is assumed to be
        // needed.
        if ((oldConfig == null && newConfig == null) || context == null) {
            RaveLog.d(TAG, "isNeedDownloadSkin:true");
            return true;
        }

        if (oldConfig == null && newConfig != null) {
            RaveLog.d(TAG, "isNeedDownloadSkin:true");
            return true;
        }

        if (oldConfig != null && newConfig != null) {
            RaveApplicationConfiguration.ConfigBundle oldConfigBundle = oldConfig.getConfigBundle();
            RaveApplicationConfiguration.ConfigBundle newConfigBundle = newConfig.getConfigBundle();

            // A bundle without an MD5 can't be compared, so it is treated as changed.
            if (oldConfigBundle.getMd5() == null ||
                    newConfigBundle.getMd5() == null) {
                RaveLog.d(TAG, "isNeedDownloadSkin:true");
                return true;
            }

            if (!oldConfigBundle.getMd5().equals(newConfigBundle.getMd5())) {
                RaveLog.d(TAG, "isNeedDownloadSkin:true");
                return true;
            }

            // When both MD5 values match, a download is still needed if the unpacked skin
            // directory is missing or empty.
            return checkIfUnzippedSkinExists(context, newConfigBundle);
        }

        // Reached only when a previous configuration exists and the new one is null.
        RaveLog.d(TAG, "isNeedDownloadSkin:false");
        return false;
    }

    /**
     * Check if unzipped skin already exist.
     *
     * @return boolean - true if it doesn't exist, otherwise - false.
     */
    public boolean checkIfUnzippedSkinExists(Context context, RaveApplicationConfiguration.ConfigBundle raveConfigBundle) {

        String defaultSkinDirectoryPath = Constants.getSkinDefaultDirectoryPath(context);
        // Without a default skin directory path the method answers false, so this check never
        // triggers a download in that case.
        if (defaultSkinDirectoryPath != null) {
            File skinDirectory = new File(defaultSkinDirectoryPath);
            if (!skinDirectory.exists()) {
                RaveLog.d(TAG, "checkIfUnzippedSkinExists:true");
                return true;
            } else if (skinDirectory.list().length == 0) {
                RaveLog.d(TAG, "checkIfUnzippedSkinExists:true");
                return true;
            }
        }

        RaveLog.d(TAG, "checkIfUnzippedSkinExists:false");
        return false;
    }

    public void startSkinDownloading(Context context, RaveApplicationConfiguration.ConfigBundle raveConfigBundle) {
        String url = raveConfigBundle.getUrl();
        // A bundle without a URL starts no download.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        new RSSkinDownloader().downloadSkin(context, Uri.parse(url));
    }
}
