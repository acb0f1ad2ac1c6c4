// Stand-in for the LevelPlay ads SDK (an ad service, not rebuilt here): the members MainActivity calls.
package com.unity3d.mediation;

public interface LevelPlayInitListener {
    void onInitFailed(LevelPlayInitError error);

    void onInitSuccess(LevelPlayConfiguration configuration);
}
