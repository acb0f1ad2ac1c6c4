/*
 * Declares the gift operations: cached gift types, gifts and gift requests with their update
 * calls, and sending, requesting, accepting, rejecting, granting and ignoring. The list getters
 * take no listener, while every void method reports through a result or completion listener. Most
 * operations come in three forms: by type id, by type key, or by object. Gifting to contacts
 * reports results grouped by source and can also share the gift. The external-id methods look up
 * or detach the gift key tied to a share install.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import java.util.List;

public interface RaveGiftsManager {
    /**
     * Receives the outcome as three string lists and an exception, rather than one result per
     * recipient.
     */
    interface RaveGiftResultListener {
        void onComplete(List<String> succeeded, List<String> failed, List<String> failureReasons, RaveException exception);
    }

    interface RaveContactsGiftResultListener {
        void onComplete(List<RaveContactGiftResult> results, RaveException exception);
    }

    /**
     * Receives both the share requests that were produced and the per-source gift results.
     */
    interface RaveGiftAndShareResultListener {
        void onComplete(List<RaveSharingManager.RaveShareRequest> shareRequests, List<RaveContactGiftResult> results, RaveException exception);
    }

    /**
     * Receives the gift key and external id for fetchGiftContentForShareInstall.
     */
    interface RaveGiftContentListener {
        void onComplete(String giftKey, String externalId, RaveException exception);
    }

    interface RaveGiftKeyListener {
        void onComplete(String giftKey, RaveException exception);
    }

    /** The external ids of one source that a gift went to. */
    class RaveContactGiftResult {
        public final String source;
        public final List<String> ids;

        /**
         * The list is stored as passed, not copied, so later changes to it show through ids.
         */
        public RaveContactGiftResult(String source, List<String> ids) {
            this.source = source;
            this.ids = ids;
        }
    }

    List<RaveGiftType> getGiftTypes();

    RaveGiftType getGiftTypeByName(String giftName);

    RaveGiftType getGiftTypeByKey(String giftKey);

    void updateGiftTypes(RaveCompletionListener completionListener);

    List<RaveGift> getGifts();

    void updateGifts(RaveCompletionListener completionListener);

    RaveGift getGiftById(String id);

    RaveGiftRequest getGiftRequestById(String id);

    /**
     * These three forms name the gift type and recipients by type id with user ids, by type key
     * with user ids, or by objects.
     */
    void sendGiftToUsersById(String giftTypeId, List<String> recipientUserRaveIds, RaveGiftResultListener resultListener);

    void sendGiftWithKeyToUsers(String giftTypeKey, List<String> recipientUserRaveIds, RaveGiftResultListener resultListener);

    void sendGiftToUsers(RaveGiftType giftType, List<RaveUser> users, RaveGiftResultListener resultListener);

    /**
     * Accept and reject each take either the gift object or its id.
     */
    void acceptGift(RaveGift gift, RaveCompletionListener completionListener);

    void acceptGiftById(String giftId, RaveCompletionListener completionListener);

    void rejectGift(RaveGift gift, RaveCompletionListener completionListener);

    void rejectGiftById(String giftId, RaveCompletionListener completionListener);

    List<RaveGiftRequest> getGiftRequests();

    void updateGiftRequests(RaveCompletionListener completionListener);

    /**
     * The request forms follow the same three variants as the send forms.
     */
    void requestGiftFromUsersById(String giftTypeId, List<String> recipientUserRaveIds, RaveGiftResultListener resultListener);

    void requestGiftWithKeyFromUsers(String giftTypeKey, List<String> recipientUserRaveIds, RaveGiftResultListener resultListener);

    void requestGiftFromUsers(RaveGiftType giftType, List<RaveUser> users, RaveGiftResultListener resultListener);

    /**
     * Grant and ignore work on requests the way accept and reject work on gifts: each takes the
     * object or its id.
     */
    void grantGiftRequest(RaveGiftRequest giftRequest, RaveCompletionListener completionListener);

    void grantGiftRequestById(String requestId, RaveCompletionListener completionListener);

    void ignoreGiftRequest(RaveGiftRequest giftRequest, RaveCompletionListener completionListener);

    void ignoreGiftRequestById(String requestId, RaveCompletionListener completionListener);

    /**
     * Recipients here are contacts rather than Rave users, so results come back per source.
     */
    void sendGiftWithKeyToContacts(String giftTypeKey, List<RaveContact> recipientContacts, RaveContactsGiftResultListener resultListener);

    void sendGiftWithKeyToContactsAndShare(String key, List<RaveContact> contacts, String giftMessage, String giftIconUrl, RaveGiftAndShareResultListener resultListener);

    /**
     * Same as the method above, but shares through the named plugin.
     */
    void sendGiftWithKeyToContactsAndShareVia(String pluginKeyName, String key, List<RaveContact> contacts, String giftMessage, String giftIconUrl, RaveGiftAndShareResultListener resultListener);

    /**
     * Attaches the gift key to share requests that have already been made.
     */
    void attachGiftWithKey(String key, List<RaveSharingManager.RaveShareRequest> shareRequests, RaveCompletionListener listener);

    /**
     * Fetch only looks up the gift key for the external id, while detach removes it; both report
     * the key.
     */
    void fetchGiftKeyForExternalId(String externalId, String source, RaveGiftKeyListener listener);

    void detachGiftKeyForExternalId(String externalId, String source, RaveGiftKeyListener listener);

    void fetchGiftContentForShareInstall(String source, RaveGiftContentListener listener);
}
