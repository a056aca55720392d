/*
 * Page section pairing one image Content with one text Content, both null until set, with
 * visibility from the inherited show flag.
 */
package com.solleza.fresh.mall.baen.page;

public class PageContent11 extends BasePageContent {

    private Content imgComp;

    private Content textComp;

    public Content getImgComp() {
        return imgComp;
    }

    public Content getTextComp() {
        return textComp;
    }

    public void setImgComp(Content imgComp) {
        this.imgComp = imgComp;
    }

    public void setTextComp(Content textComp) {
        this.textComp = textComp;
    }
}
