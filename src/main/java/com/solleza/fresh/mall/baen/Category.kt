/*
 * Mutable node of a category tree: children nests further Category items. groupIndex and
 * childIndex start at -1 until a position is assigned.
 */
package com.solleza.fresh.mall.baen

class Category : BaseBean() {
    var categoryId = 0
    var parentId = 0
    var categoryName: String = ""
    var text: String = ""
    var picture: String = ""
    var parent = false
    var children: ArrayList<Category> = ArrayList()
    var check = false
    var groupIndex = -1
    var childIndex = -1
}
