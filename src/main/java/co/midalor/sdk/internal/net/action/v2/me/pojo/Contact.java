/*
 * One contact entry; source is a list, unlike the single string in FacebookContact.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import co.midalor.sdk.internal.dao.User;

import java.io.Serializable;
import java.util.List;

/**
 * A contact of the current user: {"user":{..},"source":["facebook",..],"third_party_source":..}.
 */
public class Contact implements Serializable {
    private static final long serialVersionUID = 1L;

    public User user;
    public List<String> source;
    /**
     * Named like the reply's third_party_source key.
     */
    public String third_party_source;
}
