/*
 * Two-factor authentication: the app supplies activation, deactivation and challenge policies plus
 * a URL handler, then enables or disables the feature. Enabling reports through
 * RaveActivationListener, which carries the backup codes; disabling uses a plain completion
 * listener.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import java.util.List;

public interface RaveTwoFactorAuthenticationManager {
    interface RaveActivationListener {
        void onComplete(List<String> backupCodes, RaveException exception);
    }

    void setActivationPolicy(RaveTwoFactorAuthenticationPolicy policy);

    void setDeactivationPolicy(RaveTwoFactorAuthenticationPolicy policy);

    void setChallengePolicy(RaveTwoFactorAuthenticationPolicy policy);

    void setUrlHandler(RaveTwoFactorAuthenticationURLHandler handler);

    void enableTwoFactorAuthentication(RaveActivationListener callback);

    void disableTwoFactorAuthentication(RaveCompletionListener callback);

    /**
     * Returns the challenge policy; RaveTwoFactorAuthentication.getChallengePolicy forwards to
     * this method.
     */
    RaveTwoFactorAuthenticationPolicy getChallengePolicy();
}
