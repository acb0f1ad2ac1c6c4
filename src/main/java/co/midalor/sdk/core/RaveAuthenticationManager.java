/*
 * Contract for signing users in and connecting accounts. It covers guest, provider and email
 * login, sign-up, password reset, email confirmation, connecting to and disconnecting from
 * providers, token access and upgrade, account merging, cross-app login and log out. Nested
 * listener interfaces carry asynchronous results, and nested policy interfaces let the game handle
 * connect conflicts, disconnects, token import and invalid tokens, either per plugin name or as a
 * default. Plugins appear here only as Object or Collection<?>, and RaveAuthentication casts them
 * to RaveConnectPlugin.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.login.RaveLoginStatusListener;

import java.util.Collection;

public interface RaveAuthenticationManager {
    interface RaveReadinessListener {
        void onComplete(boolean ready, RaveException exception);
    }

    interface RaveConnectStateListener {
        void onComplete(boolean connected, String userId, RaveException exception);
    }

    interface RaveConflictUserInfoListener {
        void onComplete(RaveMergeUser mergeUser, RaveException exception);
    }

    /**
     * Decides what happens when a connect meets an account already in use, and answers through
     * ConflictHandlingCallback rather than by a return value.
     */
    interface RaveConflictResolutionPolicy {
        enum ConflictType {
            PluginAccountAlreadyInUse,
            PluginAccountAlreadyAssociatedWithRaveAccount
        }

        interface ConflictHandlingCallback {
            void conflictHandlingComplete(Throwable error);
        }

        void onConnectConflict(String pluginKey, ConflictType conflictType, RaveException exception, ConflictHandlingCallback callback);
    }

    interface RaveDisconnectPolicy {
        interface DisconnectCallback {
            /** A non-null reason refuses the disconnect whatever doDisconnect says. */
            void finishDisconnectHandling(boolean doDisconnect, String reason);
        }

        /**
         * The policy answers through DisconnectCallback rather than by a return value, so it can
         * answer later.
         */
        void onDisconnect(String pluginKey, DisconnectCallback callback);
    }

    interface RaveTokenImportPolicy {
        /**
         * shouldImportToken answers at once, while performPostImportAction reports through a
         * listener.
         */
        boolean shouldImportToken(String pluginName);

        void performPostImportAction(String pluginName, RaveCompletionListener listener);
    }

    /**
     * Declares no methods; it is set per plugin or as the default below.
     */
    interface RaveInvalidTokenPolicy {
    }

    /** Stored by ordinal: keep the order. */
    enum RaveCALState {
        STATE_NONE,
        STATE_ENABLED,
        STATE_OPTED_OUT,
        STATE_NO_PERMISSION;

        /** The state saved as ordinal; an unknown number gives STATE_NONE. */
        public static RaveCALState getState(int ordinal) {
            RaveCALState[] states = values();
            // Example: getState(2) gives STATE_OPTED_OUT, while getState(-1) or getState(4) gives
            // STATE_NONE, so a bad saved number falls back instead of throwing.
            return ordinal >= 0 && ordinal < states.length ? states[ordinal] : STATE_NONE;
        }
    }

    /**
     * Untyped, so callers must cast the elements, as RaveAuthentication does.
     */
    Collection<?> getConnectPlugins();

    Object getConnectPlugin(String loginProvider);

    /**
     * Registers a plugin by provider name or, in the overload below, by instance.
     */
    void registerConnectPlugin(String loginProvider);

    void registerConnectPlugin(RaveConnectPlugin plugin);

    void loginAsGuest(String applicationGuid, RaveCompletionListener completionListener);

    void loginWith(String loginProvider, RaveCompletionListener completionListener);

    void signInWithEmail(String email, String password, RaveCompletionListener listener);

    void signUpWithEmail(String email, String password, RaveCompletionListener completionListener);

    void sendResetPasswordToEmail(String email, RaveCompletionListener completionListener);

    void submitEmailConfirmationCode(String email, String code, RaveCompletionListener completionListener);

    /**
     * This form takes no policy, and the overload below takes a conflict policy for the same
     * connect.
     */
    void connectTo(String loginProvider, RaveCompletionListener listener);

    void connectTo(String loginProvider, RaveConflictResolutionPolicy policy, RaveCompletionListener listener);

    void forceConnectTo(String loginProvider, RaveCompletionListener listener);

    void disconnectFrom(String pluginKey, RaveCompletionListener listener);

    /**
     * lastKnownReadinessOf answers without waiting, while checkReadinessOf reports through a
     * listener.
     */
    boolean lastKnownReadinessOf(String loginProvider);

    void checkReadinessOf(String loginProvider, RaveReadinessListener listener);

    /**
     * Looks up a provider's token, with or without naming the token type.
     */
    String getCurrentTokenFrom(String loginProvider, RaveConnectPlugin.RaveTokenType tokenType);

    String getCurrentTokenFrom(String pluginName);

    void useTokenForRaveUpgradeWith(String pluginName, String token);

    void logOut(RaveCompletionListener completionListener);

    void fetchConnectStateOf(String pluginKey, RaveConnectStateListener listener);

    void fetchThirdPartyInfo(String pluginName, RaveConnectStateListener listener);

    void mergeAccountWith(String loginProvider, RaveCompletionListener listener);

    void setDefaultInvalidTokenPolicy(RaveInvalidTokenPolicy action);

    void setInvalidTokenPolicyFor(String pluginName, RaveInvalidTokenPolicy action);

    /**
     * Each policy has a default setter and a setter that takes the plugin name first.
     */
    void setDefaultConflictResolutionPolicy(RaveConflictResolutionPolicy defaultConflictResolutionPolicy);

    RaveConflictResolutionPolicy getDefaultConflictResolutionPolicy();

    void setConflictResolutionPolicyFor(String pluginName, RaveConflictResolutionPolicy conflictResolutionPolicy);

    void setDisconnectPolicyFor(String pluginName, RaveDisconnectPolicy policy);

    void setDefaultDisconnectPolicy(RaveDisconnectPolicy policy);

    void setLoginStatusListener(RaveLoginStatusListener listener);

    void setDefaultTokenImportPolicy(RaveTokenImportPolicy policy);

    void setTokenImportPolicyFor(String pluginName, RaveTokenImportPolicy policy);

    void setMergePolicy(RaveMergePolicy policy);

    RaveMergePolicy getMergePolicy();

    /**
     * checkCrossAppLogin reports through a listener, getCALState returns the state at once, and
     * setCALOptOut takes the opt-out flag.
     */
    void checkCrossAppLogin(RaveCompletionListener listener);

    RaveCALState getCALState();

    void setCALOptOut(boolean optOut);
}
