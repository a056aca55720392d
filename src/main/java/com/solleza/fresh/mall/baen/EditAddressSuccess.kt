package com.solleza.fresh.mall.baen

/**
 * Carries an address that was edited.
 */
class EditAddressSuccess(var address: Address) : BaseBean()
