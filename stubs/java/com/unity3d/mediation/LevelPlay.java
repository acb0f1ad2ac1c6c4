// Stand-in for the LevelPlay ads SDK (an ad service, not rebuilt here): the members MainActivity calls.
package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LevelPlay {
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
        MAIN.post(() -> {
            if (request.appKey == null || request.appKey.isEmpty()) {
                listener.onInitFailed(new LevelPlayInitError());
            } else {
                listener.onInitSuccess(new LevelPlayConfiguration());
            }
        });
    }
}
