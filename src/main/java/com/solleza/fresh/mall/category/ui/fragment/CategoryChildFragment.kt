/*
 * Shows a three-column grid of sub-categories read from the fragment arguments under
 * "KEY_CATEGORY_SUB", and opens SearchResultActivity with a category id when a cell is tapped.
 * onCreateView inflates the layout and builds the grid only on its first call, then keeps the view
 * in rootView. Later calls hand back that same view. An empty list hides the grid and shows the
 * tv_empty view instead.
 */
package com.solleza.fresh.mall.category.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.solleza.common.widget.SquareImageView
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.Category
import com.solleza.fresh.mall.common.adapter.ItemAdapter
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.goods.ui.activity.SearchResultActivity
import java.util.ArrayList

/**
 * 分类——二级界面
 */
class CategoryChildFragment : Fragment() {
    /**
     * Holds the inflated layout for the fragment's whole life. onDestroyView does not clear it, so
     * a recreated view keeps its adapter and state.
     */
    private var rootView: View? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_category_container, container, false)
            // Must run after the inflate above, because showCategories looks up its views inside
            // rootView.
            loadCategoriesFromArguments()
        } else {
            // Reuse the already inflated view: detach it from its previous parent first
            (rootView?.parent as ViewGroup?)?.removeView(rootView)
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun loadCategoriesFromArguments() {
        // CategoryFragment.setupViewPager stores an ArrayList<Category> here, and the cast below
        // expects that type.
        val serializable = arguments.getSerializable("KEY_CATEGORY_SUB")
        showCategories(serializable as ArrayList<Category>)
    }

    private fun showCategories(list: ArrayList<Category>) {
        val recyclerView = rootView?.findViewById<View>(R.id.recyclerView) as RecyclerView
        if (list.isEmpty()) {
            recyclerView.visibility = View.GONE
            rootView?.findViewById<View>(R.id.tv_empty)?.visibility = View.VISIBLE
        } else {
            // Three spans per row, so seven entries lay out as rows of 3, 3 and 1.
            val layoutManager = GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false)
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = ItemAdapter(
                    R.layout.item_child_category,
                    list,
                    { view, category ->
                        val tvName = view.findViewById<TextView>(R.id.tv_name)
                        tvName.text = category.categoryName
                        val ivPic = view.findViewById<SquareImageView>(R.id.iv_pic)
                        ImageLoadUtils.loadImageOrPlaceholder(category.picture, ivPic, activity)
                        // The listener is set again each time a cell is bound, so it always
                        // captures the category now shown in that cell.
                        view.findViewById<RelativeLayout>(R.id.root).setOnClickListener {
                            val intent = Intent(context, SearchResultActivity::class.java)
                            // For the "全部" entry that CategoryFragment appends, this is the
                            // parent's own id, so the search covers the whole parent category.
                            intent.putExtra("CATEGORY", category.categoryId)
                            context.startActivity(intent)
                        }
                    },
                    null
            )
        }
    }

    companion object
}
