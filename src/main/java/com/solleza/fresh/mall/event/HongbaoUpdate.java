package com.solleza.fresh.mall.event;

import com.solleza.fresh.mall.baen.BaseBean;

/**
 * 用于通知优惠券红包模块的信息已经改变
 */

public final class HongbaoUpdate extends BaseBean {
}
