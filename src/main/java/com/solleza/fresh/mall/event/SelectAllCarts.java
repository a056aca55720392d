package com.solleza.fresh.mall.event;

import com.solleza.fresh.mall.baen.BaseBean;

/**
 * 全选或者全部取消全选
 */

public final class SelectAllCarts extends BaseBean {
}
