package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.DeepLinkAttribution.DeepLinkAttributionMgr;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.deeplinking.bfgDeepLinkListener;
import com.telvator.bfglib.deeplinking.bfgDeepLinkTracker;

import java.util.Hashtable;
import java.util.Map;

/**
 * Singleton entry point for game code. It forwards placements, custom events and deep-link and
 * attribution settings to the internal managers, and holds player spend, last level and custom
 * data for the getters.
 */
public class bfgGameReporting {

    public static final String TAG = "bfgGameReporting";

    /**
     * The default D1 definition.
     */
    public static final String BFG_DEFAULT_D1_STRING = "gameplay";

    public static final String BFG_PURCHASE_TYPE_UNDEFINED = "undefined";
    public static final String BFG_PURCHASE_TYPE_MAIN = "main";
    public static final String BFG_PURCHASE_TYPE_PAYWALL = "paywall";

    public static final int BFG_PURCHASE_BUTTON_BUY = 0;
    public static final int BFG_PURCHASE_BUTTON_RESTORE = 1;
    public static final int BFG_PURCHASE_BUTTON_LATER = 2;
    public static final int BFG_PURCHASE_BUTTON_CLOSE = 3;

    private Float mPlayerSpend = null;
    private String mLastLevelPlayed = null;
    private Map<Long, String> mCustomData = null;
    private String mPurchaseLocation = BFG_PURCHASE_TYPE_UNDEFINED;

    /**
     * Holder-class idiom: INSTANCE is created on the first sharedInstance call, and JVM class
     * initialization is thread-safe, so no locking is needed.
     */
    private static class bfgGameReporting_SingletonWrapper {
        static final bfgGameReporting INSTANCE = new bfgGameReporting();
    }

    /**
     * Get the singleton instance of bfgGameReporting.
     * @return The bfgGameReporting singleton.
     */
    public static bfgGameReporting sharedInstance() {
        return bfgGameReporting_SingletonWrapper.INSTANCE;
    }

    /**
     * Private so that sharedInstance is the only way to get an instance.
     */
    private bfgGameReporting() { }

    /**
     * @return Returns the current purchase location string.
     */
    public final String getPurchaseLocation() { return mPurchaseLocation; }

    /**
     * Log a level started event.
     * @param levelName The level that started
     */
    public void logLevelStart(String levelName) {
        bfgPlacements.sharedInstance().logPlacement("level_started");
    }

    /**
     * Log a level finished event.
     * @param levelName The level that was finished
     */
    public void logLevelFinished(String levelName) {
        bfgPlacements.sharedInstance().logPlacement("level_finished");
    }

    /**
     * Sends the specified data to the Reporting API for custom events reported by the game.
     * <p>
     * This method requires a name and a map of the data to send. Value, level and the details fields are optional.
     *
     * @param name The name of the event (required)
     * @param value A value for the event that can be used to filter/summarize/group with other events (optional)
     * @param level The current player level (optional)
     * @param details1 Additional data for the event that can be used to filter/summarize/group (optional)
     * @param details2 Additional data for the event that can be used to filter/summarize/group (optional)
     * @param details3 Additional data for the event that can be used to filter/summarize/group (optional)
     * @param data A map containing custom data to be sent along with this event.
     * @return true if the data was queued to send, false if validation of the data failed (for example, if the name is null)
     *          Note: a return value of true is no guarantee that the data was actually sent
     */
    public boolean logCustomEvent(String name, Integer value, Integer level, String details1, String details2, String details3, Hashtable<String, Object> data) {
        // The checks are chained with &&, so the data check is skipped when name is already null.
        // The combined result is also the return value.
        boolean hasRequiredFields = bfgAssert.isNotNull(name, "name param cannot be null in logCustomEvent");
        hasRequiredFields = hasRequiredFields && bfgAssert.isNotNull(data, "data param cannot be null in logCustomEvent");

        if (hasRequiredFields) {
            String idString = Long.toString(bfgManager.sharedInstance().userID());
            // Copies the map so the puts below never change the caller's map. Hashtable throws on
            // null values, which is why each optional field is checked before it is put. Explicit
            // arguments overwrite caller keys with the same names, such as "value", "level",
            // "name", "s" and "details1".
            Hashtable<String, Object> dataToSend = new Hashtable<String, Object>(data);

            //store optional values in the gamedata if they were included
            if (value!=null) {
                dataToSend.put("value", value);
            }

            if (level!=null) {
                dataToSend.put("level", level);
            }

            if (name!=null) {
                dataToSend.put("name", name);
            }

            //store the required values
            if (!bfgTextUtils.isEmpty(idString)) {
                // The user ID goes under key "s" as its decimal string; for example 42 becomes
                // "42".
                dataToSend.put("s", idString);
            }

            //store the (optional) details values
            if (!bfgTextUtils.isEmpty(details1)) {
                dataToSend.put("details1", details1);
            }

            if (!bfgTextUtils.isEmpty(details2)) {
                dataToSend.put("details2", details2);
            }

            if (!bfgTextUtils.isEmpty(details3)) {
                dataToSend.put("details3", details3);
            }

            // Unlike the two-argument overload, the reporting event name here is details1, or ""
            // when it is null, while name travels only inside the data. Example: name "shop" and
            // details1 "open" send event "open" with name="shop" in the data.
            String customEventName = (details1 == null) ? "" : details1; //details1 is passed as the eventName parameter
            bfgReporting.sharedInstance().logCustomEvent(customEventName, dataToSend);
        }

        // True means the event was handed on, not that it was delivered.
        return hasRequiredFields;
    }

