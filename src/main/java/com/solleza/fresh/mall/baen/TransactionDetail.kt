/*
 * Holds one balance transaction: its amount as text, related order, creation time and source.
 */
package com.solleza.fresh.mall.baen

class TransactionDetail : BaseBean() {

    var amount = "0"
    var relationOrder = ""
    var createTime = 0L
    var source = ""

    /**
     * The named values for the source field.
     */
    companion object {
        const val SOURCE_SHOPPING = "SHOPPING"
        const val SOURCE_REFUND = "REFUND"
        const val SOURCE_RECHARGE = "RECHARGE"
        const val SOURCE_RETURN = "RETURN"
    }

}
