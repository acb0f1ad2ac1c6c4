package co.midalor.sdk.internal.net.action.v2.me.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * The data of the answer to sending or requesting gifts: the recipients reached and those not.
 */
public class ContainerForSendOrRequestGiftResponseEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public List<String> succeeded;
    public List<SendGiftFailure> failed;

    public static class SendGiftFailure implements Serializable {
        private static final long serialVersionUID = 1L;

        public String uuid;
        public String msg;
    }

    public static class Response implements Serializable {
        private static final long serialVersionUID = 1L;

        public ContainerForSendOrRequestGiftResponseEntity data;
    }
}
