/*
 * Shows the first-level categories in a RecyclerView, highlighting the selected row and showing a
 * sign view beside it. The selection is held as a parent id and a child id. refreshCheckStates
 * writes these into the check flags of the Category objects themselves, and onBindViewHolder reads
 * those flags to pick colors. A row click records the parent id, updates the flags, schedules a
 * full redraw and reports the position to the CategoryListener. For rows with children, an
 * ItemAdapter is built whose binder shows child names and records the child id on click.
 */
package com.solleza.fresh.mall.category.adapter

import android.content.Context
import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.Category
import com.solleza.fresh.mall.category.CategoryListener
import com.solleza.fresh.mall.common.adapter.ItemAdapter

/**

 * @Description 商品分类
 */
class CategoryAdapter(context: Context, data: List<Category>, private val listener: CategoryListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater
    private var categories: List<Category> = data
    /**
     * Zero means nothing has been picked yet, and refreshCheckStates returns early while the
     * parent id is zero.
     */
    private var selectedParentId = 0 // 选择的一级品
    private var selectedChildId = 0  // 选择的二级品

    /**
     * Replaces the list and redraws every row. The stored selection ids are kept, and the new
     * objects keep whatever check flags they arrived with.
     */
    fun setCategories(data: ArrayList<Category>) {
        categories = data
        this.notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val category = categories.get(position)
        val holder = holder as CategoryViewHolder
        val context = holder.nameView.context
        holder.nameView.text = category.categoryName
        // One check flag sets both colors, so a selected row shows primary-colored text on a white
        // background.
        holder.nameView.setTextColor(context.resources.getColor(if (category.check) R.color.colorPrimary else R.color.text_black))
        holder.rootView.setBackgroundColor(context.resources.getColor(if (category.check) R.color.white else R.color.bg_common_white))
        holder.rootView.tag = position
        holder.rootView.setOnClickListener {
            selectedParentId = category.categoryId
            refreshCheckStates()
            // The redraw is posted to the current thread's looper, so it runs after this click
            // handler returns. The listener below is notified first, synchronously.
            Handler().post { this.notifyDataSetChanged() }
            // The position is the one captured when this row was last bound.
            listener.onCategorySelected(position)
        }
        if (category.check && category.children.isNotEmpty()) {
        }

        holder.signView.visibility = if (category.check) View.VISIBLE else View.INVISIBLE
        if (category.children.isNotEmpty()) {
            // A child click updates the ids and flags but posts no redraw here. Each child's text
            // color comes from its own check flag.
            ItemAdapter(R.layout.item_child_category, category.children, { view, data ->
                view.findViewById<TextView>(R.id.tv_name).text = data.categoryName
                view.findViewById<TextView>(R.id.tv_name).setOnClickListener {
                    selectedChildId = data.categoryId
                    refreshCheckStates()
                    ToastUtil.showToast(context, data.categoryName)
                }
                view.findViewById<TextView>(R.id.tv_name).setTextColor(context.resources.getColor(if (data.check) R.color.colorPrimary else R.color.text_black))
            }, null)
        }

    }

    /**
     * Example: with parent 3 and child 0, each parent's check becomes id == 3 and no child is
     * touched. With child 31, only the children of parent 3 are updated, so children of other
     * parents keep their earlier flags.
     */
    private fun refreshCheckStates() {
        if (selectedParentId == 0) {
            return
        }
        for (i in categories.indices) {
            val parent = categories[i]
            parent.check = parent.categoryId == selectedParentId
            if (selectedChildId == 0) {
                continue
            }
            if (parent.check) {
                val children = parent.children
                for (j in children.indices) {
                    val child = children[j]
                    child.check = child.categoryId == selectedChildId
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The row view is inflated without being attached, as RecyclerView attaches it itself.
        val root: View = inflater.inflate(R.layout.item_category_list, parent, false)
        return CategoryViewHolder(root)
    }

    private class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.tv_category_name)
        val signView: View = itemView.findViewById(R.id.v_sign)
        val rootView: View = itemView.findViewById(R.id.root)
    }

    init {
        inflater = LayoutInflater.from(context)
    }

}
