package co.midalor.sdk.internal.net.action.v2.pojo;

import java.io.Serializable;

/**
 * The data of the answer to fetching or detaching the gift type attached to an external id.
 */
public class ContainerForGetAndDeleteGiftContentResponseEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public String gift_key;

    public static class Response implements Serializable {
        private static final long serialVersionUID = 1L;

        public ContainerForGetAndDeleteGiftContentResponseEntity data;
    }
}
