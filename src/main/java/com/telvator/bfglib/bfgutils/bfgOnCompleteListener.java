/*
 * Reports an asynchronous result: either the data, or a message plus an error value.
 */
package com.telvator.bfglib.bfgutils;

public interface bfgOnCompleteListener<T> {
    void onSuccess(T data);

    void onFailed(String errorMessage, T error);
}
