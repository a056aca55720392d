/*
 * Page content holding an image navigation list of Content entries, empty at start.
 */
package com.solleza.fresh.mall.baen.page

class PageContent58 : BasePageContent() {
    var imgNavitationItem: List<Content> = ArrayList()
}
