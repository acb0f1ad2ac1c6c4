/*
 * Internal view of the authentication manager that other SDK parts reach by casting
 * MidaLor.authenticationManager to this type. The network callback uses it this way to call
 * didNetworkChange. It covers session and login state, the meta user kept between runs, plugin
 * tokens, device registration, conflict user lookup and login status events.
 */
package co.midalor.sdk.internal.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.internal.core.auth.RavePluginPersistenceManager;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.login.RaveLoginStatusListener;

/**
 * The authentication manager's members for the SDK's own use.
 */
public interface RaveCoreAuthentication {
    String getSessionID();

    boolean isLoggedIn();

    boolean isAnonymous();

    RaveMetaUser getMetaUser();

    RavePluginPersistenceManager getPluginPersistenceManager();

    void initVolatileRaveId();

    String getVolatileRaveId();

    void onUserUpdated(User user, RaveCompletionListener listener);

    void invalidSID(RaveCompletionListener listener);

    void onStart(RaveCompletionListener listener);

    void fireLoginStatusUpdated(RaveLoginStatusListener.RaveLoginStatus status);

    void acquireToken(RaveConnectPlugin plugin, RaveCompletionListener completionListener);

    /**
     * The network callback calls this with a null listener when internet returns after being
     * absent.
     */
    void didNetworkChange(RaveCompletionListener listener);

    void setLoginSystemRunListener(RaveCompletionListener listener);

    void registerDeviceId(String deviceId, RaveCompletionListener listener);

    void fetchConflictUserInfo(RaveConnectPlugin plugin, RaveAuthenticationManager.RaveConflictUserInfoListener listener);
}
