/*
 * Contract for the player's contacts. The get methods return lists directly, while the matching
 * update methods refresh them and report only through a completion listener. External contacts are
 * fetched from one provider or from all, narrowed by a RaveContactsFilter.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import java.util.List;

public interface RaveContactsManager {
    interface RaveContactsListener {
        void onComplete(List<RaveContact> contacts, RaveException exception);
    }

    /**
     * INCLUDE_ONLY_USING_APP and EXCLUDE_USING_APP split contacts by whether they use the app, and
     * INCLUDE_ALL keeps both groups.
     */
    enum RaveContactsFilter {
        INCLUDE_ALL,
        INCLUDE_ONLY_USING_APP,
        EXCLUDE_USING_APP
    }

    RaveContact getContactByRaveId(String raveId);

    List<RaveContact> getAll();

    void updateAll(RaveCompletionListener listener);

    List<RaveContact> getAllUsingApplication(String appId);

    void updateAllUsingApplication(String appId, RaveCompletionListener listener);

    List<RaveContact> getAllUsingThisApplication();

    void updateAllUsingThisApplication(RaveCompletionListener listener);

    List<RaveContact> getFacebook();

    void updateFacebook(RaveCompletionListener listener);

    void deleteContact(String raveId, RaveCompletionListener listener);

    void inviteToAppVia(String shareProvider, List<RaveContact> contacts, String message, RaveCompletionListener listener);

    /**
     * Builds a contact from raw details and returns it at once, with no listener.
     */
    RaveContact createContactInstance(String firstName, String lastName, String email, String phoneNumber);

    void addContactsByUsername(List<String> usernames, RaveCompletionListener listener);

    void addPhoneBookContactsByEmail(List<String> emails, RaveCompletionListener listener);

    void fetchExternalFrom(String providerName, RaveContactsFilter filter, RaveContactsListener listener);

    void fetchExternalFromAll(RaveContactsFilter filter, RaveContactsListener listener);

    /**
     * Friend sync is keyed by plugin key name, which RaveContacts.startFriendSyncFor passes
     * straight through.
     */
    void startFriendSyncFor(String keyName, RaveCompletionListener listener);

    void stopFriendSyncFor(String keyName);

    boolean isFriendSyncEnabled(String keyName);
}
