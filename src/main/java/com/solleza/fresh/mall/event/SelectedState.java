/*
 * Event that carries one AddressArea, given at construction and replaceable through the setter.
 */
package com.solleza.fresh.mall.event;

import com.solleza.fresh.mall.baen.AddressArea;
import com.solleza.fresh.mall.baen.BaseBean;

public class SelectedState extends BaseBean{

    private AddressArea addressArea;

    public SelectedState(AddressArea addressArea){
        this.addressArea = addressArea;
    }

    public AddressArea getAddressArea() {
        return addressArea;
    }

    public void setAddressArea(AddressArea addressArea) {
        this.addressArea = addressArea;
    }
}
