package com.solleza.fresh.mall.event;

import com.solleza.fresh.mall.baen.BaseBean;

/**
 * 用于订单支付成功的通知
 */

public class OrderPaySuccess extends BaseBean {
}
