/*
 * Event carrying integers x and y with a pic string.
 */
package com.solleza.fresh.mall.event

import com.solleza.fresh.mall.baen.BaseBean

class AddCartInSubEvent(var x: Int, var y: Int, var pic: String) : BaseBean()
