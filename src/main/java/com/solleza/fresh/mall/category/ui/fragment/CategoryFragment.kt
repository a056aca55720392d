/*
 * Builds the category screen from two parts: a vertical list of parent categories and a ViewPager
 * with one CategoryChildFragment per parent. Both are built from parentCategories in the same
 * order, so a list position and a page index mean the same parent. Tapping a list item moves the
 * pager through onCategorySelected, and swiping a page moves the check flag back onto the list.
 * The first presenter load happens in setUserVisibleHint. EventBus events then trigger a refresh
 * or a product search between initData and onDestroy.
 */
package com.solleza.fresh.mall.category.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.orhanobut.hawk.Hawk
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.Category
import com.solleza.fresh.mall.baen.SearchResult
import com.solleza.fresh.mall.category.CategoryListener
import com.solleza.fresh.mall.category.presenter.CategoryPresenter
import com.solleza.fresh.mall.category.adapter.CategoryAdapter
import com.solleza.fresh.mall.category.adapter.CategoryPagerAdapter
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.common.ui.BaseFragment
import com.solleza.fresh.mall.event.DeliveryScopeHolder
import com.solleza.fresh.mall.event.SwitchCityServer
import com.solleza.fresh.mall.goods.ui.activity.SearchActivity
import com.solleza.fresh.mall.widget.FixedSpeedViewPagerV
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.ArrayList

class CategoryFragment : BaseFragment(), View.OnClickListener, CategoryPresenter.CategoryPresenterView, CategoryListener {
    /**
     * CategoryAdapter receives this fragment as its listener. The position it reports indexes
     * parentCategories, which matches the pager's page order.
     */
    override fun onCategorySelected(position: Int) {
        (getContentView()?.findViewById<View>(R.id.viewPager) as FixedSpeedViewPagerV).setCurrentItem(position)
    }

    override fun onSearchResult(result: SearchResult) {
        if (result.list.isEmpty()) {
            view.findViewById<TextView>(R.id.tv_empty).visibility = View.GONE
        }
    }

    private var categoryRecyclerView: RecyclerView? = null
    override fun onResult(message: String) {
        ToastUtil.showToast(context, message)
    }

    private var parentAdapter: CategoryAdapter? = null

    /**
     * Set only in onCategories, to the first parent's id, or 0 when there are none. It is the
     * category sent with the address-change search.
     */
    private var selectedCategoryId: Int = 0

    private var page: Int = 1

    private var presenter: CategoryPresenter = CategoryPresenter(this)

    /**
     * Stays true until the first onCategories result arrives. It stops setUserVisibleHint from
     * loading again on later visits.
     */
    private var firstLoad: Boolean = true

    private val childFragments = ArrayList<CategoryChildFragment>()
    private val parentCategories = ArrayList<Category>()

    /**
     * Parents with no children are dropped, and each kept parent gets a "全部" entry added to its
     * own children list. For example, A with 2 children, B with 0 and C with 1 give [A, C], where
     * A now has 3 children and C has 2.
     */
    override fun onCategories(parents: List<Category>) {
        firstLoad = false
        parentCategories.clear()
        for (category in parents) {
            if (category.children.isNotEmpty()) {
                // Append an "all" entry that points to the parent category itself
                val allEntry = Category()
                allEntry.picture = category.picture
                allEntry.categoryId = category.categoryId
                allEntry.categoryName = "全部"
                category.children.add(allEntry)
                parentCategories.add(category)
            }
        }

        // The parent list is set up before the pager, and both mark the first parent as checked,
        // so list and pager start on index 0.
        setupParentAdapter()
        setupViewPager()
        selectedCategoryId = parentCategories.firstOrNull()?.categoryId ?: 0
        // Stores the filtered list, including the appended "全部" entries, under this Hawk key.
        Hawk.put("HAWK_KEY_CATEGORY_LIST", parentCategories)
    }

    private fun setupViewPager() {
        val childLists = ArrayList<ArrayList<Category>>()
        for (category in parentCategories) {
            childLists.add(category.children)
        }
        parentCategories.firstOrNull()?.check = true
        // Old pages are discarded so that a repeated load replaces the pages instead of adding
        // more.
        childFragments.clear()
        for (children in childLists) {
            val fragment = CategoryChildFragment()
            val bundle = Bundle()
            // Each page gets its parent's children list. CategoryChildFragment reads it back
            // through the same key.
            bundle.putSerializable("KEY_CATEGORY_SUB", children)
            fragment.arguments = bundle

            childFragments.add(fragment)
        }

        val pagerAdapter = CategoryPagerAdapter(childFragmentManager, childFragments)
        (getContentView()?.findViewById<View>(R.id.viewPager) as FixedSpeedViewPagerV).adapter = pagerAdapter
        (getContentView()?.findViewById<View>(R.id.viewPager) as FixedSpeedViewPagerV).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // All flags are cleared first so that only the page's parent stays checked. The whole
            // list is then passed back to the adapter to redraw.
            override fun onPageSelected(position: Int) {
                for (parentCategory in parentCategories) {
                    parentCategory.check = false
                }
                parentCategories[position].check = true
                (categoryRecyclerView?.adapter as CategoryAdapter).setCategories(parentCategories)
            }
        })
    }

    override fun getTitle(): String {
        return getResString(R.string.sort)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_category
    }

    override fun initData() {
        // Must be assigned before onCategories runs, because setupParentAdapter attaches the
        // adapter to this view through a safe call.
        categoryRecyclerView = getContentView()?.findViewById<View>(R.id.rv_category) as RecyclerView
        categoryRecyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        categoryRecyclerView?.isNestedScrollingEnabled = false
        // Paired with the unregister call in onDestroy. The two @Subscribe methods receive events
        // only while the fragment is registered.
        EventBus.getDefault().register(this)
        getContentView()?.findViewById<View>(R.id.tv_action_search)?.setOnClickListener {
            val intent = Intent(context, SearchActivity::class.java)
            startActivity(intent)
        }
    }

    override fun onClick(v: View) {

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    @Subscribe
    fun onSelectAddressUpdate(event: DeliveryScopeHolder) {
        // Searches with the category chosen at load time, the current page and a fixed third
        // argument of 0.
        presenter.searchProducts(selectedCategoryId, page, 0)
    }

    @Subscribe
    fun onSwitchCityServer(event: SwitchCityServer) {
        presenter.refresh()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            // Loads only while the fragment is visible, warehouseId is non-zero and no category
            // result has arrived yet.
            if (SessionManager.getInstance().warehouseId != 0 && firstLoad) {
                presenter.refresh()
            }
        }
    }

    /**
     * A new adapter is built on every load. Position 0 is checked first so the first parent shows
     * as selected.
     */
    private fun setupParentAdapter() {
        parentCategories.firstOrNull()?.check = true
        parentAdapter = CategoryAdapter(context, parentCategories, this)
        categoryRecyclerView?.adapter = parentAdapter
    }
}
