/*
 * Contract for friends lists keyed by listKey: query and refresh a list, send a friend request,
 * and turn friend sync on or off per plugin key.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import java.util.List;

public interface RaveFriendsManager {
    /**
     * Friend request type with no declared methods, delivered in lists through
     * RaveFriendsRequestListener.
     */
    interface RaveFriendRequest {
    }

    interface RaveFriendsRequestListener {
        void onComplete(List<RaveFriendRequest> requests, RaveException exception);
    }

    interface RaveFriendTokenListener {
        void onComplete(String token, RaveException exception);
    }

    RaveRelationship.ListQueryBuilder<RaveFriend> friendsListQuery(String listKey);

    void updateFriendsList(String listKey, RaveCompletionListener callback);

    void sendFriendRequest(String listKey, RaveUserReference reference, RaveCompletionListener listener);

    /**
     * These friend sync methods have the same signatures as those in RaveContactsManager.
     */
    void startFriendSyncFor(String keyName, RaveCompletionListener listener);

    void stopFriendSyncFor(String keyName);

    boolean isFriendSyncEnabled(String keyName);
}
