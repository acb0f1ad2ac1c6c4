package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.action.v2.me.pojo.Contact;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookContact;

import java.util.HashMap;
import java.util.Map;

/**
 * A contact of the current user: a user and the provider ids it is known under, keyed by plugin
 * name ("Facebook", "Google").
 */
public class RaveContactImpl implements RaveContact {

    private final User user;

    private RaveContactImpl(User user) {
        this.user = user;
    }

    public RaveContactImpl(Contact contact) {
        this(contact.user);
    }

    public RaveContactImpl(FacebookContact contact) {
        this(contact.user);
    }

    /**
     * A contact from the phone book; the phone number is not kept.
     */
    public RaveContactImpl(String firstName, String lastName, String email, String phoneNumber) {
        this(new User());
        user.setName(firstName + " " + lastName);
        user.setEmail(email);
    }

    /**
     * A contact as a provider lists it.
     *
     * @param source the server's name of the provider ("facebook", "google")
     */
    public static RaveContactImpl external(String source, String externalId, String displayName, String pictureURL) {
        User user = new User();
        if ("facebook".equals(source)) {
            user.setFbUid(externalId);
        } else if ("google".equals(source)) {
            user.setGoogleUid(externalId);
        }
        user.setDisplayName(displayName);
        user.setPImageUrl(pictureURL);
        return new RaveContactImpl(user);
    }

    @Override
    public RaveUser getUser() {
        return new RaveUserImpl(user);
    }

    @Override
    public Map<String, String> getExternalIds() {
        Map<String, String> ids = new HashMap<String, String>();
        if (user.getFbUid() != null) {
            ids.put("Facebook", user.getFbUid());
        }
        if (user.getGoogleUid() != null) {
            ids.put("Google", user.getGoogleUid());
        }
        return ids;
    }
}
