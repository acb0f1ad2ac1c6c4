package com.telvator.bfglib;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Manages server time and time differential between device and server.
 */
public class bfgTimeManager {
    private static final String TAG = bfgTimeManager.class.getSimpleName();

    /**
     * Posted when internal services update with new time data.
     * Includes the updated delta value and the forgiving delta value in an object
     * with the keys {@link #NOTIFICATION_TIME_MANAGER_DELTA_KEY} and {@link #NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY}, respectively.
     */
    public static final String NOTIFICATION_DID_UPDATE = "NOTIFICATION_TIME_MANAGER_DID_UPDATE";

    /**
     * Key for getting the delta value contained in the object posted with
     * {@link #NOTIFICATION_DID_UPDATE}.
     */
    public static final String NOTIFICATION_TIME_MANAGER_DELTA_KEY = "NOTIFICATION_TIME_MANAGER_DELTA_KEY";

    /**
     * Key for getting the forgiving delta value contained in the object posted with
     * {@link #NOTIFICATION_DID_UPDATE}.
     */
    public static final String NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY = "NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY";

    /**
     * Url for the CDN responsible for generating time stamps
     */
    private static final String TIME_STAMP_SERVER_URL = "https://time-cdn.example/";

    /**
     * The timestamp for when the app was first launched.
     */
    private long mFirstLaunchDtmMs = Long.MIN_VALUE;

    /**
     * History key.
     */
    public static final String HISTORY_KEY = "hist";

    /**
     * First launch timestamp.
     */
    public static final String HISTORY_EPOCH_KEY = "st";

    /**
     * For the use in scheduling things like check ins
     */
    private static final long MS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * Store the time differential between device time and server time.
     */
    private volatile long mDeltaInMilliSeconds;

    /**
     * The time delta sensitivity.
     *
     * Deltas whose magnitude does not exceed this value are treated as zero
     * by getForgivingDeltaInMilliseconds.
     */
    private static final long DELTA_SENSITIVITY_IN_MILLISECONDS = 0L;

    /**
     * Timestamp for when we start requesting the server's current time.
     */
    private Date mServerTimeRequestStartDate;

    /**
     * Set only after a server time has been applied, and cleared on app pause. startService skips
     * the fetch while it is true, but a resume fetches regardless.
     */
    private volatile boolean mDidUpdateThisSession;

    private static final Gateway sGateway = new Gateway("bfgTimeManager");

    private static bfgTimeManager sSharedInstance = null;

    private bfgTimeManager() {
        bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");

        // The delta saved by an earlier run stays in use until a fresh fetch succeeds. On the very
        // first run it is 0, so adjusted time equals device time.
        mDeltaInMilliSeconds = bfgSettings.getLong("time_manager_delta", 0);

        NSNotificationCenter notificationCenter;
        notificationCenter = NSNotificationCenter.defaultCenter();
        if (notificationCenter != null) {
            // Pause and resume arrive as notifications and are dispatched by method name, so the
            // handler names below must match these strings exactly.
            notificationCenter.addObserver(this,
                    "notification_app_paused",
                    "bfg_app_pause", null);
            notificationCenter.addObserver(this,
                    "notification_app_resumed",
                    "bfg_app_resume", null);
        }

        mDidUpdateThisSession = false;
    }

    public static void initialize() {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        // Each call replaces the shared instance and registers a new set of observers.
        sSharedInstance = new bfgTimeManager();
        bfgLog.debug(TAG, "STARTUP: initialize completed");
        // The gateway opens only after the instance is assigned, so callers blocked in
        // sharedInstance never get null.
        sGateway.open();
    }

    public static bfgTimeManager sharedInstance() {
        // Blocks the caller until initialize has run.
        sGateway.waitUntilOpen();
        return sSharedInstance;
    }

    /**
     * Starts the time service to update the delta value.
     */
    public final void startService() {
        if (!mDidUpdateThisSession) {
            fetchServerCurrentTime();
        }
    }

