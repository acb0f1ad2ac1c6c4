// Stand-in for the LevelPlay ads SDK (an ad service, not rebuilt here): the members MainActivity calls.
// A rewarded ad loads at once, shows to its end, rewards, then closes; each call back on the main thread.
package com.unity3d.mediation.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

public class LevelPlayRewardedAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private LevelPlayRewardedAdListener listener;
    private boolean ready;

    public LevelPlayRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(LevelPlayRewardedAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        main.post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                listener.onAdLoadFailed(new LevelPlayAdError());
                return;
            }
            ready = true;
            listener.onAdLoaded(new LevelPlayAdInfo());
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    public void showAd(Activity activity) {
        LevelPlayAdInfo info = new LevelPlayAdInfo();
        if (!ready) {
            main.post(() -> listener.onAdDisplayFailed(new LevelPlayAdError(), info));
            return;
        }
        ready = false;
        main.post(() -> {
            listener.onAdDisplayed(info);
            listener.onAdRewarded(new LevelPlayReward(), info);
            listener.onAdClosed(info);
        });
    }
}
