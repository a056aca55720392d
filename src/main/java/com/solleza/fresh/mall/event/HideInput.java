package com.solleza.fresh.mall.event;

import com.solleza.fresh.mall.baen.BaseBean;

/**
 * 用来隐藏输入框的软件盘
 */

public class HideInput extends BaseBean {
}
