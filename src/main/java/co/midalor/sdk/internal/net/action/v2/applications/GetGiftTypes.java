/*
 * Fetches the gift types of one application and reads the reply into Response, whose data holds
 * the GiftType list.
 */
package co.midalor.sdk.internal.net.action.v2.applications;

import co.midalor.sdk.internal.dao.GiftType;
import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;

import java.io.Serializable;
import java.util.List;

/**
 * GET applications/{appId}/gift_types -> {"data":{"gift_types":[{"key","name","can_gift","can_request"}]}}
 */
public class GetGiftTypes extends AbsNetworkAction<Void> {
    private static final long serialVersionUID = 1L;

    public GetGiftTypes(String applicationId) {
        // The path begins with the id because the controller supplies the applications segment in
        // front of it.
        super(applicationId + "/gift_types", ActionMethod.GET, Response.class);
    }

    public static class Response implements Serializable {
        private static final long serialVersionUID = 1L;

        public Data data;

        public static class Data implements Serializable {
            private static final long serialVersionUID = 1L;

            /**
             * Named exactly like the reply's gift_types key.
             */
            public List<GiftType> gift_types;
        }
    }
}
