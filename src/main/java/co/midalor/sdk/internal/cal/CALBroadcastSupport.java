/*
 * Shares cross-app login data with other apps through a sticky broadcast and mirrors it in this
 * app's private SharedPreferences. Outgoing data is serialized to JSON in the "data" extra.
 * Incoming broadcasts are parsed back into CALData and passed to writeCALData, which stores and
 * rebroadcasts only when the data differs from what is stored, and clears storage when it is null.
 * setContext moves the receiver to the new context and replays any pending sticky broadcast, so a
 * new instance picks up the last shared state at once.
 */
package co.midalor.sdk.internal.cal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import co.midalor.sdk.internal.RaveCrossAppLoginManager;
import co.midalor.util.compat.RaveCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CALBroadcastSupport {

	private static final String CAL_FILE_PREFIX = "co.midalor.sdk.cal";

	private static final String CAL_BROADCAST = "co.midalor.sdk.cal.BROADCAST";

	private static final String CAL_SERVER = "server";
	private static final String CAL_UUID = "uuid";
	private static final String CAL_USERNAME = "username";
	private static final String CAL_DISPLAYNAME = "displayname";
	private static final String CAL_IS_OTP = "otp_enabled";
	private static final String CAL_IS_ANONYMOUS = "is_anonymous";
	private static final String CAL_LAST_MODIFIED = "last_modified";
	private static final String CAL_APP = "app";

	private static final String CAL_DATA = "data";

	private Context context;

	/**
	 * An intent without the "data" extra leaves data null, and writeCALData then clears the stored
	 * preferences.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent) {

			if (intent != null) {
				RaveCrossAppLoginManager.CALData data = null;
				String calDataString = intent.getStringExtra(CAL_DATA);
				if (calDataString != null) {
					try {
						data = new RaveCrossAppLoginManager.CALData();
						// data is already assigned, so malformed JSON yields a default CALData
						// rather than null, and that default is what gets written.
						JSONObject calData = new JSONObject(calDataString);

						// The opt getters return an empty string, false or 0 for missing keys
						// instead of throwing.
						data.server = calData.optString(CAL_SERVER);
						data.uuid = calData.optString(CAL_UUID);
						data.username = calData.optString(CAL_USERNAME);
						data.displayName = calData.optString(CAL_DISPLAYNAME);
						data.isAnonymous = calData.optBoolean(CAL_IS_ANONYMOUS);
						data.twoFactorEnabled = calData.optBoolean(CAL_IS_OTP);
						data.lastModified = calData.optLong(CAL_LAST_MODIFIED);
						data.app = calData.optString(CAL_APP);

					} catch (JSONException ex) {
						// Ignore.
					}
				}

				writeCALData(data);

			}

	    }
	};

	private static List<String> already = new ArrayList<>();

	/**
	 * Sticky, so receivers that register later still get the last payload. With null data the
	 * broadcast carries no extra, which receivers treat as a clear.
	 */
	static void broadcastCALData(Context context, RaveCrossAppLoginManager.CALData data) {
		Intent calIntent = new Intent();

		calIntent.setAction(CAL_BROADCAST);

		if (data != null) {

			JSONObject obj = new JSONObject();
			try {
				// putOpt skips null values, so null fields are left out of the JSON rather than
				// written as null.
				obj.putOpt(CAL_SERVER, data.server);
				obj.putOpt(CAL_UUID, data.uuid);
				obj.putOpt(CAL_USERNAME, data.username);
				obj.putOpt(CAL_DISPLAYNAME, data.displayName);
				obj.putOpt(CAL_IS_ANONYMOUS, data.isAnonymous);
				obj.putOpt(CAL_IS_OTP, data.twoFactorEnabled);
				obj.putOpt(CAL_LAST_MODIFIED, data.lastModified);
				obj.putOpt(CAL_APP, data.app);
			} catch (JSONException e) {
				// just a string. Can't actually throw.
			}
			calIntent.putExtra(CAL_DATA, obj.toString());
		}
		context.sendStickyBroadcast(calIntent);
	}

	static RaveCrossAppLoginManager.CALData readCALData(Context context) {
		// Each default is the value a fresh CALData already holds, so a missing key leaves that
		// field unchanged.
		SharedPreferences prefs = context.getSharedPreferences(CAL_FILE_PREFIX, Context.MODE_PRIVATE);
		RaveCrossAppLoginManager.CALData data = new RaveCrossAppLoginManager.CALData();
		data.server = prefs.getString(CAL_SERVER, data.server);
		data.username = prefs.getString(CAL_USERNAME, data.username);
		data.displayName = prefs.getString(CAL_DISPLAYNAME, data.displayName);
		data.uuid = prefs.getString(CAL_UUID, data.uuid);
		data.twoFactorEnabled = prefs.getBoolean(CAL_IS_OTP, data.twoFactorEnabled);
		data.isAnonymous = prefs.getBoolean(CAL_IS_ANONYMOUS, data.isAnonymous);
		data.lastModified = prefs.getLong(CAL_LAST_MODIFIED, data.lastModified);
		data.app = prefs.getString(CAL_APP, data.app);
		return data;
	}

	private static void writeCALData(Context context, RaveCrossAppLoginManager.CALData data) {
		if (data == null) {
			SharedPreferences prefs = context.getSharedPreferences(CAL_FILE_PREFIX, Context.MODE_PRIVATE);
			prefs.edit().clear().apply();
		} else {

			SharedPreferences prefs = context.getSharedPreferences(CAL_FILE_PREFIX, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			editor.putString(CAL_SERVER, data.server);
			editor.putString(CAL_USERNAME, data.username);
			editor.putString(CAL_DISPLAYNAME, data.displayName);
			editor.putString(CAL_UUID, data.uuid);
			editor.putBoolean(CAL_IS_OTP, data.twoFactorEnabled);
			editor.putBoolean(CAL_IS_ANONYMOUS, data.isAnonymous);
			editor.putLong(CAL_LAST_MODIFIED, data.lastModified);
			editor.putString(CAL_APP, data.app);

			// apply updates the in-memory preferences at once and writes to disk in the
			// background, so a following readCALData already sees the new values.
			editor.apply();
		}
	}


	public CALBroadcastSupport(Context context) {
		this.setContext(context);
	}

	public void setContext(Context context) {
		// Unregisters from the previous context first, so the receiver is not left registered on
		// the old context.
		if (this.context != null && this.receiver != null) {
			this.context.unregisterReceiver(this.receiver);
		}

		this.context = context;

		if (this.context != null && this.receiver != null) {
			already.add(readCALData().uuid);
			IntentFilter filter = new IntentFilter();
			filter.addAction(CAL_BROADCAST);
			// registerReceiver returns the current sticky intent, if there is one. Feeding it to
			// onReceive syncs the stored data with the latest broadcast.
			Intent sticky = RaveCompat.registerReceiver(context, receiver, filter);
			if (sticky != null) {
				receiver.onReceive(context, sticky);
			}
		}

	}

	public void logOut() {

	}

	public RaveCrossAppLoginManager.CALData readCALData() {
		return readCALData(context);
	}

	public void writeCALData(RaveCrossAppLoginManager.CALData data) {
		// Non-null data that equals the stored data is neither written nor rebroadcast. This stops
		// a received broadcast from being sent out again unchanged. Null always clears and never
		// broadcasts.
		if (data == null || !data.equals(readCALData()))
		{
			writeCALData(context, data);

			if (data != null) {
				broadcastCALData(context, data);
			}
		}
	}

	/**
	 * Clears local storage only; no broadcast is sent.
	 */
	public void clearCALData() {
		writeCALData(context, null);
	}
}
