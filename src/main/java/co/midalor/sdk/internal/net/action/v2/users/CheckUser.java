/*
 * Looks up users by email and reads the reply into Response, whose users list
 * GetRandomUsersForApplication also uses.
 */
package co.midalor.sdk.internal.net.action.v2.users;

import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;

import java.io.Serializable;
import java.util.List;

/**
 * GET users?email=.. -> {"data":{"users":[..]}}: the users with that email.
 */
public class CheckUser extends AbsNetworkAction<Void> {
    private static final long serialVersionUID = 1L;

    public CheckUser(String email) {
        // No extra path, so the request goes to the users segment itself with the email as its
        // query.
        super("", ActionMethod.GET, Response.class);
        pQueryMap.put("email", email);
    }

    public static class Response implements Serializable {
        private static final long serialVersionUID = 1L;

        public Data data;

        public static class Data implements Serializable {
            private static final long serialVersionUID = 1L;

            public List<User> users;
        }
    }
}
