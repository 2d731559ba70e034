package com.torverex.fantamaster;

/**
 * Receives either the result of an asynchronous step or the exception that ended it.
 */
public interface ResultCallback<T> {
    void onSuccess(T result);
    void onError(Exception e);
}