    /**
     * Sends the specified data to the Reporting API for custom events reported by the game.
     * @param name The name of the event
     * @param data A map containing custom data to be sent along with this event.
     * @return true if the data was queued to send, false if validation of the data failed
     *          Note: a return value of true is no guarantee that the data was actually sent
     */
    public boolean logCustomEvent(String name, Hashtable<String, Object> data) {
        boolean hasRequiredFields = bfgAssert.isNotNull(name, "name param cannot be null in logCustomEvent");
        hasRequiredFields = hasRequiredFields && bfgAssert.isNotNull(data, "data param cannot be null in logCustomEvent");

        if (hasRequiredFields) {
            String id = Long.toString(bfgManager.sharedInstance().userID());
            Hashtable<String, Object> dataToSend = new Hashtable<String, Object>(data);

            //store the required values
            dataToSend.put("s", id);

            // An empty name passes validation, since only null fails. It is left out of the data
            // but still passed as the event name below.
            if (!bfgTextUtils.isEmpty(name)) {
                dataToSend.put("name", name);
            }

            bfgReporting.sharedInstance().logCustomEvent(name, dataToSend);
        }

        return hasRequiredFields;
    }

    /**
     * Log a custom (to SDK) placement event with the specified placement string.
     * @param customPlacement The String identifying the placement
     */
    public void logCustomPlacement(String customPlacement) {
        bfgPlacements.sharedInstance().logPlacement(customPlacement);
    }

    /**
     * Used to suppress placements.
     * @param bSuppressPlacements true if suppression is being turned on, false if it's being toggled off.
     */
    public static void setSuppressPlacement(boolean bSuppressPlacements) {
        // Static, unlike the other members. It sets suppression on the internal placements manager
        // for all callers.
        bfgPlacementsInternal.sharedInstance().setSuppressPlacement(bSuppressPlacements);
    }