    /**
     * Compensating for time discrepancies retrieve the delta in milliseconds but round down when delta is very small.
     * @return The delta in milliseconds, rounded if necessary.
     */
    public final long getForgivingDeltaInMilliseconds() {
        // The comparison is strictly greater-than, so a delta whose magnitude equals the
        // sensitivity becomes 0. With a sensitivity of 0, only an exact 0 is forgiven.
        return (Math.abs(mDeltaInMilliSeconds) > DELTA_SENSITIVITY_IN_MILLISECONDS) ? mDeltaInMilliSeconds : 0;
    }

    /**
     * Check if this object's delta has been updated this session.
     * @return True if we've updated the internal delta value.
     */
    public final boolean getDidUpdateThisSession() {
        return mDidUpdateThisSession;
    }


    /**
     * Set the system clock offset by the server's epoch time.
     *
     * This method sets the system clock's offset with respect to the server's
     * epoch time, which is in milliseconds. The time difference is represented by
     * the mDeltaInMilliSeconds data member and is persisted to bfgSettings
     * for recall in case the app is killed, but launched again before
     * setCurrentEpochTime is called to correct server clock discrepancies.
     *
     * @param currentEpochTimeInMS 	Server's epoch time.
     */
    private void setCurrentEpochTime(long currentEpochTimeInMS) {
        // Positive delta means the device clock is ahead. Example: device 1,000,500 and server
        // 1,000,000 give a delta of 500, and adjusted time is device minus 500.
        long dtmMs = getDeviceDtmMs();

        // Get the time difference between the server and *this* device.
        long deltaInMS = dtmMs - currentEpochTimeInMS;

        // Make this delta public.
        mDeltaInMilliSeconds = deltaInMS;
        bfgLog.debug(TAG,
                String.format(Locale.US, "setCurrentEpochTime - Delta adjusted to %d ms", mDeltaInMilliSeconds));

        // Persist this delta to disk for long-term storage.
        bfgSettings.set("time_manager_delta", deltaInMS);
        // The flag is set only after the new delta is persisted, so a later startService in this
        // session does no refetch.
        mDidUpdateThisSession = true;

        // Notify system that the time delta was adjusted.
        Hashtable<String, Long> userDataDictionary = new Hashtable<>();
        userDataDictionary.put(NOTIFICATION_TIME_MANAGER_DELTA_KEY, deltaInMS);
        userDataDictionary.put(NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY, getForgivingDeltaInMilliseconds());

        NSNotificationCenter notificationCenter;
        notificationCenter = NSNotificationCenter.defaultCenter();

        if (notificationCenter != null) {
            notificationCenter.postNotification(
                    NSNotification.notificationWithName(NOTIFICATION_DID_UPDATE, userDataDictionary), 0);
        }
    }


