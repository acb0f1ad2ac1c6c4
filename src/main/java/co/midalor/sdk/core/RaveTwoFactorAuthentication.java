/*
 * Static entry points that forward each call to the two-factor manager held in MidaLor, so callers
 * need no manager instance. Each call reads that static field at call time, so it must be set
 * before any of these methods is called.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;

public class RaveTwoFactorAuthentication {
    public static void enableTwoFactorAuthentication(RaveTwoFactorAuthenticationManager.RaveActivationListener listener) {
        MidaLor.twoFactorAuthenticationManager.enableTwoFactorAuthentication(listener);
    }

    public static void disableTwoFactorAuthentication(RaveCompletionListener listener) {
        MidaLor.twoFactorAuthenticationManager.disableTwoFactorAuthentication(listener);
    }

    public static RaveTwoFactorAuthenticationPolicy getChallengePolicy() {
        return MidaLor.twoFactorAuthenticationManager.getChallengePolicy();
    }
}
