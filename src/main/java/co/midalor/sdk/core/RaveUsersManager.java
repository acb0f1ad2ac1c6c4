/*
 * Declares user operations: reading, refreshing and pushing the current user's profile, password
 * and picture; reporting, blocking and unblocking users; fetching random users and identities;
 * checking whether an account exists; custom metadata; and observers of current-user changes.
 * Results arrive through the nested listener interfaces, each of which pairs its data with a
 * RaveException.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.internal.core.RaveUserImpl;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface RaveUsersManager {
    interface RaveUserListener {
        void onComplete(RaveUser user, RaveException exception);
    }

    interface RaveUsersListener {
        void onComplete(List<RaveUser> users, RaveException exception);
    }

    interface RaveUserUpdateListener {
        /** pendingFields: the changed fields the server holds for confirmation. */
        void onComplete(List<String> pendingFields, RaveException exception);
    }

    interface RaveIdentitiesListener {
        void onComplete(List<String> identities, RaveException exception);
    }

    interface RaveAccountExistsListener {
        void onComplete(boolean accountExists, boolean hasPassword, RaveException exception);
    }

    interface RaveCustomMetadataListener {
        void onComplete(Map<String, Object> metadata, RaveException exception);
    }

    interface RaveCurrentUserObserver {
        /**
         * Observers receive only the keys that changed, not the new user.
         */
        void userChanged(Collection<String> changedKeys);
    }

    /** The profile fields to change; a field left null is not sent. */
    class RaveUserChanges {
        public String displayName;
        public String username;
        public String realName;
        public String gender;
        public Date birthdate;
        public String email;

        /**
         * Only displayName has a setter; the other fields are assigned directly.
         */
        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * Unlike the other getters, this one returns the internal implementation type, which RaveUsers
     * then exposes as RaveUser.
     */
    RaveUserImpl getCurrent();

    void updateCurrent(RaveCompletionListener listener);

    /**
     * pushCurrent sends the current user, while pushUserChanges sends a RaveUserChanges; both
     * report pending fields through RaveUserUpdateListener.
     */
    void pushCurrent(RaveUserUpdateListener listener);

    void pushUserChanges(RaveUserChanges changes, RaveUserUpdateListener listener);

    void pushPasswordChange(String oldPassword, String newPassword, RaveCompletionListener listener);

    void reportUser(String uuid, String notes, RaveCompletionListener listener);

    /**
     * Same as the form above, but without notes.
     */
    void reportUser(String uuid, RaveCompletionListener listener);

    void pushProfilePicture(String profileFile, RaveCompletionListener listener);

    /**
     * Three overloads: with no application id, with an application id, or with an application id
     * plus an online filter and a limit.
     */
    void fetchRandomUsersForApplication(RaveUsersListener listener);

    void fetchRandomUsersForApplication(String applicationId, RaveUsersListener listener);

    void fetchRandomUsersForApplication(String applicationId, boolean includeOnline, int limit, RaveUsersListener listener);

    RaveUser getUserById(String uuid);

    void updateUserById(String uuid, RaveCompletionListener listener);

    void fetchAccessToken(AccessTokenListener listener);

    /**
     * The two identity fetches share RaveIdentitiesListener; the second one is scoped by name to
     * the application.
     */
    void fetchIdentities(RaveIdentitiesListener listener);

    void fetchIdentitiesForApplication(RaveIdentitiesListener listener);

    /**
     * Both account checks report, through the same listener, whether the account exists and
     * whether it has a password.
     */
    void checkThirdPartyAccountExists(String email, RaveAccountExistsListener listener);

    void checkAccountExists(String email, RaveAccountExistsListener listener);

    void addCurrentUserObserver(RaveCurrentUserObserver observer);

    void removeCurrentUserObserver(RaveCurrentUserObserver observer);

    /**
     * fetchUser and blockUser take a RaveUserReference, so the user can be named by Rave id, email
     * or username; unblockUser takes only the uuid.
     */
    void fetchUser(RaveUserReference reference, RaveUserListener listener);

    void fetchBlockedUsers(RaveUsersListener listener);

    void blockUser(RaveUserReference blockedUser, RaveCompletionListener listener);

    void unblockUser(String uuid, RaveCompletionListener listener);

    void fetchCustomMetadata(RaveCustomMetadataListener listener);

    /**
     * Takes a HashMap of strings, while fetchCustomMetadata reports values as Object.
     */
    void setCustomMetadata(HashMap<String, String> metadata, RaveCompletionListener listener);
}
