/*
 * Keeps one shared instance that reads its enabled flag from Config, keeps a per-install
 * attribution id, logs analytic events, and turns each deep-link launch into a bfgDeepLinkHolder
 * for bfgDeepLinkTracker. initialize() must run first: it registers the instance as the config
 * listener and as an observer of the app-resume notification, then reads the enabled flag. Until
 * then mEnabled stays false, so getVendorDeviceId returns null, events are dropped and no resume
 * is observed.
 */
package com.telvator.bfglib.DeepLinkAttribution;

import android.app.Activity;
import android.content.Intent;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.config.AppsflyerConfigChangeListener;
import com.telvator.bfglib.config.Config;
import com.telvator.bfglib.deeplinking.bfgDeepLinkHolder;
import com.telvator.bfglib.deeplinking.bfgDeepLinkTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Install attribution and deep links. The attribution vendor's SDK is not part of this build; in
 * its place this keeps a per-install attribution id, logs the events it would send, and reports
 * the deep link an app launch carries, as the vendor does, to bfgDeepLinkTracker.
 */
public class DeepLinkAttributionMgr implements AppsflyerConfigChangeListener {
    private static final String TAG = "DeepLinkAttributionMgr";
    private static final String VENDOR_APPSFLYER = "AppsFlyer";
    /**
     * Settings key under which the generated id persists, so later launches return the same value.
     */
    private static final String SETTING_VENDOR_DEVICE_ID = "appsflyer_device_id";
    /**
     * Provider code the tracker receives with every deep link reported from here.
     */
    private static final int PROVIDER_APPSFLYER = 1;

    private static DeepLinkAttributionMgr sInstance;
    /**
     * Kept apart from sInstance because getInstance can create the instance before initialize
     * runs; this flag alone stops a second listener and observer registration.
     */
    private static boolean sRegistered;

    private boolean mEnabled;
    private boolean mNetworkDataCollectionEnabled = true;
    private String mCustomerId;
    private Intent mLastReportedIntent;

    public static synchronized void initialize() {
        if (!sRegistered) {
            sRegistered = true;
            getInstance();
            // getInstance just above ensures sInstance is non-null here.
            Config.Companion.getInstance().setAppsFlyerConfigChangeListener(sInstance);
            NSNotificationCenter.defaultCenter().addObserver(sInstance, "notification_app_resume", "bfg_app_resume", null);
        }
        // Runs on every call, not only the first, so calling initialize again re-reads the config.
        sInstance.onSettingsChanged();
    }

    public static synchronized DeepLinkAttributionMgr getInstance() {
        if (sInstance == null) {
            sInstance = new DeepLinkAttributionMgr();
        }
        return sInstance;
    }

    @Override
    public void onSettingsChanged() {
        // Called by Config when its settings change; mEnabled gates the id, event logging and
        // deep-link reporting alike.
        mEnabled = Config.Companion.getInstance().getAppsFlyerConfig().isEnabled();
        bfgLog.debug(TAG, "Attribution " + (mEnabled ? "enabled" : "disabled"));
    }

    public void overrideCustomerID(String customerId) {
        mCustomerId = customerId;
    }

    /**
     * Returns null when disabled or when the vendor name differs, compared case-insensitively.
     * Otherwise it returns the stored id, creating it on the first call.
     */
    public String getVendorDeviceId(String vendor) {
        if (!mEnabled || !VENDOR_APPSFLYER.equalsIgnoreCase(vendor)) {
            return null;
        }
        String id = bfgSettings.getString(SETTING_VENDOR_DEVICE_ID, null);
        if (id == null) {
            // Milliseconds, a hyphen, then the UUID's low 64 bits as signed decimal. For example,
            // 123 and -45 give "123--45", because a negative value adds its own minus sign.
            id = System.currentTimeMillis() + "-" + UUID.randomUUID().getLeastSignificantBits();
            bfgSettings.set(SETTING_VENDOR_DEVICE_ID, id);
        }
        return id;
    }

    public void setIsNetworkDataCollectionEnabled(boolean isEnabled) {
        mNetworkDataCollectionEnabled = isEnabled;
    }

    /**
     * Both flags must be true. The customer id is whatever overrideCustomerID last set, or null if
     * it was never called.
     */
    public void logAnalytic(String eventName, Map<String, Object> eventData) {
        if (mEnabled && mNetworkDataCollectionEnabled) {
            bfgLog.debug(TAG, "Attribution event " + eventName + " " + eventData + " customer " + mCustomerId);
        }
    }

    /**
     * Each launching intent's deep link is reported once.
     */
    public void notification_app_resume(NSNotification notification) {
        // Prefers the Activity posted with the notification and falls back to bfgManager's parent
        // view controller.
        Activity activity = notification.getObject() instanceof Activity ? (Activity) notification.getObject() : bfgManager.getParentViewController();
        Intent intent = activity == null ? null : activity.getIntent();
        // The Intent is compared by identity. A resume that carries the same Intent object as the
        // last report is skipped, and so is a missing activity, because a null intent equals the
        // initial null field.
        if (!mEnabled || intent == mLastReportedIntent || !bfgUtils.isIntentFromDeepLink(intent)) {
            return;
        }
        // Stored only once a link will be reported, so intents without a deep link never replace
        // the last reported one.
        mLastReportedIntent = intent;
        Map<String, String> conversionData = new HashMap<>();
        // The initial-launch flag from bfgManager, as the string "true" or "false".
        conversionData.put("is_first_launch", String.valueOf(bfgManager.sharedInstance().isInitialLaunch()));
        bfgDeepLinkTracker.getInstance().handleDeepLinkReceived(
                new bfgDeepLinkHolder(bfgUtils.getDeepLinkUrl(intent), conversionData, "", PROVIDER_APPSFLYER));
    }
}
