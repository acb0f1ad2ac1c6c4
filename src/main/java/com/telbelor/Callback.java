/*
 * Declares native entry points that Java code calls to hand purchase outcomes, store prices,
 * promotion and reward events, social results and expansion-download progress to native code, plus
 * a string lookup by id.
 */
package com.telbelor;

class Callback {

	static native String getStringById(String string);
	static native void purchaseResult(boolean success);
	static native void friendCompletedResult(boolean success);
	static native void friendEventSended(boolean success);
	static native void startPurchaseViaPlayhaven(String item);
	static native void playhavenReward(String tag,int amount);
	static native void addLotInfo(String sku,String price);
	static native void facebookResult(boolean success);
	static native void onObbDownloadProgress(long progress, long total, long timeRemaining, float progressPercentage);
	static native void onObbDownloadStateChanged(int newState);
	static native void onObbDownloadCompleted();

}
