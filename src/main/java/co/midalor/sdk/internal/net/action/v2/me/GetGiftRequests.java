/*
 * Reads the reply to a GET of received gift requests into Response, where data.requests holds
 * GiftRequest entries.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.dao.GiftRequest;
import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;

import java.io.Serializable;
import java.util.List;

/**
 * GET me/requests -> {"data":{"requests":[..]}}: the gift requests the current user received.
 */
public class GetGiftRequests extends AbsNetworkAction<Void> {
    private static final long serialVersionUID = 1L;

    public GetGiftRequests() {
        // The path is relative to the me segment, giving me/requests.
        super("requests", ActionMethod.GET, Response.class);
    }

    public static class Response implements Serializable {
        private static final long serialVersionUID = 1L;

        public Data data;

        public static class Data implements Serializable {
            private static final long serialVersionUID = 1L;

            /**
             * Named like the reply's requests key.
             */
            public List<GiftRequest> requests;
        }
    }
}
