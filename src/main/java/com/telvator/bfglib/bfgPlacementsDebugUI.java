/*
 * Offers each placement to the tester in a dialog on the UI thread. Show passes it to the
 * interstitial manager, and Skip drops it.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;

import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgutils.bfgUtils;

/**
 * In placement debug mode each logged placement is first put to the tester, who shows or skips it.
 */
public class bfgPlacementsDebugUI {
    public static void requestPlacementHandlingUserInput(final String placement) {
        // The dialog is built on the UI thread, so the work is posted there.
        bfgUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = bfgManager.getParentViewController();
                // Without a parent activity the placement is dropped with no dialog.
                if (activity == null) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle("Placement")
                        .setMessage(placement)
                        .setPositiveButton("Show", (dialog, which) -> bfgInterstitialManager.showPlacement(placement, null))
                        .setNegativeButton("Skip", null)
                        .show();
            }
        });
    }
}
