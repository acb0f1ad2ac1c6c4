/*
 * Queues notifications from the startup settings and shows them as alert dialogs, one at a time.
 * addNewNotifications skips ids already recorded as shown or already queued, then schedules
 * showNext on the UI thread. showNext also runs on app resume and after each dialog is dismissed.
 * The instance monitor guards mShowing and the pending list. Dismissed ids are saved in settings
 * so they are never queued again.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;

import com.telvator.bfglib.bfgutils.DateUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.startupsetting.StartupSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Shows the messages that arrive with the startup settings, each once, within its date window,
 * while the app is in front.
 */
public class bfgNotificationUI {
    /**
     * Settings key whose value is a Vector of the ids of dismissed notifications.
     */
    static final String SETTING_SHOWN_NOTIFICATIONS = "bfg_notification_ui_shown";

    private static final bfgNotificationUI sInstance = new bfgNotificationUI();
    private final List<StartupSettings.Notification> mPending = new ArrayList<>();
    private boolean mShowing;

    public static void initialize() {
        // Registers the singleton for bfg_app_resume, so queued notifications get another chance
        // when the app returns to the front.
        NSNotificationCenter.defaultCenter().addObserver(sInstance, "notification_app_resume", "bfg_app_resume", null);
    }

    public static bfgNotificationUI sharedInstance() {
        return sInstance;
    }

    public void addNewNotifications(List<StartupSettings.Notification> notifications) {
        Vector<String> shown = shownIds();
        synchronized (this) {
            for (StartupSettings.Notification notification : notifications) {
                if (!shown.contains(notification.getId()) && !containsPending(notification.getId())) {
                    mPending.add(notification);
                }
            }
        }
        bfgUtils.runOnUiThread(this::showNext);
    }

    public void notification_app_resume(NSNotification notification) {
        showNext();
    }

    private boolean containsPending(String id) {
        for (StartupSettings.Notification pending : mPending) {
            if (pending.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static Vector<String> shownIds() {
        Object shown = bfgSettings.get(SETTING_SHOWN_NOTIFICATIONS);
        // Returns a copy, so callers can add to it without touching the stored value; a value that
        // is not a Vector counts as no ids shown.
        return shown instanceof Vector ? new Vector<>((Vector<String>) shown) : new Vector<String>();
    }

    private void showNext() {
        // Nothing is shown unless activities are resumed and a parent activity exists; the
        // notifications stay queued.
        Activity activity = bfgManager.activitiesStateResumed() ? bfgManager.getParentViewController() : null;
        if (activity == null) {
            return;
        }
        final StartupSettings.Notification next;
        synchronized (this) {
            if (mShowing) {
                return;
            }
            StartupSettings.Notification found = null;
            for (StartupSettings.Notification pending : mPending) {
                // Picks the first queued notification whose date window is open now; the others
                // stay queued for a later call.
                if (new DateUtils().isDateEnabled(pending.getStartDatetime(), pending.getEndDatetime())) {
                    found = pending;
                    break;
                }
            }
            if (found == null) {
                return;
            }
            mPending.remove(found);
            mShowing = true;
            next = found;
        }
        new AlertDialog.Builder(activity)
                .setTitle(next.getTitle())
                .setMessage(next.getMessage())
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    // An id is recorded as shown only on dismissal, and then the next notification
                    // is tried.
                    Vector<String> shown = shownIds();
                    shown.add(next.getId());
                    bfgSettings.set(SETTING_SHOWN_NOTIFICATIONS, shown);
                    synchronized (this) {
                        mShowing = false;
                    }
                    showNext();
                })
                .show();
    }
}
