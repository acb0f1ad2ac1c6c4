package co.midalor.sdk.internal.core;

/**
 * Tells the friend sync whether a provider's contacts changed since the last sync.
 */
public interface RaveLiveContactsDecorator {

    interface NeedsSyncCallback {
        void needsSync(boolean needsSync);
    }

    void checkNeedsSync(NeedsSyncCallback callback);
}
