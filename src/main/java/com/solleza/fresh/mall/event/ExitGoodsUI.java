/*
 * Event that carries a goods id and a viewing duration. The fields are stored as given, with no
 * checks, and the code fixes no unit for the duration.
 */
package com.solleza.fresh.mall.event;

import com.solleza.fresh.mall.baen.BaseBean;

/**
 * 用于实现当前退出了商品详情界面，来统计用户的浏览时间
 */

public class ExitGoodsUI extends BaseBean {
    private int goodsId;
    private long duration;

    public ExitGoodsUI(int goodsId, long duration) {
        this.goodsId = goodsId;
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public int getGoodsId() {
        return goodsId;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setGoodsId(int goodsId) {
        this.goodsId = goodsId;
    }
}
