package co.midalor.sdk.internal.core;

import java.util.Collection;

/**
 * The users manager's members for the SDK's own use.
 */
public interface RaveCoreUsers {
    void fireUserDataChanged(Collection<String> changeSet);
}
