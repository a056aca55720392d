package com.solleza.fresh.mall.event

import com.solleza.fresh.mall.baen.Address
import com.solleza.fresh.mall.baen.BaseBean

/**
 * Carries an address that was added.
 */
class AddNewAddressSuccess(var address: Address) : BaseBean()
