/*
 * Answers AuthenticationProvider's questions by reading the MidaLor SDK's static state at each
 * call, so results always match the SDK at that moment.
 */
package com.telvator.bfglib.rave;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveUser;

public class RaveProvider implements AuthenticationProvider {
    @Override
    public boolean isInitialized() {
        return MidaLor.isInitialized();
    }

    @Override
    public boolean isPersonalized() {
        return MidaLor.isPersonalized();
    }

    /**
     * The social SDK keeps its current user in its own cache, so both answers come from there.
     */
    @Override
    public RaveUser getCachedCurrentUser() {
        return getCurrentUser();
    }

    @Override
    public RaveUser getCurrentUser() {
        return MidaLor.getCurrentUser();
    }

    @Override
    public String getCurrentTokenFromPlugin(String pluginKeyName, RaveConnectPlugin.RaveTokenType tokenType) {
        // The plugin is looked up by key on every call.
        Object plugin = MidaLor.authenticationManager.getConnectPlugin(pluginKeyName);
        // If the lookup yields null, or an object that is not a RaveConnectPlugin, the method
        // returns null instead of casting.
        return plugin instanceof RaveConnectPlugin ? ((RaveConnectPlugin) plugin).getCurrentToken(tokenType) : null;
    }
}
