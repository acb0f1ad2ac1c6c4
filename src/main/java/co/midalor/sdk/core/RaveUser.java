/*
 * A user's identity and profile: Rave id, names, email, picture, linked Facebook, Google and
 * third-party ids, account state, and a guest flag.
 */
package co.midalor.sdk.core;

public interface RaveUser {
    /** Stored by name. */
    enum RaveUserState {
        /**
         * Because the states are stored by name, renaming a constant changes the stored value.
         */
        NONE,
        ANONYMOUS,
        PERSONALIZED,
        AUTHENTICATED
    }

    String getRaveId();

    String getUsername();

    String getDisplayName();

    String getEmail();

    String getPictureURL();

    String getFacebookId();

    String getGoogleId();

    String getThirdPartyId();

    RaveUserState getAccountState();

    boolean isGuest();
}
