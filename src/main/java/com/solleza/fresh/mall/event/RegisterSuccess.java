package com.solleza.fresh.mall.event;

import com.solleza.fresh.mall.baen.BaseBean;

/**
 * 用于注册成功的通知
 */

public class RegisterSuccess extends BaseBean {
}
