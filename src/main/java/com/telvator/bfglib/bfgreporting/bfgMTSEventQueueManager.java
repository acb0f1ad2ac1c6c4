/*
 * Keeps a bounded queue of reportable events and stores it as JSON under the "eventQueue" setting.
 * Every list change runs as a task on one single-thread executor, so tasks never overlap and run
 * in the order they were submitted. The constructor submits the load from storage first, so later
 * add, remove and send tasks see the recovered list. Queued events are handed to bfgEventReporter
 * only while it reports that events are not being deferred. On load, whole numbers in custom event
 * data that Gson returns as Double are turned back into int or long.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgSettings;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class bfgMTSEventQueueManager {

    /**
     * Stamps each queued event that is not in flight with the current uid and sends it. Nothing
     * happens if the list is empty or sending is deferred.
     */
    private class SendSavedEventsTask implements Runnable {
        @Override
        public void run() {
            //send immediately instead of queuing
            if (mEventList.size() > 0 && bfgEventReporter.sharedInstance().eventsNotBeingDeferred()) {

                // The uid is read once, so every event sent in this pass gets the same id, even
                // events queued under an earlier one.
                Long userId = bfgUtils.uid();

                for (bfgReportableEvent event : mEventList) {
                    if (!event.isInFlight()) {
                        event.getParams().appUserId = userId;
                        bfgEventReporter.sharedInstance().sendEvent(event);
                    }
                }
            }
        }
    }

    /**
     * ArrayList.remove(Object) drops the first element equal to the event. If none matches, the
     * list is unchanged but is still saved.
     */
    private class RemoveEventTask implements Runnable {
        bfgReportableEvent mEvent;

        RemoveEventTask(bfgReportableEvent event) {
            mEvent = event;
        }

        @Override
        public void run() {
            // The same lock guards adds and saves, so the snapshot taken in saveEventList never
            // sees a half-done change.
            synchronized (EVENT_LIST_LOCK) {
                try {
                    mEventList.remove(mEvent);
                    saveEventList();
                } catch (Exception e) {
                    bfgLog.e(TAG, "Failed to read: " + e);
                }
            }
        }
    }

    /**
     * Replaces the in-memory list with the stored one, then sends every recovered event if sending
     * is not deferred. Unlike the send task, it neither skips in-flight events nor updates the
     * uid. Any exception is only logged.
     */
    private class LoadStoredEventsTask implements Runnable {
        @Override
        public void run() {
            try {
                loadEventList();

                if (bfgEventReporter.sharedInstance().eventsNotBeingDeferred() && mEventList.size() > 0) {
                    //not being deferred so send immediately instead of queuing
                    for (bfgReportableEvent event : mEventList) {
                        bfgEventReporter.sharedInstance().sendEvent(event);
                    }
                }

            } catch (Exception e) {
                bfgLog.e(TAG, "Failed to read: " + e);
            }
        }
    }

    /**
     * Appends one event and saves. Example: with 1000 queued events where index 3 is the first
     * non-KPI one, that event is dropped and the new one is appended, so the size stays 1000. If
     * all 1000 are KPI events, a new KPI event is still added (size 1001) and a non-KPI event is
     * discarded.
     */
    private class AddEventTask implements Runnable {
        bfgReportableEvent mEvent;

        AddEventTask(bfgReportableEvent event) {
            mEvent = event;
        }

        @Override
        public void run() {
            synchronized (EVENT_LIST_LOCK) {
                if (mEventList.size() >= 1000) {
                    //list is full so try to make room if possible
                    bfgReportableEvent eventToDrop = null;

                    //get the oldest non-kpi event
                    for (bfgReportableEvent event : mEventList) {
                        // Events are appended in arrival order and the scan starts at index 0, so
                        // the first match is the oldest non-KPI event.
                        if (!event.isKPI()) {
                            eventToDrop = event;
                            break;
                        }
                    }

                    if (eventToDrop != null) {
                        //drop one event to make room
                        bfgLog.debug(TAG, "Removing oldest non-KPI event");
                        mEventList.remove(eventToDrop);
                    } else if (!mEvent.isKPI()) {
                        //queue is full of KPI events so don't add this one
                        bfgLog.debug(TAG, "Event queue is full, non-KPI event was not added to the queue");
                        // Returning here skips saveEventList, so the stored copy is left as it
                        // was.
                        return;
                    }
                }

                //add the new event
                mEventList.add(mEvent);

                saveEventList();
            }
        }
    }

    private static final String TAG = "bfgMTSEventQueueManager";
    /**
     * Static and shared by the tasks and saveEventList. saveEventList takes it again while the
     * caller already holds it, which Java monitors allow.
     */
    private static final Object EVENT_LIST_LOCK = new Object();

    private static bfgMTSEventQueueManager sInstance = null;
    /**
     * One thread means tasks run one at a time in submission order, which keeps the list changes
     * ordered.
     */
    private static ExecutorService sEventQueueExecutor = Executors.newSingleThreadExecutor();

    /**
     * Kept in arrival order. loadEventList replaces this object entirely.
     */
    private ArrayList<bfgReportableEvent> mEventList = new ArrayList<>();
    private Gson gson = null;

    private bfgMTSEventQueueManager() {
        sEventQueueExecutor.submit(new LoadStoredEventsTask());
    }

    /**
     * Synchronized so concurrent first calls build only one instance, and therefore submit only
     * one constructor load.
     */
    public static synchronized bfgMTSEventQueueManager sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgMTSEventQueueManager();
        }
        return sInstance;
    }

    public void loadSavedEvents() {
        sEventQueueExecutor.submit(new LoadStoredEventsTask());
    }

    public void sendSavedEvents(){
        sEventQueueExecutor.submit(new SendSavedEventsTask());
    }

    /**
     * These public methods only submit a task and return at once. The effect happens later on the
     * executor thread.
     */
    public void removeEventFromQueue(bfgReportableEvent event) {
        sEventQueueExecutor.submit(new RemoveEventTask(event));
    }

    public void addEventToQueue(bfgReportableEvent event) {
        sEventQueueExecutor.submit(new AddEventTask(event));
    }

    private void saveEventList() {
        synchronized (EVENT_LIST_LOCK) {
            if (mEventList != null) {
                // A shallow clone: the background write serializes a fixed list of the same event
                // objects, so later adds and removes do not affect it.
                final ArrayList eventListClone = (ArrayList)mEventList.clone();
                // The JSON write is handed to bfgUtils rather than done on the queue executor.
                bfgUtils.runTaskSequentiallyOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        bfgSettings.set("eventQueue", getGson().toJson(eventListClone));
                    }
                });
            }
        }
    }

    //access to the shared Gson instance is synchronized
    private synchronized Gson getGson() {
        // The Gson is built lazily and reused. The method is synchronized on this instance,
        // separately from EVENT_LIST_LOCK.
        if (gson == null) {
            // Registering subtypes of bfgStandardParams lets polymorphic params be written with a
            // type label and read back as the right class. A new params class must be added here
            // and in loadEventList, or it cannot round-trip.
            RuntimeTypeAdapterFactory<bfgStandardParams> listTypeAdapterFactory = RuntimeTypeAdapterFactory.of(bfgStandardParams.class).
                    registerSubtype(bfgSessionEndParams.class).
                    registerSubtype(bfgSessionStartParams.class).
                    registerSubtype(bfgInstallParams.class).
                    registerSubtype(bfgPurchaseParams.class).
                    registerSubtype(bfgCustomEventParams.class).
                    registerSubtype(bfgExtraEventDataParams.class).
                    registerSubtype(bfgStandardParams.class).
                    registerSubtype(bfgMktTrackingEventParams.class).
                    registerSubtype(bfgInterstitialTrackingParams.class).
                    registerSubtype(bfgPushTrackingParams.class).
                    registerSubtype(bfgPurchaseErrorParams.class);

            // Fields excluded by bfgDeviceInfoExclusionStrat are neither written nor read.
            gson = new GsonBuilder()
                    .registerTypeAdapterFactory(listTypeAdapterFactory)
                    .setExclusionStrategies(new bfgDeviceInfoExclusionStrat())
                    .create();
        }

        return gson;
    }

    private void loadEventList() {
        synchronized (EVENT_LIST_LOCK) {
            // Null when nothing is saved. Gson returns null for null input, which lands in the
            // empty-list branch below.
            String serializedEventList = bfgSettings.getString("eventQueue", null);
            RuntimeTypeAdapterFactory<bfgStandardParams> listTypeAdapterFactory = RuntimeTypeAdapterFactory.of(bfgStandardParams.class).
                    registerSubtype(bfgSessionEndParams.class).
                    registerSubtype(bfgSessionStartParams.class).
                    registerSubtype(bfgInstallParams.class).
                    registerSubtype(bfgPurchaseParams.class).
                    registerSubtype(bfgCustomEventParams.class).
                    registerSubtype(bfgExtraEventDataParams.class).
                    registerSubtype(bfgStandardParams.class).
                    registerSubtype(bfgMktTrackingEventParams.class).
                    registerSubtype(bfgInterstitialTrackingParams.class).
                    registerSubtype(bfgPushTrackingParams.class).
                    registerSubtype(bfgPurchaseErrorParams.class);
            // Builds its own Gson instead of calling getGson, so its subtype list must stay
            // identical to the one in getGson.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapterFactory(listTypeAdapterFactory)
                    .setExclusionStrategies(new bfgDeviceInfoExclusionStrat())
                    .create();

            // The anonymous TypeToken subclass keeps the generic element type for Gson at runtime.
            Type listType = new TypeToken<ArrayList<bfgReportableEvent>>() {
            }.getType();
            mEventList = gson.fromJson(serializedEventList, listType);
            if (mEventList == null) {
                mEventList = new ArrayList<>();
            } else {
                //we need to fix up the event for on disk serialization errors
                for (bfgReportableEvent savedEvent : mEventList) {
                    bfgMTSWrapperParams params = savedEvent.getParams();
                    // Only custom event params hold an untyped Object map, so they are the only
                    // ones fixed up.
                    if (params.data instanceof bfgCustomEventParams) {
                        bfgCustomEventParams eventData = (bfgCustomEventParams) params.data;
                        if (eventData.eventData != null) {
                            for (Map.Entry<String, Object> entry : eventData.eventData.entrySet()) {
                                String key = entry.getKey();
                                if (key != null) {
                                    // Gson reads numbers in an untyped Object map as Double, so a
                                    // stored 1 comes back as 1.0 and is cast back to int. Whole
                                    // values beyond int become long; fractional values stay Double.
                                    if (entry.getValue() instanceof Double) {
                                        double valueAsNumber = (Double) entry.getValue();
                                        // Example: 3000000000.0 is whole but above
                                        // Integer.MAX_VALUE, so it becomes a long. NaN fails the
                                        // rint test and infinity fails both range checks, so both
                                        // stay Double.
                                        if (valueAsNumber == Math.rint(valueAsNumber)) {
                                            if (valueAsNumber >= Integer.MIN_VALUE && valueAsNumber <= Integer.MAX_VALUE) {
                                                entry.setValue((int) valueAsNumber);
                                            } else if (valueAsNumber >= Long.MIN_VALUE && valueAsNumber < (double) Long.MAX_VALUE) {
                                                // setValue replaces the value without changing the
                                                // map's structure, so it is allowed while iterating
                                                // the entry set.
                                                entry.setValue((long) valueAsNumber);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            bfgLog.debug(TAG, "Recovering " + mEventList.size() + " events from disk");
        }
    }
}
