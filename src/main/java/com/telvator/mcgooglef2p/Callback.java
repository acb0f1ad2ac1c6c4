/*
 * Declares static native entry points whose bodies come from a native library. Java code calls
 * them to report purchase, social, ad and reward outcomes, to pause, and to fetch strings; any
 * call fails with UnsatisfiedLinkError until that library is loaded.
 */
package com.telvator.mcgooglef2p;

class Callback {
    static native void purchaseResult(boolean result);
    static native void cleanResource();

    static native void friendEventSended(boolean result);
    static native void friendCompletedResult(boolean result);
    static native void facebookResult(boolean result);
    static native void playhavenReward(String id,int amount);

    static native void onRewardedVideoAdClosed(boolean rewarded);

    static native String getStringById(String id);

    static native void setPause(boolean pause);

    static native void addLotInfo(String userId, String json);

    static native void startPurchaseViaPlayhaven(String productId);
}
