package co.midalor.sdk.internal.core;

import co.midalor.sdk.RaveCompletionListener;

/**
 * The app data keys manager's members for the SDK's own use.
 */
public interface RaveCoreAppDataKeys {
    void updateStatus(RaveCompletionListener callback);

    void clearCache();
}
