/*
 * Generic holder that keeps one value in a protected field for subclasses.
 */
package com.solleza.fresh.mall.common.adapter;

public class ValueHolder<V> {

    protected V value;

    public ValueHolder(V value) {
        this.value = value;
    }
}
