package com.solleza.fresh.mall.event;

import com.solleza.fresh.mall.baen.BaseBean;

/**
 * 用于绑定手机成功的通知
 */

public final class BindPhoneSuccess extends BaseBean {
}
