package com.solleza.fresh.mall.cart;

/**
 * Receives cart actions; each int position refers to the affected item in the list.
 */
public interface CartListener {

    void onSelectAll();

    /**
     * Fired for one item; onSelectAll covers every item at once.
     */
    void onItemSelected(int position);

    void onItemDeleted(int position);

    void onQuantityChanged(int quantity);
}
