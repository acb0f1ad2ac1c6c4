/*
 * Works out and stores this device's identifiers: a persisted hashed UDID, a numeric user ID
 * derived from it, and an advertising ID with its limit-ad-tracking flag. sendDeviceInfoParameters
 * starts the lookup at once or waits for a connectivity-change notification. A background thread
 * then tries Google Play services first and falls back to Settings.Secure. Both paths end in
 * finishUpdateData, which writes the results to bfgSettings and posts
 * BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE through bfgManager.postRunnable.
 */
package com.telvator.bfglib;

import android.content.ContentResolver;
import android.provider.Settings;

import com.telvator.bfglib.bfgreporting.bfgEventReporter;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.wrappers.UtilsWrapper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.UUID;

public class UDIDManager {

	private static final String TAG = "UDIDManager";

	public static final String BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE = "BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE";

	/**
	 * Lazily creates the singleton; synchronized so concurrent first calls share one instance.
	 */
	public static synchronized UDIDManager sharedInstance() {
		if (sSharedInstance == null)
			sSharedInstance = new UDIDManager();

		return sSharedInstance;
	}

	private static UDIDManager sSharedInstance = null;

	private UDIDManager() {
	}

	/**
	 * Together with MAX_UID, bounds the range that generateUID maps hashed UDIDs into.
	 */
	private static final long STARTING_UID = 20000000000L;
	private static final long MAX_UID = 600851475143L;

	public static String bfgUDID() {
		// The default argument is evaluated before the lookup, so getBFGUDID runs on every call
		// and generates and persists a UDID if none is stored yet.
		return bfgSettings.getString("BFGUDID", getBFGUDID());
	}

	public static String googleAid() {
		return bfgSettings.getString("googleAdvertisingId", null);
	}

	public static boolean googleOptedOutOfAds() {
		// Reports opted out when the flag was never stored, because the default is false.
		return !bfgSettings.getBoolean("googleAdvertisingEnabled", false);
	}

	public static String amazonAid() {
		return bfgSettings.getString("amazonAdvertisingId", null);
	}

	public static boolean amazonOptedOutOfAds() {
		return !bfgSettings.getBoolean("amazonAdvertisingEnabled", false);
	}

	public void sendDeviceInfoParameters() {
		// A value of 0 is treated as offline, so the lookup is deferred until the connectivity
		// notification arrives.
		if (bfgConnectivity.connectivityForInternetConnection() == 0) {
			NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_changed",
					"BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);

		} else {
			requestAdvertisingId();
		}
	}

	public void notification_network_changed(NSNotification notification) {
		requestAdvertisingId();
		// The observer is removed once the lookup has started, so later connectivity changes do
		// not start it again.
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}

	/**
	 * Fetches the advertising ID on a background thread.
	 */
	private void requestAdvertisingId() {
		(new Thread(new GoogleAdvertisingIDRunnable())).start();
	}

	public void finishUpdateData(String aid, boolean limited, boolean google) {

		// A user ID is assigned only while events are not deferred and no nonzero UID is stored
		// yet.
		if (bfgEventReporter.sharedInstance().eventsNotBeingDeferred()) {
			long uid = bfgSettings.getInstance().getLongNonStatic("UID", 0);

			// First attempt
			if (uid == 0) {
				uid = generateUID(bfgSettings.getInstance().getStringNonStatic("BFGUDID", ""));
				bfgManager.sharedInstance().setUserID(uid);
			}
		}

		// A null aid skips storage, but the update notification is still posted.
		if (aid != null) {
			if (google) {
				bfgSettings.getInstance().setNonStatic("googleAdvertisingId", aid);
				bfgSettings.getInstance().setNonStatic("googleAdvertisingEnabled", !limited);
			} else {
				bfgSettings.getInstance().setNonStatic("amazonAdvertisingId", aid);
				bfgSettings.getInstance().setNonStatic("amazonAdvertisingEnabled", !limited);
			}
		}

		sendUpdateNotification(false);
	}

	private Long generateUID(String bfgudid) {
		// Adding Integer.MAX_VALUE moves any int hashCode into [-1, 4294967294], which is below
		// the modulus, so the modulo leaves it unchanged. For example, a hashCode of 0 gives
		// 2147483647.
		long intermediateUid = (bfgudid.hashCode() + (long) Integer.MAX_VALUE) % (MAX_UID - STARTING_UID);
		// Every intermediate value is below STARTING_UID, so the offset is always added;
		// 2147483647 becomes 22147483647.
		long uid = intermediateUid + (intermediateUid >= STARTING_UID ? 0 : STARTING_UID);
		return uid;
	}

