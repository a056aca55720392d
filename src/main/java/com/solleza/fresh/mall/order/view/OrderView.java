package com.solleza.fresh.mall.order.view;

import com.solleza.fresh.mall.common.adapter.StringCallback;

/**
 * @describe 订单
 */

public interface OrderView extends StringCallback {

}
