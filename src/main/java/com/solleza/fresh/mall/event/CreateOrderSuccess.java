package com.solleza.fresh.mall.event;

import com.solleza.fresh.mall.baen.BaseBean;

/**
 * 用于通知创建订单成功
 */

public final class CreateOrderSuccess extends BaseBean {

}
