/*
 * Page content that wraps a single non-null Content, created empty with the object.
 */
package com.solleza.fresh.mall.baen.page

class PageContent2 : BasePageContent() {
    var content = Content()
}
