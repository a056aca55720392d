/*
 * Page section with a text Content and goods given two ways, as full GoodsDetail objects and as
 * integer ids. The class does not keep the two lists in step or of equal length, so code that
 * pairs them by index must check both sizes.
 */
package com.solleza.fresh.mall.baen.page;

import com.solleza.fresh.mall.baen.GoodsDetail;

import java.util.List;

public class PageContent14 extends BasePageContent {

    private List<GoodsDetail> goods;

    private List<Integer> goodsIds;

    private Content textComp;

    public List<GoodsDetail> getGoods() {
        return goods;
    }

    public List<Integer> getGoodsIds() {
        return goodsIds;
    }

    public Content getTextComp() {
        return textComp;
    }

    public void setGoods(List<GoodsDetail> goods) {
        this.goods = goods;
    }

    public void setGoodsIds(List<Integer> goodsIds) {
        this.goodsIds = goodsIds;
    }

    public void setTextComp(Content textComp) {
        this.textComp = textComp;
    }
}
