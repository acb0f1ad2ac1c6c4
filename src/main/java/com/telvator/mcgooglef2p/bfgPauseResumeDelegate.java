/*
 * Singleton that turns bfgManager's pause and resume requests into Callback.setPause(true) and
 * Callback.setPause(false), so the game's pause flag follows the library's decision.
 */
package com.telvator.mcgooglef2p;

import android.util.Log;

import com.telvator.bfglib.bfgManagerPauseResumeDelegate;

public class bfgPauseResumeDelegate implements bfgManagerPauseResumeDelegate {

	private static final String TAG = "bfgPauseResumeDelegate";
	protected static bfgPauseResumeDelegate instance;
	
	/**
	 * Creates the instance on first call and returns the same one afterwards.
	 */
	public static bfgPauseResumeDelegate getInstance() {
		Log.d(TAG, "!!! getInstance !!!");

		if (instance == null) {
			instance = new bfgPauseResumeDelegate();
		}

		return instance;
	}
	
	@Override
	public void bfgManagerShouldPauseGame()
	{
		Log.d(TAG, "!!! bfgManagerShouldPauseGame !!!");
		Callback.setPause(true);
		
	}
	@Override
	public void bfgManagerShouldResumeGame()
	{
		Log.d(TAG, "!!! bfgManagerShouldResumeGame !!!");
		Callback.setPause(false);
		
	}

}
