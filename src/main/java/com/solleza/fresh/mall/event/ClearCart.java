package com.solleza.fresh.mall.event;

import com.solleza.fresh.mall.baen.BaseBean;

/**
 * 用于通知清空购物车的更新
 */

public final class ClearCart extends BaseBean {
}
