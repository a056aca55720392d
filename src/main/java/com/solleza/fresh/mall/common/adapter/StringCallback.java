/*
 * Callback that delivers a single string result to its receiver.
 */
package com.solleza.fresh.mall.common.adapter;

public interface StringCallback {

    void onResult(String result);
}
