package co.midalor.sdk.internal.net.action.v2.me.pojo;

import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;

/**
 * The error of an action that reaches Facebook through the server; its codes are Facebook's.
 */
public class FacebookErrorEntity extends ErrorEntity {
    private static final long serialVersionUID = 1L;
}
