/*
 * Delivers named notifications to registered observers. Each observer is stored as an object plus
 * a public method that takes one NSNotification, resolved by reflection in addObserver and kept in
 * a per-name bfgObserverList. Immediate dispatch goes through the default center's
 * handleNotification, which logs the notification and asks the matching list to invoke its
 * observers through bfgUtils.runOnUiThread. Delayed posts travel as messages on a main-looper
 * Handler that calls handleNotification when the delay expires. The default center and that
 * Handler are both created when the class initializes.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NSNotificationCenter {
    private static final String TAG = "NSNotificationCenter";
    public final static String BFG_NOTIFICATION_SESSION_START = "bfg_session_start";
    public final static String BFG_NOTIFICATION_SESSION_AFTER_STARTUP = "bfg_session_after_startup";
    public final static String BFG_NOTIFICATION_ACTIVITY_CREATED = "bfg_activity_created";
    public final static String BFG_NOTIFICATION_ACTIVITY_START = "bfg_activity_start";
    public final static String BFG_NOTIFICATION_ACTIVITY_RESUME = "bfg_activity_resume";
    public final static String BFG_NOTIFICATION_ACTIVITY_PAUSE = "bfg_activity_pause";
    public static final String BFG_NOTIFICATION_APP_RESUME = "bfg_app_resume";
    public final static String BFG_NOTIFICATION_APP_PAUSE = "bfg_app_pause";
    public final static String BFG_NOTIFICATION_APP_STOP = "bfg_app_stop";
    public final static String BFG_NOTIFICATION_NEW_PLAY_SESSION = "bfg_new_play_session";


    /**
     * This is static but assigned by the constructor, so it exists once sDefaultCenter has been
     * created during class initialization. Because it is bound to the main looper, delayed
     * notifications are handled on the main thread.
     */
    private static Handler sHandler;

    /**
     * handleMessage looks up defaultCenter() when each message arrives. A center installed later
     * through setDefaultCenter therefore receives delayed notifications that were already queued.
     */
    private static NSNotificationCenter sDefaultCenter = new NSNotificationCenter();
    /**
     * Maps each notification name to its observer list. Only the one-argument removeObserver drops
     * lists that have become empty.
     */
    private final ConcurrentHashMap<String, bfgObserverList> mEventObservers = new ConcurrentHashMap<>();

    private NSNotificationCenter() {
        sHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj instanceof NSNotification) {
                    NSNotification notification = (NSNotification) msg.obj;
                    NSNotificationCenter.defaultCenter().handleNotification(notification);
                }
            }
        };
    }

    /**
     * The body is empty, but calling it forces class initialization. That creates the default
     * center and the main-looper Handler before anything is posted.
     */
    public static void initialize() {
        // allow static initialization to occur when initialize is called
    }

    public static NSNotificationCenter defaultCenter() {
        return sDefaultCenter;
    }

    public static void setDefaultCenter(NSNotificationCenter center) {
        sDefaultCenter = center;
    }

    /**
     * This handles the notification on the calling thread and has no delay. sDefaultCenter can
     * only be null after setDefaultCenter(null), and in that case the notification is logged and
     * dropped.
     */
    public static void dispatchNotification(NSNotification note) {
        if (!bfgAssert.isNotNull(note, "notification param cannot be null in dispatchNotification")) {
            return;
        }
        NSNotificationCenter defaultNotificationCenter = NSNotificationCenter.sDefaultCenter;
        if (defaultNotificationCenter != null) {
            defaultNotificationCenter.handleNotification(note);
        } else {
            bfgLog.w(
                    TAG,
                    String.format(
                            "Unable to raise notification %s because NotificationCenter has not been defined yet",
                            note.getName()
                    )
            );
        }
    }

    public static void postNotification(String aName) {
        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName(aName, null));
    }

    public static void postNotificationWithParameter(String aName, Object aObject) {
        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName(aName, aObject));
    }

    /**
     * The delay is in whole seconds. postNotification converts it to milliseconds.
     */
    public void postNotificationWithName(String aName, Object aObject, long aDelayInSeconds) {
        final NSNotification note = NSNotification.notificationWithName(aName, aObject);
        postNotification(note, aDelayInSeconds);
    }

    /**
     * Every notification is logged, even when nobody observes its name. A null name skips the
     * lookup entirely.
     */
    public void handleNotification(NSNotification aNotification) {
        if (!bfgAssert.isNotNull(aNotification, "Null notification provided")) {
            return;
        }
        logNotification(aNotification);
        String name = aNotification.getName();
        if (name != null) {
            final bfgObserverList listeners = mEventObservers.get(name);
            if (listeners != null) {
                listeners.notifyObservers(aNotification);
            }
        }
    }

    public void postNotification(NSNotification note, long aDelayInSeconds) {
        if (!bfgAssert.isNotNull(note, "notification param cannot be null in postNotification")) {
            return;
        }
        // The delay is multiplied by 1000, so 3 seconds becomes 3000 ms. A delay of 0 still queues
        // the message, so it is handled on a later main-looper turn rather than inline.
        sHandler.sendMessageDelayed(note.getMessage(), aDelayInSeconds * (long) 1000);
    }

    /**
     * notificationSelector must name a public method, possibly inherited, that takes exactly one
     * NSNotification. getMethod throws for any other name or signature. That exception is caught
     * below, so the observer is simply not registered.
     */
    public void addObserver(final Object notificationObserver, final String notificationSelector, final String notificationName, final Object object) {
        if (!bfgAssert.isNotNull(notificationObserver, "notificationObserver param cannot be null in addObserver")) {
            return;
        }
        if (!bfgAssert.isNotNull(notificationSelector, "notificationSelector param cannot be null in addObserver")) {
            return;
        }
        if (!bfgAssert.isNotNull(notificationName, "notificationName param cannot be null in addObserver")) {
            return;
        }
        final Class<?>[] notificationClass = {NSNotification.class};
        // The lookup, creation and put happen under one lock. Without it, two first registrations
        // for the same name could each create a list, and one would overwrite the other.
        synchronized (mEventObservers) {

            try {
                final Method method = notificationObserver.getClass().getMethod(notificationSelector, notificationClass);
                if (method != null) {
                    bfgObserverList observerList = mEventObservers.get(notificationName);
                    if (observerList == null) {
                        observerList = new bfgObserverList();
                    }
                    // If this observer object is already in the list, this call changes nothing,
                    // even when it names a different method.
                    observerList.addObserver(notificationObserver, method, object);
                    mEventObservers.put(notificationName, observerList);
                }
            } catch (Exception e) {
                // Observers whose selector cannot be resolved are logged and not registered
                bfgLog.w(TAG, String.format("Unable to add observer method '%s' for notification '%s': %s", notificationSelector, notificationName, e));
            }

        }
    }

    public void addObserver(final Object notificationObserver, final String notificationSelector, final String notificationName) {
        addObserver(notificationObserver, notificationSelector, notificationName, null);
    }

    /**
     * The null sender below removes the observer from every name regardless of the sender it
     * registered with. Removing map entries while iterating is allowed by ConcurrentHashMap's
     * weakly consistent iterator.
     */
    public void removeObserver(final Object notificationObserver) {
        if (!bfgAssert.isNotNull(notificationObserver, "notificationObserver param cannot be null in removeObserver")) {
            return;
        }
        for (Map.Entry<String, bfgObserverList> entry : mEventObservers.entrySet()) {
            bfgObserverList observerList = entry.getValue();
            observerList.removeObserver(notificationObserver, null);
            if (observerList.mListeners.size() == 0) {
                mEventObservers.remove(entry.getKey());
            }
        }
    }

    /**
     * Removal here requires a null object or the exact same sender instance that was registered.
     * An emptied list is left in the map.
     */
    public void removeObserver(final Object notificationObserver, final String notificationName, final Object object) {
        if (!bfgAssert.isNotNull(notificationObserver, "notificationObserver param cannot be null")) {
            return;
        }
        if (!bfgAssert.isNotNull(notificationName, "notificationName param cannot be null in removeObserver")) {
            return;
        }
        final bfgObserverList observerList = mEventObservers.get(notificationName);
        if (observerList != null) {
            observerList.removeObserver(notificationObserver, object);
        }
    }

    public void removeObserver(final Object notificationObserver, final String notificationName) {
        removeObserver(notificationObserver, notificationName, null);
    }

    /**
     * Holds the observers for one notification name. The ConcurrentLinkedQueue lets the delivery
     * loop iterate while other threads add or remove observers.
     */
    private static class bfgObserverList {
        private ConcurrentLinkedQueue<bfgObserverRec> mListeners = new ConcurrentLinkedQueue<>();

        public bfgObserverList() {
        }

        public void addObserver(final Object observer, final Method method, final Object sender) {
            if (!bfgAssert.isNotNull(observer, "'observer' param cannot be null in addObserver")) {
                return;
            }
            if (!bfgAssert.isNotNull(method, "'method' param cannot be null in addObserver")) {
                return;
            }
            // Observers are matched by identity, so each object has at most one record per
            // notification name.
            bfgObserverRec existingObserver = findObserver(observer);
            if (existingObserver == null) {
                mListeners.add(new bfgObserverRec(observer, method, sender));
            }
        }

        public void removeObserver(final Object observer, final Object sender) {
            if (!bfgAssert.isNotNull(observer, "observer param cannot be null in removeObserver")) {
                return;
            }
            bfgObserverRec observerRec = findObserver(observer);
            if (observerRec != null) {
                // A null sender acts as a wildcard. Otherwise the stored sender must be the same
                // instance.
                if (sender == null || observerRec.Sender == sender) {
                    mListeners.remove(observerRec);
                }
            }
        }

        private bfgObserverRec findObserver(Object observer) {
            for (bfgObserverRec rec : mListeners) {
                if (rec.Observer == observer) {
                    return rec;
                }
            }
            return null;
        }

        /**
         * The loop reads mListeners only when the runnable runs. Observers added or removed
         * between this call and that moment can therefore be included or missed.
         */
        public void notifyObservers(final NSNotification notification) {
            if (bfgAssert.isNotNull(notification, "Unable to Notify Observers. Notification instance cannot be null.")) {
                bfgUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Observers are invoked in the order they were registered, because the
                        // queue keeps insertion order.
                        for (bfgObserverRec rec : mListeners) {
                            if (rec != null) {
                                try {
                                    // Failures of one observer, including exceptions thrown inside
                                    // its method, are logged so the remaining observers still
                                    // run.
                                    rec.Method.invoke(rec.Observer, notification);
                                } catch (IllegalAccessException e) {
                                    bfgLog.w(TAG, String.format("Unable to invoke observer method '%s': %s", rec.Method.getName(), e));
                                } catch (IllegalArgumentException e) {
                                    bfgLog.w(TAG, String.format("Unable to invoke observer method '%s': %s", rec.Method.getName(), e));
                                } catch (InvocationTargetException e) {
                                    // InvocationTargetException wraps the exception thrown inside
                                    // the observer's method, so its cause is what gets logged.
                                    bfgLog.w(TAG, String.format("Observer method '%s' threw: %s", rec.Method.getName(), e.getCause()));
                                }
                            }
                        }
                    }
                });
            }
        }

        /**
         * Pairs an observer with its resolved method. It also stores the sender, which only
         * removeObserver compares against.
         */
        private static class bfgObserverRec {
            public Object Observer;
            public Method Method;
            @Deprecated
            public Object Sender;

            public bfgObserverRec(Object notificationObserver, Method method, Object sender) {
                Observer = notificationObserver;
                Method = method;
                Sender = sender;

                // A non-null sender only triggers a warning. It is still stored and still affects
                // removal.
                if (sender != null) {
                    bfgLog.w(TAG, String.format("BUG: Used non-null value for deprecated sender parameter for observer='%s', method='%s'", notificationObserver.getClass().getSimpleName(), method.getName()));
                }
            }
        }

    }

    /**
     * Logs the name, the payload's simple class name and its toString text. A toString that throws
     * is logged as "undefined", so logging never stops delivery.
     */
    private void logNotification(NSNotification aNoficication) {
        String name = aNoficication.getName();
        String eventClass = aNoficication.getObject() != null ? aNoficication.getObject().getClass().getSimpleName() : "null";
        String eventDesc;
        try {
            eventDesc = aNoficication.getObject() != null ? aNoficication.getObject().toString() : "null";
        } catch (Exception e) {
            eventDesc = "undefined";
        }

        bfgLog.debug(
                TAG,
                String.format("Raising '%s' notification with (%s) payload: %s",
                        name,
                        eventClass,
                        eventDesc)
        );
    }

}
