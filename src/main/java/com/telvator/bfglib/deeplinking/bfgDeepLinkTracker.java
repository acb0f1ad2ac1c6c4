/*
 * Delivers deep links to one app-supplied listener and holds a link back until the app's
 * activities are resumed. handleDeepLinkReceived either calls the listener at once or, when
 * activities are not resumed, serializes the holder into bfgSettings under bfg_deep_link. The
 * constructor subscribes the singleton to bfg_app_resume, and notification_on_resume then reads,
 * clears and re-submits the cached link. Only one link is cached at a time, so a second link that
 * arrives before resume replaces the first.
 */
package com.telvator.bfglib.deeplinking;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Singleton for installing a deep link listener and delivering received deep links to it.
 */
public class bfgDeepLinkTracker {
    private static final String TAG = "bfgDeepLinkTracker";

    private static bfgDeepLinkTracker sInstance = null;
    private static bfgDeepLinkListener sDeepLinkListener = null;

    private bfgDeepLinkTracker() {
        // The resume hook is registered here, so it exists only after getInstance has been called
        // once.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_on_resume", "bfg_app_resume", null);
    }

    public static synchronized bfgDeepLinkTracker getInstance() {
        if (null == sInstance) {
            sInstance = new bfgDeepLinkTracker();
        }
        return sInstance;
    }

    /**
     * The listener lives in a static field, so a new call replaces the previous listener and null
     * removes it.
     */
    public void setDeepLinkListener(bfgDeepLinkListener listener) {
        sDeepLinkListener = listener;
    }

    private void cacheDeepLink(bfgDeepLinkHolder holder) {
        bfgSettings.set("bfg_deep_link", holder.serialize());
    }

    private bfgDeepLinkHolder getCachedDeepLink() {
        bfgDeepLinkHolder holder = null;
        String serializedHolder;

        try {
            serializedHolder = bfgSettings.getString("bfg_deep_link", null);
            holder = bfgDeepLinkHolder.deserialize(serializedHolder);
        }
        // If the cached data can't be read, delete it so it isn't there on the next app run.
        catch (Exception ex) {
            bfgLog.debug(TAG, "Bad cached deep link removed: " + bfgSettings.get("bfg_deep_link"));
            bfgSettings.set("bfg_deep_link", null);
        }

        // A link that was read is removed at once so a later resume does not deliver it again,
        // unless handleDeepLinkReceived caches it anew.
        if (null != holder) {
            bfgSettings.set("bfg_deep_link", null);
        }

        return holder;
    }

    public void notification_on_resume(NSNotification notif) {
        try {
            bfgDeepLinkHolder holder = getCachedDeepLink();
            if (holder != null) {
                bfgLog.debug(TAG, "Processing cached deep link: " + holder);
                handleDeepLinkReceived(holder);
            }
        } catch (Exception ex) {
            bfgLog.e(TAG, ex.getLocalizedMessage());
        }
    }

    public void handleDeepLinkReceived(bfgDeepLinkHolder deepLinkHolder) {
        if (bfgAssert.nullParameter(deepLinkHolder, "deepLinkHolder"))
            return;

        String deepLink = deepLinkHolder.getDeepLink();
        String errorMessage = deepLinkHolder.getErrorMessage();

        // With no listener the link is dropped rather than cached, so a listener set later will
        // not receive it.
        if (sDeepLinkListener == null) {
            bfgLog.w(TAG, "A deep link was received when no deep link listener was registered. Deep link will be ignored.");
            return;
        }

        // The resumed state is checked again when the resume hook re-submits a cached link, and
        // the link is cached once more if activities are still not resumed.
        if (!bfgManager.activitiesStateResumed()) {
            bfgLog.debug(TAG, "Caching deep link for processing on next Resume");
            cacheDeepLink(deepLinkHolder);
        } else {
            try {
                sDeepLinkListener.onDeepLinkReceived(deepLink,
                                                    deepLinkHolder.getConversionData(),
                                                    errorMessage);
            } catch (Exception ex) {
                bfgLog.e(TAG, "handleDeepLinkReceived: Listener threw an exception", ex);
            }
        }
    }
}
