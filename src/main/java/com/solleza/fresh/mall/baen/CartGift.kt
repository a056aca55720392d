package com.solleza.fresh.mall.baen

/**
 * The gift row shown under the cart row that earns it.
 */
class CartGift : Cart()
