/*
 * Page section holding a list of Content items in imgAndTitleCompList; the list is null until set.
 */
package com.solleza.fresh.mall.baen.page;

import java.util.List;

public class PageContent7 extends BasePageContent {

    private List<Content> imgAndTitleCompList;

    public List<Content> getImgAndTitleCompList() {
        return imgAndTitleCompList;
    }

    public void setImgAndTitleCompList(List<Content> imgAndTitleCompList) {
        this.imgAndTitleCompList = imgAndTitleCompList;
    }
}
