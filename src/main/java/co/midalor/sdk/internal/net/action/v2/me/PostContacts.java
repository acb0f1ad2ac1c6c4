/*
 * Posts contacts for the current user to add, taking the path and error type from the source. The
 * body carries the value list under the field's JSON name and, when the source has extra data,
 * that data as auth_code.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.JsonEntityBuilder;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsPostField;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookErrorEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * POST me/contacts[/facebook|/google_id] {"usernames"|"emails":[..], "auth_code":..}: adds
 * contacts by name or email, or has the server read them from the provider.
 */
public class PostContacts extends AbsNetworkAction<HashMap<String, Object>> {
    private static final long serialVersionUID = 1L;

    public PostContacts(ContactsSource source, ContactsPostField field, List<String> values) {
        // A Facebook source makes errors read as FacebookErrorEntity; every other source uses
        // ErrorEntity.
        super(source.getPathWithSource("contacts"), ActionMethod.POST, BaseResponseEntity.class,
                source == ContactsSource.FACEBOOK ? FacebookErrorEntity.class : ErrorEntity.class);
        JsonEntityBuilder builder = new JsonEntityBuilder();
        // Both are needed; with either one null, no value list is sent.
        if (field != null && values != null) {
            // Copied, so later changes to the caller's list leave the body unchanged.
            builder.put(field.getJsonName(), new ArrayList<String>(values));
        }
        if (source.getExtraData() != null) {
            builder.put("auth_code", source.getExtraData());
        }
        initEntity(builder);
    }
}
