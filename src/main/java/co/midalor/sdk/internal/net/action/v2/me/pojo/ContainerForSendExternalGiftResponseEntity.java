package co.midalor.sdk.internal.net.action.v2.me.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * The data of the answer to sending gifts to external contacts: the ids reached per provider.
 */
public class ContainerForSendExternalGiftResponseEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public List<String> facebook_uids;
    public List<String> google_uids;

    public static class Response implements Serializable {
        private static final long serialVersionUID = 1L;

        public ContainerForSendExternalGiftResponseEntity data;
    }
}
