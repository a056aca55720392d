/*
 * One logistics entry: a context text, a time string and a lastItem flag.
 */
package com.solleza.fresh.mall.baen

class LogisticsItem : BaseBean() {

    var lastItem = false

    var context : String = ""

    var time : String = ""

}
