/*
 * Page section holding a list of text Content items, null until setTextItem is called.
 */
package com.solleza.fresh.mall.baen.page;

import java.util.List;

public class PageContent15 extends BasePageContent {

    private List<Content> textItem;

    public List<Content> getTextItem() {
        return textItem;
    }

    public void setTextItem(List<Content> textItem) {
        this.textItem = textItem;
    }
}
