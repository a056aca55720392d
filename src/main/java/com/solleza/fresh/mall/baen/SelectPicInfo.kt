package com.solleza.fresh.mall.baen

/**
 * A web page's request for pictures: the kind of pick and the page's callback name.
 */
class SelectPicInfo(val type: Int, val callback: String?) : BaseBean()
