package com.telvator.bfglib.bfgInterstitials;

import com.telvator.bfglib.bfgutils.bfgAssert;

import java.util.List;

public class bfgActivePlacements
{
	private static final String TAG = "bfgActivePlacements";
	public static final String DEBUG_WHITE_LIST_UPDATE_NOTIFICATION = "DebugWhiteListUpdatedNotification";
	
	/**
	   * Tells whether a placement may be loaded from an ad network.  Returns
	   * <code>true</code> for a null <code>placementKey</code>, when no white list
	   * is cached, or when the key (case-insensitive) is in the white list.
	   */
	public static boolean shouldLoadPlacement(String placementKey) {
		if (bfgAssert.nullParameter(placementKey, "placementKey"))
			return true;

		final List<String> _whiteList = WhiteList.getWhiteList();
		// Keys are compared ignoring case. A null list allows every key, an empty list blocks
		// every key.
		if (_whiteList == null)
			return true;
		for (String key : _whiteList)
			if (placementKey.equalsIgnoreCase(key))
				return true;
		return false;
	}

	/**
	 * Replaces the cached white list.
	 *
	 * @param activePlacements A collection of strings comprising all the placement keys that are currently white listed.
	 */
	public void setWhitelistPlacements(List<String> activePlacements) {
		// A null argument leaves the cached list in place but refreshes its update time.
		WhiteList.setWhiteList(activePlacements);
	}

	/**
	 * Returns the cached list of placements, as last received from the server or set by calling setWhitelistPlacements().
	 *
	 * @return The last known set of active placements, which may not be up to the moment; null if none is cached.
	 */
	public List<String> getWhiteList() {
		return WhiteList.getWhiteList();
	}
}
