/*
 * Plain data holder for one specification of a goods item: ids, two name parts, picture, int
 * prices, stock, sales volume, weight and a delete flag, plus an optional reference to a
 * GoodsDetail. Every accessor stores or returns the value unchanged, without checks.
 */
package com.solleza.fresh.mall.baen;

public class Specification extends BaseBean{

    /**
     * Prices are ints here, while SaleGoods keeps its price as a String; this class fixes no unit
     * for them.
     */
    private int currentPrice;
    /**
     * goods can hold a whole GoodsDetail while goodsId holds a plain id; the class does not keep
     * the two in step, so setting one leaves the other unchanged.
     */
    private GoodsDetail goods;
    private int goodsId;
    /**
     * Starts false until setIsDelete is called.
     */
    private boolean isDelete;
    private int originalPrice;
    private int salesVolume;
    private int specId;
    private String specName1;
    private String specName2;
    private String specPicture;
    private int stock;
    private int weight;

    public int getCurrentPrice() {
        return currentPrice;
    }

    public GoodsDetail getGoods() {
        return goods;
    }

    public int getGoodsId() {
        return goodsId;
    }

    public boolean getIsDelete() {
        return isDelete;
    }

    public int getOriginalPrice() {
        return originalPrice;
    }

    public int getSalesVolume() {
        return salesVolume;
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

    public String getSpecPicture() {
        return specPicture;
    }

    public int getStock() {
        return stock;
    }

    public int getWeight() {
        return weight;
    }

    public void setCurrentPrice(int currentPrice) {
        this.currentPrice = currentPrice;
    }

    public void setGoods(GoodsDetail goods) {
        this.goods = goods;
    }

    public void setGoodsId(int goodsId) {
        this.goodsId = goodsId;
    }

    public void setIsDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    public void setOriginalPrice(int originalPrice) {
        this.originalPrice = originalPrice;
    }

    public void setSalesVolume(int salesVolume) {
        this.salesVolume = salesVolume;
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

    public void setSpecPicture(String specPicture) {
        this.specPicture = specPicture;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

}