    /**
     * Requests the current server time from the time server.
     *
     * Contacts the time server, and when a response is received this method
     * will invoke the setCurrentEpochTime method of this object.
     */
    private void fetchServerCurrentTime () {
        // The start stamp is taken before the connectivity check. Every attempt overwrites it, so
        // the latency estimate always measures the latest request.
        mServerTimeRequestStartDate = getDeviceDate();

        // Check Internet connection
        if (!bfgManager.sharedInstance().checkForInternetConnection(false)) {
            bfgLog.d(TAG, "Aborting fetchServerCurrentTime: Network is not currently reachable.");

            // Waits for a connectivity change to retry. The observer is removed before each retry
            // and on pause, so repeated offline attempts do not pile up duplicates.
            NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_status_updated", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);

            return;
        }

        // A HEAD request is enough because only the Date response header is read. The body
        // listener has nothing to do.
        MockableStringRequest request = new MockableStringRequest(
                Request.Method.HEAD,
                TIME_STAMP_SERVER_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Ignored, we should not receive a response from the server
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                bfgLog.e(TAG, "onErrorResponse: Error attempting to fetch server time." + error);
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                // Volley calls this on its network thread, so setCurrentEpochTime and the update
                // notification run off the main thread.
                String response_date = response.headers.get("Date");
                bfgLog.debug(TAG, String.format(Locale.US, "Received time response from CDN with Date=%s", response_date));

                // Extract the Date from the headers
                if (response_date != null) {
                    // Try parsing the UTC response time into a date object
                    SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
                    Date date = null;
                    try {
                        date = formatter.parse(response_date);
                    } catch (ParseException e) {
                        // We'll log errors inside the next conditional
                    }

                    if (date == null) {
                        bfgLog.e(TAG, "bfgTimeManager was unable to parse the server date/time response.");
                    }
                    else {
                        long gmt_response_time_ms = date.getTime();

                        // Server time failed
                        if (gmt_response_time_ms == 0.0) {
                            bfgLog.e(TAG, "Time server returned invalid time.");
                        }
                        else {
                            // Adjust for half of the round-trip latency (RTT)
                            long rtt_latency_diff_in_dtm_ms = (getDeviceDtmMs() - mServerTimeRequestStartDate.getTime()) / 2;

                            setCurrentEpochTime(gmt_response_time_ms + rtt_latency_diff_in_dtm_ms);
                        }
                    }

                } else {
                    bfgLog.e(TAG, "bfgTimeManager: server response headers do not contain a 'Date' field.");
                }
                // Returned whether or not the date parsed, so Volley still completes the request
                // normally.
                return super.parseNetworkResponse(response);
            }
        };

