// Stand-in for the Zendesk Support SDK: the answer to a call to the desk.
package com.zendesk.service;

public abstract class ZendeskCallback<T> {
    public abstract void onSuccess(T result);

    public abstract void onError(ErrorResponse error);
}
