/*
 * Page section pairing one goods Content with one text Content, both null until set; visibility
 * comes from the inherited show flag.
 */
package com.solleza.fresh.mall.baen.page;

public class PageContent10 extends BasePageContent {

    private Content goodsComp;

    private Content textComp;

    public Content getGoodsComp() {
        return goodsComp;
    }

    public Content getTextComp() {
        return textComp;
    }

    public void setGoodsComp(Content goodsComp) {
        this.goodsComp = goodsComp;
    }

    public void setTextComp(Content textComp) {
        this.textComp = textComp;
    }
}
