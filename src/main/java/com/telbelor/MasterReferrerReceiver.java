/*
 * Handles each install-referrer broadcast by passing its context and intent to a new
 * ReferralCapture; an InstallReferrerService is also constructed but is given neither.
 */
package com.telbelor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tagmanager.InstallReferrerService;
import com.kochava.android.tracker.ReferralCapture;

public class MasterReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Install referrer receivers
		new InstallReferrerService();
		ReferralCapture cap = new ReferralCapture();
		cap.onReceive(context, intent);
	}
}
