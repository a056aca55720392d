/*
 * Listener for operations that report only success or a failure message.
 */
package com.solleza.common.callback;

/**
 * Result of a request that yields no value: exactly one of the two methods is called.
 */
public interface ActionCallback {
    void onSuccess();

    void onFailure(String message);
}
