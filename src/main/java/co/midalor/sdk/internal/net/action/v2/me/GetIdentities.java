package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;

import java.io.Serializable;
import java.util.List;

/**
 * GET me/identities or me/application/identities -> {"data":{"identities":[..]}}: the ids of the
 * current user, in all applications or in this one.
 */
public class GetIdentities extends AbsNetworkAction<Void> {
    private static final long serialVersionUID = 1L;

    public GetIdentities(boolean forApplication) {
        super(forApplication ? "application/identities" : "identities", ActionMethod.GET, Response.class);
    }

    public static class Response implements Serializable {
        private static final long serialVersionUID = 1L;

        public Data data;

        public static class Data implements Serializable {
            private static final long serialVersionUID = 1L;

            public List<String> identities;
        }
    }
}
