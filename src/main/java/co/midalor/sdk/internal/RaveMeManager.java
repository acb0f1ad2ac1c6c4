/*
 * Pairs each request method with a handler named after its action class. The lower-case method
 * builds the action and sends it through the controller; the capitalized handler, called with the
 * response, either stores the data in the cache and then publishes it, or just publishes it.
 * Handlers that take a Bundle read the sent action back from it under IAction.ACTION_PARAM to
 * recover parameters the request was sent with, such as the application id or the contact's Rave
 * id. Results of sending, requesting, attaching, posting contacts, identities, random users and
 * the profile image are published without caching.
 */
package co.midalor.sdk.internal;

import android.os.Bundle;

import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveLeaderboardsRequest;
import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsPostField;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.sdk.internal.net.action.v2.me.AttachGiftTypeForExternalIds;
import co.midalor.sdk.internal.net.action.v2.me.DeleteContact;
import co.midalor.sdk.internal.net.action.v2.me.GetContacts;
import co.midalor.sdk.internal.net.action.v2.me.GetFacebookContacts;
import co.midalor.sdk.internal.net.action.v2.me.GetFriendsForApplication;
import co.midalor.sdk.internal.net.action.v2.me.GetGiftRequests;
import co.midalor.sdk.internal.net.action.v2.me.GetGifts;
import co.midalor.sdk.internal.net.action.v2.me.GetIdentities;
import co.midalor.sdk.internal.net.action.v2.me.GetLeaderboard;
import co.midalor.sdk.internal.net.action.v2.me.GetLeaderboardScores;
import co.midalor.sdk.internal.net.action.v2.me.GetLeaderboards;
import co.midalor.sdk.internal.net.action.v2.me.GetRandomUsersForApplication;
import co.midalor.sdk.internal.net.action.v2.me.MeApiController;
import co.midalor.sdk.internal.net.action.v2.me.PostContacts;
import co.midalor.sdk.internal.net.action.v2.me.PostProfileImage;
import co.midalor.sdk.internal.net.action.v2.me.RequestGift;
import co.midalor.sdk.internal.net.action.v2.me.SendGift;
import co.midalor.sdk.internal.net.action.v2.me.SendGiftExternal;
import co.midalor.sdk.internal.net.action.v2.me.pojo.ContainerForSendExternalGiftResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.ContainerForSendOrRequestGiftResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetLeaderboardScoresResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;
import co.midalor.sdk.internal.net.action.v2.users.CheckUser;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user's contacts, gifts, leaderboards and profile on the server, through the "me"
 * controller.
 */
public class RaveMeManager extends RaveApiManager {

    public RaveMeManager(RaveSessionMediator mediator) {
        super(mediator, MeApiController.class);
    }

    public void getContacts() {
        send(new GetContacts());
    }

    /**
     * Limits the fetch to one third-party source; the no-argument form builds GetContacts without
     * a source.
     */
    public void getContacts(String thirdPartySource) {
        send(new GetContacts(thirdPartySource));
    }

    public void GetContacts(GetContacts.Response response) {
        // The cache is written before publishing, so a callback that reads the cache already sees
        // the new contacts.
        getCache().saveContacts(response.data.contacts);
        publish(response.data.contacts);
    }

    public void getFriendsForApplication(String applicationId) {
        send(new GetFriendsForApplication(applicationId));
    }

    /**
     * Reuses GetContacts.Response as its response type.
     */
    public void GetFriendsForApplication(GetContacts.Response response, Bundle bundle) {
        // Recovers the application id the request was sent with, which saveFriends stores the
        // friends under.
        GetFriendsForApplication action = (GetFriendsForApplication) bundle.getSerializable(IAction.ACTION_PARAM);
        getCache().saveFriends(response.data.contacts, action.getApplicationId());
        publish(response.data.contacts);
    }

    public void getFacebookContacts() {
        send(new GetFacebookContacts());
    }

    public void GetFacebookContacts(GetFacebookContacts.Response response) {
        getCache().saveFacebookContacts(response.data.contacts);
        publish(response.data.contacts);
    }

    public void deleteContact(String raveId) {
        send(new DeleteContact(raveId));
    }

    public void DeleteContact(BaseResponseEntity response, Bundle bundle) {
        // Removes the contact from the cache using the Rave id held in the sent action.
        getCache().deleteContact(((DeleteContact) bundle.getSerializable(IAction.ACTION_PARAM)).getRaveId());
        publish(response);
    }

    public void postContacts(ContactsSource source, ContactsPostField field, List<String> values) {
        send(new PostContacts(source, field, values));
    }

    /**
     * Nothing is cached; the raw response is published.
     */
    public void PostContacts(BaseResponseEntity response) {
        publish(response);
    }

    public void getGifts() {
        send(new GetGifts());
    }

    public void GetGifts(GetGifts.Response response) {
        // Gifts and gift requests are cached before publishing, like contacts.
        getCache().saveGifts(response.data.gifts);
        publish(response.data.gifts);
    }

    public void getGiftRequests() {
        send(new GetGiftRequests());
    }

