/*
 * Shows a one-button alert dialog whose creation is posted to the UI thread. The shorter overloads
 * supply the parent activity from bfgManager or a localized error title, then pass everything to
 * the four-argument form.
 */
package com.telvator.bfglib.bfgutils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;

public class bfgAlertUtils {
    public static void showCustomAlert(String title, String message, DialogInterface.OnClickListener listener) {
        showCustomAlert(title, message, listener, bfgManager.getParentViewController());
    }

    public static void showCustomAlert(final String title, final String message, final DialogInterface.OnClickListener listener, final Context context) {
        // With no context there is no window to attach a dialog to, so the message only goes to
        // the log.
        if (context == null) {
            bfgLog.w("bfgAlertUtils", "No activity to show the alert on: " + message);
            return;
        }
        // A dialog must be built and shown on the main thread; runOnUiThread runs the task at once
        // when already there, otherwise it queues it.
        bfgUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .show();
            }
        });
    }

    public static void showGenericErrorAlert(String message, DialogInterface.OnClickListener listener, Context context) {
        showCustomAlert(context.getString(R.string.error_header), message, listener, context);
    }
}
