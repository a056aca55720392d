/*
 * Listener whose success carries a result of type T, and whose failure carries a message.
 */
package com.solleza.common.callback;

/**
 * Result of a request that yields a value: exactly one of the two methods is called.
 */
public interface ModelCallback<T> {
    void onSuccess(T t);

    void onFailure(String message);
}
