/*
 * Same shape as PageContent16: a list of image Content items in imgItem, null until set.
 */
package com.solleza.fresh.mall.baen.page;

import java.util.List;

public class PageContent17 extends BasePageContent {

    private List<Content> imgItem;

    public List<Content> getImgItem() {
        return imgItem;
    }

    public void setImgItem(List<Content> imgItem) {
        this.imgItem = imgItem;
    }
}
