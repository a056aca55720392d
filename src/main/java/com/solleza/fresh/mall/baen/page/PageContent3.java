/*
 * Page section holding one list of Content items in imgNavitationItem, null until set;
 * PageContent4, 5 and 6 share this shape.
 */
package com.solleza.fresh.mall.baen.page;

import java.util.List;

public class PageContent3 extends BasePageContent {

    private List<Content> imgNavitationItem;

    public List<Content> getImgNavitationItem() {
        return imgNavitationItem;
    }

    public void setImgNavitationItem(List<Content> imgNavitationItem) {
        this.imgNavitationItem = imgNavitationItem;
    }
}
