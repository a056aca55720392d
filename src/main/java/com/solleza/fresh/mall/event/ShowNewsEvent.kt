/*
 * Event wrapping one PageContent15 value as a BaseBean.
 */
package com.solleza.fresh.mall.event

import com.solleza.fresh.mall.baen.BaseBean
import com.solleza.fresh.mall.baen.page.PageContent15

class ShowNewsEvent(var pageContent: PageContent15) : BaseBean()
