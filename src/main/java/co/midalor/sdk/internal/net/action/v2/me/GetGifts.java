/*
 * Reads the current user's received gifts into Response, where data.gifts holds Gift entries.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.dao.Gift;
import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;

import java.io.Serializable;
import java.util.List;

/**
 * GET me/gifts -> {"data":{"gifts":[..]}}: the gifts the current user received.
 */
public class GetGifts extends AbsNetworkAction<Void> {
    private static final long serialVersionUID = 1L;

    public GetGifts() {
        // Relative to the me segment, giving me/gifts; no query or body is sent.
        super("gifts", ActionMethod.GET, Response.class);
    }

    public static class Response implements Serializable {
        private static final long serialVersionUID = 1L;

        public Data data;

        public static class Data implements Serializable {
            private static final long serialVersionUID = 1L;

            /**
             * Named like the reply's gifts key.
             */
            public List<Gift> gifts;
        }
    }
}
