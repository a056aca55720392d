/*
 * Page section with a list of Content in leftItem, a single Content in rightItem and a text
 * Content; PageContent9 has the same fields. All three start null and are stored as given, so a
 * missing right item shows up as null.
 */
package com.solleza.fresh.mall.baen.page;

import java.util.List;

public class PageContent8 extends BasePageContent {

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