        // Add this "request" to Volley queue
        bfgVolley.getInstance().addToRequestQueue(request);
    }

    /**
     * Matches the HTTP Date header layout: weekday, comma, day, month name, year, time and zone.
     */
    private static final String DATE_FORMAT = "EEE',' dd MMM yyyy HH:mm:ss z";

    /**
     * Adjusted time format, employing our custom delta value we have computed
     * between the device time and the server/Internet time.
     *
     * Employing our custom delta value, we now create a "network-time adjusted
     * date". Using this time value is ideal in case the end-user tries to
     * "cheat" by changing their device date/time.
     *
     * @return Adjusted date/time Date object.
     */
    public final Date adjustedDate() {
        final long deviceDateMs = getDeviceDtmMs();
        // The delta is subtracted because it was computed as device minus server.
        return new Date(deviceDateMs - getForgivingDeltaInMilliseconds());
    }

    /**
     * Get the adjusted time since epoch in milliseconds.
     *
     * @return The device's current time corrected by the forgiving delta.
     */
    public static long adjustedNowMs() {
        final long deviceDtmMs = getDeviceDtmMs();
        // Static, so it blocks on the gateway like any other sharedInstance call.
        final long adjustedTime = deviceDtmMs - sharedInstance().getForgivingDeltaInMilliseconds();

        bfgLog.debug(TAG, String.format(Locale.US, "AdjustedNowMs is %d; Equivalent date/time: %tc", adjustedTime, new Date(adjustedTime)));

        return adjustedTime;
    }

    /**
     * Adjusted time format from number of milliseconds since epoch
     */
    public final Date adjustedDate(long timestamp) {
        // The timestamp is treated as a device-clock reading and shifted by the same forgiving
        // delta.
        return new Date(timestamp - getForgivingDeltaInMilliseconds());
    }

    /**
     * Adjusted time format, on a specified string format.
     *
     * This method employs our custom delta value we have computed between the
     * device time and the server / Internet time, and then formats the date
     * contained in that adjusted time according to the given date string
     * format.  So the resulting string might look something like:
     * Mon Sep 21 11:07:30 PDT 2009
     *
     * @param timestamp	The time in milliseconds since epoch.
     * @param format	The given date format.
     * @return	Adjusted date/time string.
     */
    public final String adjustedDateTimeWithFormat (Long timestamp, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        // The Long timestamp is unboxed by adjustedDate, so a null timestamp throws.
        formatter.applyLocalizedPattern(format);
        Date date = adjustedDate(timestamp);
        return formatter.format(date);
    }

    /**
     * Returns the date/time of when the user first played the game, as stored
     * in settings.
     */
    public synchronized long getFirstLaunchDateTime() {

        // Long.MIN_VALUE means not loaded yet. The method is synchronized so concurrent callers
        // load and store the value only once.
        if (mFirstLaunchDtmMs == Long.MIN_VALUE) {
            @SuppressWarnings("unchecked")
            Hashtable<String, Long> dict = (Hashtable<String, Long>) bfgSettings.get(HISTORY_KEY);

            bfgLog.debug(TAG, String.format(Locale.US, "Using FirstLaunchDateTime from stored settings: %b", dict != null));

            // First time
            if (dict == null) {
                dict = new Hashtable<>();
                // Uses adjusted time, so the stored launch time follows the server clock once a
                // delta is known.
                mFirstLaunchDtmMs = bfgTimeManager.adjustedNowMs();
                // A value more than one day before device time is only logged, and is still
                // stored.
                if (mFirstLaunchDtmMs < (getDeviceDtmMs() - MS_PER_DAY)) {
                    bfgLog.debug(TAG, String.format(Locale.US, "Bad first mFirstLaunchDtmMs in the past: %d; Equivalent date/time %tc",mFirstLaunchDtmMs, new Date(mFirstLaunchDtmMs)));
                }
                dict.put(HISTORY_EPOCH_KEY, mFirstLaunchDtmMs);
                bfgSettings.set(HISTORY_KEY, dict);
            }
            else
                // We have it this session
                mFirstLaunchDtmMs = dict.get(HISTORY_EPOCH_KEY);

            bfgLog.debug(TAG, String.format(Locale.US, "mFirstLaunchDtmMs set to %d; Equivalent date/time %tc", mFirstLaunchDtmMs, new Date(mFirstLaunchDtmMs)));
        }

        return mFirstLaunchDtmMs;
    }

    /**
     * @return the number of whole days since the first launch. Can be negative.
     */
    public int getDaysSinceFirstLaunch(long adjustedTime) {
        long timeSinceFirstTime = adjustedTime - getFirstLaunchDateTime();
        // Integer division truncates toward zero. 36 hours gives 1, and minus 36 hours gives -1.
        int daysSinceFirstTime = (int) (timeSinceFirstTime / MS_PER_DAY);
        return daysSinceFirstTime;
    }

    //===========================================================================
    // Private
    //===========================================================================
    /**
     * The uninstrumented device's current timestamp in UTC.
     *
     * Do *not* invoke this directly code-wise. Use adjustedDate to do that!
     *
     * @return Device UTC date/time.
     */
    private static Date getDeviceDate() { return new Date(); }

    /**
     * Convenience method to get the current ms date.
     * @return The device's current time in milliseconds since epoch.
     */
    private static long getDeviceDtmMs() {
        return getDeviceDate().getTime();
    }

    //===========================================================================
    // Notifications
    //===========================================================================
    public void notification_app_paused(NSNotification notification) {
        try {
            // Removal failures, such as no observer being registered, are ignored on purpose.
            NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
        }
        catch (Exception e) {
        }

        // Cleared so the next startService after resume fetches a fresh server time.
        mDidUpdateThisSession = false;
    }

    public void notification_app_resumed(NSNotification notification) {
        fetchServerCurrentTime();
    }

    public void notification_network_status_updated(NSNotification notification) {
        // Removed before refetching. If the network is still unreachable, the fetch registers
        // exactly one observer again.
        NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
        fetchServerCurrentTime();
    }

    /**
     * Test hook; does nothing in this build.
     * @param timeManager Ignored.
     */
    static void mockInitialize(bfgTimeManager timeManager) {
    }

    public static final String BFGDateTimeFormatStringRFC3339 = "yyyy-MM-dd'T'HH:mm:ssZZZ";
}
