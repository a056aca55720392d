package com.solleza.fresh.mall.event;

import com.solleza.fresh.mall.baen.BaseBean;

/**
 * 用于登陆成功的通知
 */

public class LoginSuccess extends BaseBean {
}
