/*
 * Fetches the current user's contacts, optionally filtered by a third-party source, and reads the
 * list into Response.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.Contact;

import java.io.Serializable;
import java.util.List;

/**
 * GET me/contacts[?third_party_source=..] -> {"data":{"contacts":[..]}}
 */
public class GetContacts extends AbsNetworkAction<Void> {
    private static final long serialVersionUID = 1L;

    public GetContacts() {
        // The no-argument form sends no query parameters.
        super("contacts", ActionMethod.GET, Response.class);
    }

    public GetContacts(String thirdPartySource) {
        // Delegating keeps one path and response class for both forms; the filter is added
        // afterwards.
        this();
        pQueryMap.put("third_party_source", thirdPartySource);
    }

    public static class Response implements Serializable {
        private static final long serialVersionUID = 1L;

        public Data data;

        public static class Data implements Serializable {
            private static final long serialVersionUID = 1L;

            public List<Contact> contacts;
        }
    }
}
