package com.solleza.fresh.mall.event;

import com.solleza.fresh.mall.baen.BaseBean;

/**
 * 用于标记登陆状态失效
 */

public final class TokenInvalid extends BaseBean {
}
