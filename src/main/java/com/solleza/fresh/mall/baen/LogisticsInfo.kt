/*
 * Wraps one logistics context string, which is empty by default rather than null.
 */
package com.solleza.fresh.mall.baen

class LogisticsInfo : BaseBean() {

    var context: String = ""

}
