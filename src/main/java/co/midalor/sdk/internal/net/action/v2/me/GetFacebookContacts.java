/*
 * Fetches the current user's Facebook contacts and reads them into Response; errors are read as
 * FacebookErrorEntity, whose codes come from Facebook.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookContact;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookErrorEntity;

import java.io.Serializable;
import java.util.List;

/**
 * GET me/contacts/facebook -> {"data":{"contacts":[{"user":{..},"source":"facebook"}]}}
 */
public class GetFacebookContacts extends AbsNetworkAction<Void> {
    private static final long serialVersionUID = 1L;

    public GetFacebookContacts() {
        // The source builds the path from contacts plus its own suffix, so the request reaches
        // me/contacts/facebook.
        super(ContactsSource.FACEBOOK.getPathWithSource("contacts"), ActionMethod.GET, Response.class,
                FacebookErrorEntity.class);
    }

    public static class Response implements Serializable {
        private static final long serialVersionUID = 1L;

        public Data data;

        public static class Data implements Serializable {
            private static final long serialVersionUID = 1L;

            /**
             * Each entry has a single source string, unlike the list in Contact.
             */
            public List<FacebookContact> contacts;
        }
    }
}
