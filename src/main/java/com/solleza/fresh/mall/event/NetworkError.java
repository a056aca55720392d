package com.solleza.fresh.mall.event;

import com.solleza.fresh.mall.baen.BaseBean;

/**
 * 用于网络出现异常了
 */

public class NetworkError extends BaseBean {
}
