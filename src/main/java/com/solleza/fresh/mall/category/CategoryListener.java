/*
 * Callback through which a category choice is reported by its list position.
 */
package com.solleza.fresh.mall.category;

public interface CategoryListener {

    void onCategorySelected(int position);
}
