/*
 * App hook that decides, through the callback, whether to merge with a conflicting user.
 */
package co.midalor.sdk.core;

public interface RaveMergePolicy {
    interface MergeDecisionCallback {
        void userMergeDecision(boolean merge);
    }

    void makeUserMergeDecision(RaveMergeUser mergeUser, MergeDecisionCallback callback);
}
