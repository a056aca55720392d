package com.solleza.fresh.mall.event;

import com.solleza.fresh.mall.baen.BaseBean;

/**
 * 用于网络请求错误异常的处理
 */

public final class HTTPErrorEvent extends BaseBean {
}