    /**
     * Logs whenever a rewarded video is seen.
     * @param videoProvider   The name of the provider the video was obtained from
     * @param videoLocation   An optional location for the video.
     */
     public void logRewardedVideoSeenWithProvider(String videoProvider, String videoLocation) {
        // A null or empty provider is logged and nothing is sent.
        if (bfgTextUtils.isEmpty(videoProvider)) {
            bfgLog.e(TAG, "logRewardedVideoEvent failed because videoProvider string was null or empty");
            return;
        }

        bfgMTSWrapperParams bfgEvent = new bfgMTSWrapperParams();
        // Defaults are filled first so the fields assigned below take precedence.
        bfgEvent.populateWithDefaultValues();

        bfgEvent.eventType = "bfgCustom";

        bfgCustomEventParams data = new bfgCustomEventParams();

        Hashtable<String, Object> eventData = new Hashtable<>();
        // Each call reports one watched video, so the count is always 1.
        eventData.put("watchedVideo", 1);
        // Provider and location are lowercased so "ABC" and "abc" report the same way.
        eventData.put("provider", videoProvider.toLowerCase());

        // The location key is left out entirely when it is null or empty.
        if (!bfgTextUtils.isEmpty(videoLocation)) {
           eventData.put("videoLocation", videoLocation.toLowerCase());
        }

        data.eventData = eventData;
        data.eventName = "rewardedVideo";
        bfgEvent.data = data;
        String subpath = bfgReporting.urlForEndpoint("/telemetry", "/bfgCustom/v1/");
        // This event bypasses the persistent queue and is sent straight to the telemetry endpoint.
        bfgReporting.sharedInstance().sendEventImmediately(bfgEvent, subpath, true);
    }

    /**
     * Calls logRewardedVideoSeenWithProvider with videoLocation = null.  See {@link #logRewardedVideoSeenWithProvider(String, String)}
     * for full info.
     * @param videoProvider The name of the provider the video was obtained from
     */
    public void logRewardedVideoSeenWithProvider(String videoProvider) {
        logRewardedVideoSeenWithProvider(videoProvider, null);
    }

    /**
     * Get the player spend value that currently will be reported if a placement gets logged
     * @return the current playerSpend float value
     */
    public Float getPlayerSpend( ) {
        // Null until setPlayerSpend is first called.
        return mPlayerSpend;
    }
    /**
     * Set the player spend value that will be reported if a placement gets logged
     * @param playerSpend Value to set as the playerSpend in bfgEvents
     */
    public void setPlayerSpend( float playerSpend ) { mPlayerSpend = playerSpend; }

    /**
     * Get the last level the user played (used in bfgEvents)
     * @return the lastLevelPlayed
     */
    public String getLastLevelPlayed( ) {
        return mLastLevelPlayed;
    }

    /**
     * Set the last level the user played (used in bfgEvents)
     * @param lastLevelPlayed level to set as the last level played
     */
    public void setLastLevelPlayed( String lastLevelPlayed ) {
        // The assertion result is not used; the assignment below always runs.
        bfgAssert.isNotNull(lastLevelPlayed, "lastLevelPlayed param cannot be null in setLastLevelPlayed");
        mLastLevelPlayed = lastLevelPlayed;
    }

    /**
     * Set custom data to be reported.
     *
     * @param customData Data to be reported along with placement events.
     */
    public void setCustomData(Map<Long, String> customData) {
        // Keeps the caller's map reference, so later changes the caller makes to that map show up
        // here.
        mCustomData = customData;
    }

    /**
     * Get the custom data that is currently set
     * @return The custom data
     */
    public Map<Long, String> getCustomData() {
        return mCustomData;
    }

    /**
     * Sets the listener for deep links
     * @param listener Listener will be notified whenever a deep link is received
     */
    public void setDeepLinkListener(bfgDeepLinkListener listener) {
        bfgDeepLinkTracker.getInstance().setDeepLinkListener(listener);
    }

    /**
     * Enables or disables UA network data collection.
     *
     * @param isEnabled - true to enable network data collection, false to disable it.
     */
    public void setIsNetworkDataCollectionEnabled(boolean isEnabled) {
        DeepLinkAttributionMgr.getInstance().setIsNetworkDataCollectionEnabled(isEnabled);
    }

    /**
     * For registering user acquisition events.
     *
     * @param eventName - in-app event name or session type
     * @param eventData - event data (nullable)
     */
    public void reportUserAcquisitionEvent(String eventName, Map<String, Object> eventData) {
        // eventName must be non-null, because isEmpty on null throws NullPointerException. An
        // empty name is logged and dropped. eventData may be null and is passed on unchanged.
        if (eventName.isEmpty()) {
            bfgLog.e(TAG, "eventName parameter cannot empty; not logging event to AppsFlyer");
            return;
        }

        DeepLinkAttributionMgr.getInstance().logAnalytic(eventName, eventData);
    }
}
