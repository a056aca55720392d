/*
 * Shared item type for page sections, holding strings such as image source, link, titles, text,
 * price and a key/value pair, plus discount and layout flags. Every String field and oneYuan start
 * non-null, as empty strings and false, so readers of a freshly built Content need no null checks,
 * though the setters accept null and can undo that.
 */
package com.solleza.fresh.mall.baen.page;

import com.solleza.fresh.mall.baen.BaseBean;

public final class Content extends BaseBean {

    private String src = "";
    private String url = "";
    private String title = "";

    private String text = "";
    private String tip = "";
    private String subTitle = "";
    private String price = "";
    private String key = "";
    private String value = "";
    /**
     * Boxed Boolean, unlike the primitive flags below, so setOneYuan(null) is possible and
     * unboxing the getter's result would then throw NullPointerException.
     */
    private Boolean oneYuan = false;

    /**
     * banner is a separate field from src, so one Content can carry both strings.
     */
    private String banner = "";

    /**
     * These have no initializers and so start at 0 and false.
     */
    private int discountId;
    private long closeTime;
    private boolean marginBottom;
    private boolean discount;


    public final String getBanner() {
        return banner;
    }

    public final long getCloseTime() {
        return closeTime;
    }

    public final boolean getDiscount() {
        return discount;
    }

    public final int getDiscountId() {
        return discountId;
    }

    public final String getKey() {
        return key;
    }

    public final boolean getMarginBottom() {
        return marginBottom;
    }

    /**
     * Returns the boxed value, Boolean.FALSE unless set otherwise.
     */
    public final Boolean getOneYuan() {
        return oneYuan;
    }

    public final String getPrice() {
        return price;
    }

    public final String getSrc() {
        return src;
    }

    public final String getSubTitle() {
        return subTitle;
    }

    public final String getText() {
        return text;
    }

    public final String getTip() {
        return tip;
    }

    public final String getTitle() {
        return title;
    }

    public final String getUrl() {
        return url;
    }

    public final String getValue() {
        return value;
    }

    public final void setBanner(String banner) {
        this.banner = banner;
    }

    public final void setCloseTime(long closeTime) {
        this.closeTime = closeTime;
    }

    public final void setDiscount(boolean discount) {
        this.discount = discount;
    }

    public final void setDiscountId(int discountId) {
        this.discountId = discountId;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    public final void setMarginBottom(boolean marginBottom) {
        this.marginBottom = marginBottom;
    }

    public final void setOneYuan(Boolean oneYuan) {
        this.oneYuan = oneYuan;
    }

    public final void setPrice(String price) {
        this.price = price;
    }

    public final void setSrc(String src) {
        this.src = src;
    }

    public final void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setTip(String tip) {
        this.tip = tip;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setValue(String value) {
        this.value = value;
    }
}
