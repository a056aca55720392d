/*
 * Page section with the same fields as PageContent8: a leftItem list, one rightItem Content and a
 * textComp Content. Each starts null, and the setters store whatever reference is passed, without
 * copying.
 */
package com.solleza.fresh.mall.baen.page;

import java.util.List;

public class PageContent9 extends BasePageContent {

    private List<Content> leftItem;

    private Content rightItem;

    private Content textComp;


    public List<Content> getLeftItem() {
        return leftItem;
    }

    public Content getRightItem() {
        return rightItem;
    }

    public Content getTextComp() {
        return textComp;
    }

    public void setLeftItem(List<Content> leftItem) {
        this.leftItem = leftItem;
    }

    public void setRightItem(Content rightItem) {
        this.rightItem = rightItem;
    }

    public void setTextComp(Content textComp) {
        this.textComp = textComp;
    }
}
