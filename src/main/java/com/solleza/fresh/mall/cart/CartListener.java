package com.solleza.fresh.mall.cart;

/**
 * Receives cart actions; each int argument is the goods id of the affected item.
 */
public interface CartListener {

    void onCartChanged();

    /**
     * Fired when an item's picture is tapped.
     */
    void onGoodsClicked(int goodsId);

    void onQuantityDecreased(int goodsId);

    void onItemDeleted(int goodsId);
}
