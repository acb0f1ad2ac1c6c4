/*
 * Static shortcuts to the users manager in MidaLor: the current user, fetching a user by
 * reference, checking for a third-party account, and observing changes to the current user.
 * getCurrent returns the manager's RaveUserImpl typed as the public RaveUser.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.MidaLor;

public class RaveUsers {
    public static RaveUser getCurrent() {
        return MidaLor.usersManager.getCurrent();
    }

    public static void fetchUser(RaveUserReference reference, RaveUsersManager.RaveUserListener listener) {
        MidaLor.usersManager.fetchUser(reference, listener);
    }

    public static void checkThirdPartyAccountExists(String email, RaveUsersManager.RaveAccountExistsListener listener) {
        MidaLor.usersManager.checkThirdPartyAccountExists(email, listener);
    }

    public static void addCurrentUserObserver(RaveUsersManager.RaveCurrentUserObserver observer) {
        MidaLor.usersManager.addCurrentUserObserver(observer);
    }
}
