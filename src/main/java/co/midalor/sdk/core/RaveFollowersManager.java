/*
 * Contract for following lists, each named by a listKey. The update methods refresh a list, and
 * the returned query builders read it. Other methods follow, unfollow, or post phone book emails
 * to lists.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;

import java.util.List;

public interface RaveFollowersManager {
    void updateFollowingList(String listKey, RaveCompletionListener completionListener);

    RaveRelationship.ListQueryBuilder<RaveFollower> followingListQuery(String listKey);

    void updateFollowersList(String listKey, RaveCompletionListener completionListener);

    RaveRelationship.ListQueryBuilder<RaveFollower> followersListQuery(String listKey);

    void followUser(String listKey, RaveUserReference userRef, RaveCompletionListener completionListener);

    /**
     * Unfollow takes a raw raveId, while followUser takes a RaveUserReference.
     */
    void unfollowUser(String listKey, String raveId, RaveCompletionListener completionListener);

    void postPhonebookContactsByEmail(List<String> contactsEmails, List<String> lists, RaveCompletionListener completionListener);
}
