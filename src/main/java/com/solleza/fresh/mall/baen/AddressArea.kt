package com.solleza.fresh.mall.baen

/**
 * An area picked in the address picker; carried by the CustomCity and SelectedState events.
 */
class AddressArea : BaseBean()
