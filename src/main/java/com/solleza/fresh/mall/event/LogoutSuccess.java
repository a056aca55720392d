package com.solleza.fresh.mall.event;

import com.solleza.fresh.mall.baen.BaseBean;

/**
 * 用于退出登陆之后的通知
 */

public class LogoutSuccess extends BaseBean {
}
