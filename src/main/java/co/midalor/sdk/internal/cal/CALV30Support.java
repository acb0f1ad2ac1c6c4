/*
 * Stores cross-app login records in a properties file in a dot-directory on external storage, with
 * one numbered entry per server URL. Keys have the form entry.N.v3_server and so on. writeCALData
 * reuses the entry matching the configured server URL or takes the first free index. readCALData
 * scans indexes from 0 until a server key is missing. Every write reads the whole file, changes it
 * in memory and rewrites it. clearCALData deletes the file, which removes the entries for all
 * servers.
 */
package co.midalor.sdk.internal.cal;

import android.content.Context;
import android.os.Environment;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.RaveCrossAppLoginManager;
import co.midalor.util.logger.RaveLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class CALV30Support {

	private static final String TAG = "CALV30Support";

	/** CONSTANTS **/
	private static final String DIRNAME_30 = ".midalor";
	private static final String FILENAME_30_CAL = "sdk.shared_cal_data.v3";
	private static final String CAL_ENTRY_PREFIX = "entry.";
	private static final String CAL_KEY_30_SERVER = "v3_server";
	private static final String CAL_KEY_30_UUID = "v3_user_uuid";
	private static final String CAL_KEY_30_USERNAME = "v3_username";
	private static final String CAL_KEY_30_IS_ANONYMOUS = "v3_is_anonymous";
	private static final String CAL_KEY_30_LAST_MODIFIED = "v3_last_modified";

	private Context context;

	public CALV30Support(Context context) {
		this.setContext(context);
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void logOut() {
		if (!RaveSettings.getAsBoolean(RaveSettings.General.AutoCrossAppLogin)) {
			return;
		}
	}

	public void writeCALData(RaveCrossAppLoginManager.CALData calData) {
		// The directory is created on demand. If that fails, the error is logged and nothing is
		// written.
		File sharedFile = new File(Environment.getExternalStorageDirectory() + "/" + DIRNAME_30);
		boolean exists = sharedFile.exists();
		boolean creationResult = true;
		if (!exists) {
			creationResult = sharedFile.mkdirs();
		}
		if (creationResult) {
			File writingFile = new File(sharedFile, FILENAME_30_CAL);
			// Writability is checked on the directory, not on the data file itself.
			if (sharedFile.canWrite()) {
				String serverUrl = RaveSettings.get(RaveSettings.General.ServerURL);
				int entryIdx = 0;
				// read properties from file
				Properties properties = readRawProperties();
				// With no readable file, writing starts from empty properties at index 0.
				if (properties == null) {
					properties = new Properties();
				} else {
					// see if we have an entry for this server already
					MyCALData oldCalData = getEntryForServer(serverUrl);
					if (oldCalData == null) {
						// no, find the next free slot
						while (properties
								.getProperty(CAL_ENTRY_PREFIX + entryIdx + "." + CAL_KEY_30_SERVER) != null) {
							++entryIdx;
						}
					} else {
						entryIdx = oldCalData.entryIdx;
					}
				}
				// and write the updated information
				String entryPrefix = CAL_ENTRY_PREFIX + entryIdx + ".";
				properties.put(entryPrefix + CAL_KEY_30_SERVER, serverUrl);
				// A null uuid or username leaves any previous value in that entry in place,
				// because the old properties were loaded.
				if (calData.uuid != null) {
					properties.put(entryPrefix + CAL_KEY_30_UUID, calData.uuid);
				}
				if (calData.username != null) {
					properties.put(entryPrefix + CAL_KEY_30_USERNAME, calData.username);
				}
				properties.put(entryPrefix + CAL_KEY_30_IS_ANONYMOUS, Boolean.toString(calData.isAnonymous));
				// The stored timestamp is the time of this write, not calData.lastModified.
				properties.put(entryPrefix + CAL_KEY_30_LAST_MODIFIED,
						Long.toString(System.currentTimeMillis()));
				writeRawProperties(writingFile, properties);
			} else {
				RaveLog.e(TAG, "Unable to write to " + writingFile.getPath());
			}
		} else {
			RaveLog.e(TAG, "Unable to create shared data dir " + sharedFile.getPath() + "!");
		}
	}
	
	public MyCALData readCALData() {
		return getEntryForServer(RaveSettings.get(RaveSettings.General.ServerURL));
	}

	private MyCALData getEntryForServer(String serverUrl) {
		Properties properties = readRawProperties();
		if (properties != null) {
			// read data from properties
			int entryIdx = 0;
			// The scan stops at the first index without a server key. With entries 0, 1 and 3,
			// entry 3 is never reached.
			while (true) {
				String entryPrefix = CAL_ENTRY_PREFIX + entryIdx + ".";
				String entryServerUrl = properties.getProperty(entryPrefix + CAL_KEY_30_SERVER);
				if (entryServerUrl == null) {
					// We're done
					break;
				}
				// Server URLs are matched case-insensitively.
				if (entryServerUrl.equalsIgnoreCase(serverUrl)) {
					MyCALData result = new MyCALData();
					result.server = entryServerUrl;
					result.entryIdx = entryIdx;
					result.uuid = properties.getProperty(entryPrefix + CAL_KEY_30_UUID);
					result.username = properties.getProperty(entryPrefix + CAL_KEY_30_USERNAME);
					// A missing anonymous flag reads as false, and a missing timestamp reads as 0.
					result.isAnonymous = Boolean.valueOf(properties.getProperty(entryPrefix
							+ CAL_KEY_30_IS_ANONYMOUS, "false"));
					result.lastModified = Long.valueOf(properties.getProperty(entryPrefix
							+ CAL_KEY_30_LAST_MODIFIED, "0"));
					return result;
				}
				entryIdx++;
			}
		}
		return null;
	}

	private Properties readRawProperties() {
		Properties properties = null;
		File sharedFile = new File(Environment.getExternalStorageDirectory() + "/" + DIRNAME_30 + "/"
				+ FILENAME_30_CAL);
		// Returns null when the file is missing or unreadable, or when loading fails; callers
		// treat null as no entries.
		if (sharedFile.exists() && sharedFile.canRead()) {
			try (FileInputStream in = new FileInputStream(sharedFile)) {
				properties = new Properties();
				properties.load(in);
			} catch (Exception ex) {
				RaveLog.e(TAG, "Error reading cross app login data", ex);
				properties = null;
			}
		}
		return properties;
	}

	private void writeRawProperties(File writingFile, Properties properties) {
		try (FileOutputStream out = new FileOutputStream(writingFile)) {
			// store writes the given string as a comment header, followed by all keys.
			properties.store(out, "Rave Social 4.3.2-patch3");
		} catch (Exception ex) {
			RaveLog.e(TAG, "Error saving cross app login data", ex);
		}
	}

	/**
	 * Carries the entry index so that writeCALData can overwrite the same slot for an existing
	 * server.
	 */
	public static class MyCALData extends RaveCrossAppLoginManager.CALData {
		public int entryIdx;
	}

	public void clearCALData() {
		File targetFile = new File(Environment.getExternalStorageDirectory() + "/" + DIRNAME_30 + "/"
				+ FILENAME_30_CAL);
		if (targetFile.exists() && targetFile.canWrite()) {
			targetFile.delete();
		}
	}

	/**
	 * @return The timestamp when the last successful login or user information refresh from the CAL occurred or 0 if
	 * no data was found in the CAL.
	 */
	public long getLastModifiedTimestamp() {
		// Returns 0 when there is no entry for the configured server URL.
		MyCALData calData = readCALData();
		return calData != null ? calData.lastModified : 0L;
	}
}