    public void GetGiftRequests(GetGiftRequests.Response response) {
        getCache().saveGiftRequests(response.data.requests);
        publish(response.data.requests);
    }

    public void sendGiftById(String giftTypeId, List<String> userIds) {
        // Both forms send the same SendGift action; the first argument names the field that
        // carries the type, gift_type_id or gift_type_key.
        send(new SendGift("gift_type_id", giftTypeId, userIds));
    }

    public void sendGiftByKey(String giftTypeKey, List<String> userIds) {
        send(new SendGift("gift_type_key", giftTypeKey, userIds));
    }

    public void SendGift(ContainerForSendOrRequestGiftResponseEntity.Response response) {
        publish(response.data);
    }

    public void requestGiftById(String giftTypeId, List<String> userIds) {
        // Same pattern as sending: one RequestGift action, with the field name chosen by which
        // method is called.
        send(new RequestGift("gift_type_id", giftTypeId, userIds));
    }

    public void requestGiftByKey(String giftTypeKey, List<String> userIds) {
        send(new RequestGift("gift_type_key", giftTypeKey, userIds));
    }

    public void RequestGift(ContainerForSendOrRequestGiftResponseEntity.Response response) {
        publish(response.data);
    }

    /**
     * Contacts are addressed by their Facebook and Google ids; a contact with neither is left out.
     */
    public void sendGiftExternalByKey(String giftTypeKey, List<RaveContact> contacts) {
        // Example: contact A with Facebook id f1 and Google id g1, and contact B with only f2,
        // give facebookIds [f1, f2] and googleIds [g1], so A is addressed twice.
        ArrayList<String> facebookIds = new ArrayList<String>();
        ArrayList<String> googleIds = new ArrayList<String>();
        for (RaveContact contact : contacts) {
            // getExternalIds must be non-null for every contact; the keys looked up are exactly
            // Facebook and Google.
            String facebookId = contact.getExternalIds().get("Facebook");
            String googleId = contact.getExternalIds().get("Google");
            if (facebookId != null) {
                facebookIds.add(facebookId);
            }
            if (googleId != null) {
                googleIds.add(googleId);
            }
        }
        // The action is sent even when both lists end up empty.
        send(new SendGiftExternal(giftTypeKey, facebookIds, googleIds));
    }

    public void SendGiftExternal(ContainerForSendExternalGiftResponseEntity.Response response) {
        publish(response.data);
    }

    public void attachGiftTypeForExternalIdsWithKey(String giftTypeKey, String externalId, int count, String source) {
        send(new AttachGiftTypeForExternalIds(giftTypeKey, externalId, count, source));
    }

    public void AttachGiftTypeForExternalIds(BaseResponseEntity response) {
        publish(response);
    }

    public void getLeaderboards() {
        send(new GetLeaderboards());
    }

    public void GetLeaderboards(GetLeaderboards.Response response) {
        // Leaderboards, like contacts, are saved before they are published.
        getCache().saveLeaderboards(response.data.leaderboards);
        publish(response.data.leaderboards);
    }

    public void getLeaderboard(String key) {
        send(new GetLeaderboard(key));
    }

    public void GetLeaderboard(GetLeaderboard.Response response) {
        getCache().saveLeaderboard(response.data.leaderboard);
        publish(response.data.leaderboard);
    }

    public void getLeaderboardScores(RaveLeaderboardsRequest request) {
        send(new GetLeaderboardScores(request));
    }

    public void GetLeaderboardScores(GetLeaderboardScoresResponseEntity response, Bundle bundle) {
        // The sent action comes out of the bundle as a plain Serializable and is passed to the
        // cache with the response, without a cast.
        getCache().saveLeaderboardView(response, bundle.getSerializable(IAction.ACTION_PARAM));
        // Only the scores list is published, not the whole response.
        publish(response.getData().getScores());
    }

    public void getRandomUsersForApplication() {
        // The shorter overloads pass null for every argument they omit; the three-argument form
        // autoboxes includeOnline and limit.
        send(new GetRandomUsersForApplication(null, null, null));
    }

    public void getRandomUsersForApplication(String applicationId) {
        send(new GetRandomUsersForApplication(applicationId, null, null));
    }

    public void getRandomUsersForApplication(String applicationId, boolean includeOnline, int limit) {
        send(new GetRandomUsersForApplication(applicationId, includeOnline, limit));
    }

    public void GetRandomUsersForApplication(CheckUser.Response response) {
        // Users arrive in CheckUser.Response, the response type of the users action.
        publish(response.data.users);
    }

    public void getIdentities() {
        // The two identity methods differ only in the flag they pass: false here, true in
        // getIdentitiesForApplication.
        send(new GetIdentities(false));
    }

    public void getIdentitiesForApplication() {
        send(new GetIdentities(true));
    }

    public void GetIdentities(GetIdentities.Response response) {
        publish(response.data.identities);
    }

    public void postProfileImage(String profileFile) {
        send(new PostProfileImage(profileFile));
    }

    public void PostProfileImage(PostProfileImage.Response response) {
        // Publishes the user from the response without caching it.
        publish(response.data.user);
    }
}
