/*
 * Keeps one process-wide cached list of placement keys and the time it was last refreshed, both
 * loaded from settings when the class initializes. A non-null list is compared with the cache and
 * saved to settings only when it differs. Every call, including one with a null list, stamps the
 * refresh time.
 */
package com.telvator.bfglib.bfgInterstitials;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

import java.util.Date;
import java.util.List;

enum WhiteList {
	INSTANCE;

	private static final String TAG = WhiteList.class.getSimpleName();

	static {
		// The refresh time defaults to 0 when nothing was saved, so WhitelistManager's first delay
		// works out to zero.
		sCachedWhiteList = bfgTextUtils.deserializeStringList(bfgSettings.getString("whiteList", null));
		sWhiteListUpdatedDtm = bfgSettings.getLong("whiteListUpdatedDtm", 0);
	}

	static List<String> getWhiteList() {
		return sCachedWhiteList;
	}

	static void setWhiteList(List<String> whiteList) {
		if (whiteList != null) {
			// Saving has to come before the cache is replaced, because saveUpdatedWhiteList
			// compares against the old cache.
			INSTANCE.saveUpdatedWhiteList(sCachedWhiteList, whiteList);
			sCachedWhiteList = whiteList;
		} else {
			bfgLog.debug(TAG, "Ignoring bad white list data");
			// Bad data still stamps the time, so the next refresh waits a full interval.
			INSTANCE.updateWhiteListUpdatedDtm();
		}
	}

	static long getWhiteListUpdatedDtm() {
		return sWhiteListUpdatedDtm;
	}

	private void saveUpdatedWhiteList(List<String> oldWhiteList, List<String> whiteList) {
		// A null cache counts as a change. The check depends on order: ["a","b"] against ["b","a"]
		// is a change.
		boolean didWhiteListChange = oldWhiteList == null || oldWhiteList.size() != whiteList.size();
		if (!didWhiteListChange) {
			for (int i = 0; i < oldWhiteList.size(); i++) {
				if (!oldWhiteList.get(i).equals(whiteList.get(i))) {
					didWhiteListChange = true;
					break;
				}
			}
		}

		if (didWhiteListChange) {
			bfgLog.debug(TAG, String.format("Got new white list: %s", whiteList));
			bfgSettings.set("whiteList", bfgTextUtils.serializeStringList(whiteList));
		}

		updateWhiteListUpdatedDtm();

		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgActivePlacements.DEBUG_WHITE_LIST_UPDATE_NOTIFICATION, null), 0);
	}

	private void updateWhiteListUpdatedDtm() {
		sWhiteListUpdatedDtm = new Date().getTime();
		bfgSettings.set("whiteListUpdatedDtm", sWhiteListUpdatedDtm);
	}

	private static List<String> sCachedWhiteList;
	private static long sWhiteListUpdatedDtm;
}
