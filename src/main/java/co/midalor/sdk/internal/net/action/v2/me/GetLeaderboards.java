/*
 * Lists the leaderboards of the current application and reads them into Response as
 * data.leaderboards.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.dao.Leaderboard;
import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;

import java.io.Serializable;
import java.util.List;

/**
 * GET me/application/leaderboards -> {"data":{"leaderboards":[..]}}
 */
public class GetLeaderboards extends AbsNetworkAction<Void> {
    private static final long serialVersionUID = 1L;

    public GetLeaderboards() {
        // Relative to the me segment; no key is given, so the whole list is asked for.
        super("application/leaderboards", ActionMethod.GET, Response.class);
    }

    public static class Response implements Serializable {
        private static final long serialVersionUID = 1L;

        public Data data;

        public static class Data implements Serializable {
            private static final long serialVersionUID = 1L;

            /**
             * Named like the reply's leaderboards key.
             */
            public List<Leaderboard> leaderboards;
        }
    }
}
