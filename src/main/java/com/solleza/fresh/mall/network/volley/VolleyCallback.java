/*
 * Callback for a request's outcome: a VolleyResponse on success, otherwise a code and message.
 */
package com.solleza.fresh.mall.network.volley;

/**
 * @describe Volley Callback
 */

public interface VolleyCallback {

    void onFailure(int errorCode, String message);

    void onSuccess(VolleyResponse response);

    void onError(int errorCode,String message);
}
