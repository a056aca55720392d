package com.solleza.fresh.mall.event

import com.solleza.fresh.mall.baen.BaseBean

/**
 * WeChat Pay's result code (BaseResp.ErrCode: 0 paid, -1 failed, -2 cancelled).
 */
class WechatPayEvent(val responseCode: Int) : BaseBean()
