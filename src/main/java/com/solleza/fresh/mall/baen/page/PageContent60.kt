/*
 * Page content that wraps a single non-null Content, created empty.
 */
package com.solleza.fresh.mall.baen.page

class PageContent60 : BasePageContent() {
    var content = Content()
}
