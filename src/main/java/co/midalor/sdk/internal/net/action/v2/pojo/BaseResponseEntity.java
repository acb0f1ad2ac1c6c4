package co.midalor.sdk.internal.net.action.v2.pojo;

import java.io.Serializable;

/**
 * A server answer {"data":{..}} whose data the caller does not read.
 */
public class BaseResponseEntity implements Serializable {
    private static final long serialVersionUID = 1L;
}
