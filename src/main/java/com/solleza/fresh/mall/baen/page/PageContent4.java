/*
 * Page section with the same single imgNavitationItem list of Content as PageContent3; the list is
 * null until set.
 */
package com.solleza.fresh.mall.baen.page;

import java.util.List;

public class PageContent4 extends BasePageContent {

    private List<Content> imgNavitationItem;

    public List<Content> getImgNavitationItem() {
        return imgNavitationItem;
    }

    public void setImgNavitationItem(List<Content> imgNavitationItem) {
        this.imgNavitationItem = imgNavitationItem;
    }
}
