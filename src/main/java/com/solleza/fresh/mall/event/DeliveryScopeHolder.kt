package com.solleza.fresh.mall.event

import com.solleza.fresh.mall.baen.DeliveryScope

/**
 * 配送范围
 */

class DeliveryScopeHolder(val deliveryScope: DeliveryScope) {

}
