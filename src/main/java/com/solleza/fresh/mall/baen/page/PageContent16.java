/*
 * Page section holding a list of image Content items, null until setImgItem is called.
 */
package com.solleza.fresh.mall.baen.page;

import java.util.List;

public class PageContent16 extends BasePageContent {

    private List<Content> imgItem;

    public List<Content> getImgItem() {
        return imgItem;
    }

    public void setImgItem(List<Content> imgItem) {
        this.imgItem = imgItem;
    }
}
