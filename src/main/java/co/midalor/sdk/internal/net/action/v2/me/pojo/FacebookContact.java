package co.midalor.sdk.internal.net.action.v2.me.pojo;

import co.midalor.sdk.internal.dao.User;

import java.io.Serializable;

/**
 * A Facebook friend of the current user: {"user":{..},"source":"facebook"}.
 */
public class FacebookContact implements Serializable {
    private static final long serialVersionUID = 1L;

    public User user;
    public String source;
}
