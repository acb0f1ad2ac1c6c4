/*
 * Fetches one leaderboard of the current application by its key and reads it into Response as
 * data.leaderboard.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.dao.Leaderboard;
import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;

import java.io.Serializable;

/**
 * GET me/application/leaderboards/{key} -> {"data":{"leaderboard":{..}}}
 */
public class GetLeaderboard extends AbsNetworkAction<Void> {
    private static final long serialVersionUID = 1L;

    public GetLeaderboard(String key) {
        // Example: key lb1 gives application/leaderboards/lb1 under the me segment.
        super("application/leaderboards/" + key, ActionMethod.GET, Response.class);
    }

    public static class Response implements Serializable {
        private static final long serialVersionUID = 1L;

        public Data data;

        public static class Data implements Serializable {
            private static final long serialVersionUID = 1L;

            /**
             * A single object, not a list as in GetLeaderboards.
             */
            public Leaderboard leaderboard;
        }
    }
}
