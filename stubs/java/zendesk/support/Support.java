// Stand-in for the Zendesk Support SDK: the support desk, kept in memory; its providers exist once
// it is initialized with an initialized account.
package zendesk.support;

import zendesk.core.Zendesk;

public enum Support {
    INSTANCE;

    private ProviderStore mProviderStore;

    public void init(Zendesk zendesk) {
        if (zendesk.isInitialized() && mProviderStore == null) {
            mProviderStore = new ProviderStore();
        }
    }

    public ProviderStore provider() {
        return mProviderStore;
    }
}
