package com.telvator.bfglib.bfgreporting;

import co.midalor.sdk.RaveException;

import java.util.List;

/**
 * Told by bfgRave about the player's app data key: selection, fetch and changes of state.
 */
public interface bfgRaveAppDataKeyDelegate {
    void bfgRaveAppDataKeyDidChange(String currentAppDataKey, String previousAppDataKey);

    void bfgRaveAppDataKeyDidReturnUnresolvedKeys(List<String> unresolvedKeys, String currentAppDataKey);

    void bfgRaveSelectAppDataKeyDidSucceed();

    void bfgRaveSelectAppDataKeyDidFailWithError(RaveException exception);

    void bfgRaveFetchCurrentAppDataKeyDidSucceed(String appDataKey);

    void bfgRaveFetchCurrentAppDataKeyDidFailWithError(RaveException exception);
}
