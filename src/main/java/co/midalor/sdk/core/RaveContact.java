package co.midalor.sdk.core;

import java.util.Map;

public interface RaveContact {
    RaveUser getUser();

    /** Provider key name (e.g. "Facebook") to the contact's id there. */
    Map<String, String> getExternalIds();
}
