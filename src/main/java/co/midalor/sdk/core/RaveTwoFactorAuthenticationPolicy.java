package co.midalor.sdk.core;

public interface RaveTwoFactorAuthenticationPolicy {
    interface ChallengeCallback {
        /** code: what the user entered (a one-time or backup code). */
        void onChallengeResponse(String code);
    }

    void onPresentChallenge(ChallengeCallback callback);
}
