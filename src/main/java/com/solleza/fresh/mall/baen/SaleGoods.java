/*
 * Plain data holder for one goods item offered in a sale: id, name, picture, price text, sale
 * count, one specification (its id and two name parts) and a surplus count. Each field has a
 * getter and a setter that store or return the value unchanged, with no checks, and SaleInfo holds
 * these objects in its items list.
 */
package com.solleza.fresh.mall.baen;

public class SaleGoods extends BaseBean {

    private int goodsId;
    private String goodsName;
    private String picture;
    /**
     * Price is kept as a String, unlike the int prices in Specification, so any arithmetic on it
     * needs parsing first.
     */
    private String price;
    private int saleCount;
    /**
     * specId, specName1 and specName2 use the same names as the fields of Specification.
     */
    private int specId;
    private String specName1;
    private String specName2;
    private int surplus;

    public int getGoodsId() {
        return goodsId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getPicture() {
        return picture;
    }

    public String getPrice() {
        return price;
    }

    public int getSaleCount() {
        return saleCount;
    }

    public int getSpecId() {
        return specId;
    }

    public String getSpecName1() {
        return specName1;
    }

    public String getSpecName2() {
        return specName2;
    }

    public int getSurplus() {
        return surplus;
    }

    public void setGoodsId(int goodsId) {
        this.goodsId = goodsId;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setSaleCount(int saleCount) {
        this.saleCount = saleCount;
    }

    public void setSpecId(int specId) {
        this.specId = specId;
    }

    public void setSpecName1(String specName1) {
        this.specName1 = specName1;
    }

    public void setSpecName2(String specName2) {
        this.specName2 = specName2;
    }

    public void setSurplus(int surplus) {
        this.surplus = surplus;
    }
}
