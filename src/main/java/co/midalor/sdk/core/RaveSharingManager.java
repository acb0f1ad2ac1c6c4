/*
 * Declares sharing: Facebook posts with or without an image, sharing to contacts either generally
 * or through a named provider, and the external id kept for a share install. That external id can
 * be read and cleared per plugin. Share calls report their results as a list of RaveShareRequest
 * through RaveShareRequestsListener.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import java.util.List;

public interface RaveSharingManager {
    interface RaveShareRequestsListener {
        void onComplete(List<RaveShareRequest> shareRequests, RaveException exception);
    }

    /** What one provider's share produced: its request ids and the users they went to. */
    class RaveShareRequest {
        private final String pluginKeyName;
        private final List<String> requestIds;
        private final List<String> userIds;

        /**
         * Stores both lists as passed, without copying them.
         */
        public RaveShareRequest(String pluginKeyName, List<String> requestIds, List<String> userIds) {
            this.pluginKeyName = pluginKeyName;
            this.requestIds = requestIds;
            this.userIds = userIds;
        }

        public String getPluginKeyName() {
            return pluginKeyName;
        }

        public List<String> getRequestIds() {
            return requestIds;
        }

        public List<String> getUserIds() {
            return userIds;
        }
    }

    void postToFacebook(String message, RaveCompletionListener callback);

    void postToFacebookWithImage(String message, String imageUrl, RaveCompletionListener callback);

    void share(List<RaveContact> targets, String message, String link, RaveShareRequestsListener callback);

    void shareVia(String provider, List<RaveContact> targets, String message, String link, RaveShareRequestsListener callback);

    /**
     * Read and clear work on the same per-plugin external id.
     */
    String getExternalIdForShareInstall(String pluginName);

    void clearExternalIdForShareInstall(String pluginName);
}
