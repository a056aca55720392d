package com.solleza.fresh.mall.event;

import com.solleza.fresh.mall.baen.BaseBean;

/**
 * 用于更新用户的签到状态
 */

public final class UpdateUserSignEvent extends BaseBean {
}
