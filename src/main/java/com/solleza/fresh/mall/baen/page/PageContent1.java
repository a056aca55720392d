/*
 * Page section whose only data is a list of Content banner images; the list is null until set.
 */
package com.solleza.fresh.mall.baen.page;

import java.util.List;

public class PageContent1 extends BasePageContent {

    private List<Content> bannerImgItem;

    public List<Content> getBannerImgItem() {
        return bannerImgItem;
    }

    public void setBannerImgItem(List<Content> bannerImgItem) {
        this.bannerImgItem = bannerImgItem;
    }
}
