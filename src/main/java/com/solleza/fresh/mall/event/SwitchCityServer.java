/*
 * Event with no fields; its type alone is the signal.
 */
package com.solleza.fresh.mall.event;

import com.solleza.fresh.mall.baen.BaseBean;

public final class SwitchCityServer extends BaseBean{
}
