package com.solleza.fresh.mall.event

import com.solleza.fresh.mall.baen.BaseBean

/**
 * Carries an x/y position and a picture path for the add-to-cart animation of the main screens.
 */
class AddCartInMainEvent(var x: Int, var y: Int, var pic: String) : BaseBean()
