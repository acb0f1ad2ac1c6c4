package com.telvator.bfglib.bfgreporting;

/**
 * How the current player signed in. The plugin name is the social SDK's key for that sign-in
 * plugin; it is null where there is none.
 */
public enum RavePluginType {
    NOT_AUTHENTICATED(null),
    BIG_FISH_EMAIL("BigFish"),
    FACEBOOK("Facebook"),
    GOOGLE("Google"),
    UNKNOWN(null);

    private final String mRavePluginName;

    RavePluginType(String ravePluginName) {
        mRavePluginName = ravePluginName;
    }

    public String getRavePluginName() {
        return mRavePluginName;
    }
}