	private class GoogleAdvertisingIDRunnable implements Runnable {
		public void run() {
			String adID = null;
			// Starts from the stored state (limited = not enabled), so a failed lookup keeps the
			// previous limit-ad-tracking value.
			boolean adTracking = !bfgSettings.getBoolean("googleAdvertisingEnabled", false);
			try {
				if (bfgManager.getBaseContext() != null) {
					AdvertisingIdClient.Info adInfo = null;
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(bfgManager.getBaseContext());

					if (adInfo != null) {
						adID = adInfo.getId();
						adTracking = adInfo.isLimitAdTrackingEnabled();
					}
				}
			} catch (IllegalStateException e) {
				bfgLog.d(TAG, "Could not get AdvertisingIdClient.Info - IllegalStateException error.");
			} catch (GooglePlayServicesRepairableException e) {
				bfgLog.d(TAG,
						"Could not get AdvertisingIdClient.Info - GooglePlayServicesRepairableException error.");
			} catch (IOException e) {
				bfgLog.d(TAG, "Could not get AdvertisingIdClient.Info - IOException error.");
			} catch (GooglePlayServicesNotAvailableException e) {
				bfgLog.d(TAG,
						"Could not get AdvertisingIdClient.Info - GooglePlayServicesNotAvailableException error.");
			} catch (Error | Exception e) {
				bfgLog.d(TAG, "Could not get AdvertisingIdClient.Info - generic exception: " + e.toString());
			}
			// Writes the flag only when it differs from the stored one.
			if (bfgSettings.getBoolean("googleAdvertisingEnabled", false) != !adTracking) {
				bfgSettings.set("googleAdvertisingEnabled", !adTracking);
			}

			// Fall back to the Amazon advertising ID when no Google advertising ID was obtained
			if (!bfgTextUtils.isEmpty(adID)) {
				finishUpdateData(adID, adTracking, true);
			} else {
				getAmazonAdvertisingId();
			}
		}
	}

	private void sendUpdateNotification(final boolean success) {
		// The notification is posted from the runnable handed to bfgManager, not from the calling
		// background thread.
		bfgManager.postRunnable(new Runnable() {
			public void run() {
				NSNotification nsNotification = NSNotification.notificationWithName(BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE, success);
				NSNotificationCenter.defaultCenter().postNotification(nsNotification, 0);
			}
		});
	}

	// Reads the advertising ID and limit-ad-tracking flag from Settings.Secure
	private void getAmazonAdvertisingId() {
		String adId = "";
		boolean adTracking = false;

		if (bfgManager.getBaseContext() == null) {
			finishUpdateData(null, adTracking, false);
			return;
		}

		try {
			ContentResolver cr = bfgManager.getBaseContext().getContentResolver();

			// Any nonzero setting counts as limited. If the key is missing, the exception skips
			// this line and the enabled-flag update, and adTracking stays false.
			adTracking = Settings.Secure.getInt(cr, "limit_ad_tracking") == 0 ? false : true;

			if (bfgSettings.getBoolean("amazonAdvertisingEnabled", false) != !adTracking) {
				bfgSettings.set("amazonAdvertisingEnabled", !adTracking);
			}

			// getString may return null, and finishUpdateData then stores nothing.
			adId = Settings.Secure.getString(cr, "advertising_id");

		} catch (Settings.SettingNotFoundException e) {
			adId = "";
		}

		if (adId != null && !adId.isEmpty()) {
			bfgSettings.set("amazonAdvertisingId", adId);
		}

		finishUpdateData(adId, adTracking, false);
	}

	private static String SHA1EncodeString(String text) {
		if (text != null) {

			try {
				MessageDigest md = MessageDigest.getInstance("SHA1");
				byte[] textBytes = text.getBytes("UTF-8");
				md.update(textBytes, 0, textBytes.length);
				byte[] sha1hash = md.digest();

				// Each of the 20 digest bytes is printed as two lowercase hex digits, giving a
				// 40-character string.
				return String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x"
						, sha1hash[0], sha1hash[1], sha1hash[2], sha1hash[3], sha1hash[4], sha1hash[5], sha1hash[6], sha1hash[7], sha1hash[8], sha1hash[9]
						, sha1hash[10], sha1hash[11], sha1hash[12], sha1hash[13], sha1hash[14], sha1hash[15], sha1hash[16], sha1hash[17], sha1hash[18], sha1hash[19]);
			} catch (Exception e) {
				bfgLog.d(TAG, "SHA1EncodeString failed encoding");
				return null;
			}
		}

		return null;
	}

	private static String getBFGUDID() {
		String udid = bfgSettings.getInstance().getStringNonStatic("BFGUDID", null);

		if (udid == null) {
			// Reads the stored UDID with a null default, so a stored value is always reused and
			// generation runs only once per install.
			String hw_udid = UtilsWrapper.Companion.getInstance().getUniqueIdentifier();

			// Derive the UDID from the device identifier when available, otherwise from a random UUID
			if (hw_udid != null) {
				// The suffix makes the hash differ from a plain hash of the device identifier.
				hw_udid += "BFGUDID";
				udid = SHA1EncodeString(hw_udid);
			} else {
				udid = SHA1EncodeString(UUID.randomUUID().toString());
			}

			// The all-zero fallback is returned but not persisted, so the next call tries to
			// generate a UDID again.
			if (udid == null)
				udid = "0000000000000000000000000000000000000000";
			else {
				bfgSettings.getInstance().setNonStatic("BFGUDID", udid);
				bfgLog.debug(TAG, "Set BFGUDID successfully: " + udid);
			}
		}

		return udid;
	}
}
