/*
 * Describes a paged GET for recommended applications and the classes its JSON answer is parsed
 * into, a list of Application objects under data.
 */
package co.midalor.sdk.internal.net.action.v2;

import co.midalor.sdk.internal.dao.Application;

import java.io.Serializable;
import java.util.List;

/**
 * GET [me/]applications/recommended?offset&limit -> {"data":{"applications":[..]}}
 */
public class GetGameRecommendations extends AbsNetworkAction<Void> {
    private static final long serialVersionUID = 1L;

    /**
     * Offset and limit go into the query map as decimal strings, so arguments (20, 10) add
     * offset=20 and limit=10.
     */
    public GetGameRecommendations(int offset, int limit) {
        super("applications/recommended", ActionMethod.GET, Response.class);
        pQueryMap.put("offset", Integer.toString(offset));
        pQueryMap.put("limit", Integer.toString(limit));
    }

    public static class Response implements Serializable {
        private static final long serialVersionUID = 1L;

        public Data data;

        public static class Data implements Serializable {
            private static final long serialVersionUID = 1L;

            public List<Application> applications;
        }
    }
}
