/*
 * Page section holding a list of goods entries as Content items; the list is null until set.
 */
package com.solleza.fresh.mall.baen.page;

import java.util.List;

public class PageContent13 extends BasePageContent {

    private List<Content> goodsItem;

    public List<Content> getGoodsItem() {
        return goodsItem;
    }

    public void setGoodsItem(List<Content> goodsItem) {
        this.goodsItem = goodsItem;
    }
}
