package com.solleza.fresh.mall.event;

import com.solleza.fresh.mall.baen.BaseBean;

/**
 * 用于标记首页抽屉模块被隐藏了
 */

public final class HomePageOutSideBottom extends BaseBean {
}
