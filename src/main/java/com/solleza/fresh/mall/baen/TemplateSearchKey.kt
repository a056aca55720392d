/*
 * Wraps a single search keyword string in a bean.
 */
package com.solleza.fresh.mall.baen

class TemplateSearchKey : BaseBean(){

    var key = ""
}
