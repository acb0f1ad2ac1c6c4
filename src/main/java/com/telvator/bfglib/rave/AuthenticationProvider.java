package com.telvator.bfglib.rave;

import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveUser;

/**
 * What bfgRave asks of the social SDK's sign-in; tests may put their own in its place.
 */
public interface AuthenticationProvider {
    boolean isInitialized();

    boolean isPersonalized();

    RaveUser getCachedCurrentUser();

    RaveUser getCurrentUser();

    String getCurrentTokenFromPlugin(String pluginKeyName, RaveConnectPlugin.RaveTokenType tokenType);
}
