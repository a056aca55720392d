/*
 * Shows the shopping cart screen: a swipe-menu list driven by CartAdapter, a bottom bar with
 * select-all, total and checkout, and an optional tip banner. CartPresenter does the loading and
 * changes and answers through the CartView callbacks, while the adapter reports selection and item
 * actions back through CartListener. CartManager.instance holds the shared cart list, which this
 * fragment replaces, trims and hands to the adapter, so the two must be kept in step by hand.
 * EventBus events for login, logout, order creation and cart updates trigger reloads or view
 * refreshes. Registration happens in initData and ends in onDestroy. Anything that touches the
 * adapter needs initData to have run first.
 */
package com.solleza.fresh.mall.cart.ui.fragment

import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.solleza.common.utils.DialogUtil
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.R as ViewIds
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.baen.GoodsDetail
import com.solleza.fresh.mall.cart.adapter.CartAdapter
import com.solleza.fresh.mall.cart.CartListener
import com.solleza.fresh.mall.cart.presenter.CartPresenter
import com.solleza.fresh.mall.common.helper.CartManager
import com.solleza.fresh.mall.common.helper.NavigationHelper
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.common.ui.BaseFragment
import com.solleza.fresh.mall.event.CartUpdateEvent
import com.solleza.fresh.mall.event.CreateOrderSuccess
import com.solleza.fresh.mall.event.LoginSuccess
import com.solleza.fresh.mall.event.LogoutSuccess
import com.solleza.fresh.mall.event.SelectAllCarts
import com.solleza.fresh.mall.goods.ui.activity.ConfirmOrderActivity
import com.solleza.fresh.mall.goods.ui.activity.GoodsDetailActivity
import com.solleza.fresh.mall.main.ui.activity.MainActivity
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

class CartFragment : BaseFragment(), View.OnClickListener, CartPresenter.CartView, CartListener {

    /**
     * Bottom-bar views, looked up in initData and rewritten by onCartChanged after every cart
     * change.
     */
    private var selectedNumView: TextView? = null
    private var selectedPriceView: TextView? = null
    private var operateView: TextView? = null
    /**
     * Created in initData; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: CartAdapter
    /**
     * Set by a SelectAllCarts event and cleared at the start of the next showCartList.
     */
    private var selectAllPending: Boolean = false

    /**
     * Built with this fragment as its view, so presenter results come back through the CartView
     * overrides below.
     */
    private val presenter = CartPresenter(this)

    /**
     * Created on first use in findCachedView and emptied in onDestroyView, so views from a
     * destroyed layout are not handed out later.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * An empty list hides the whole banner; otherwise only the first tip is shown, e.g. ["a", "b"]
     * displays "a".
     */
    private fun showAdTips(tips: List<String>) {
        if (tips.isEmpty()) {
            rootView?.findViewById<View>(R.id.layout_ad)?.visibility = View.GONE
        } else {
            rootView?.findViewById<View>(R.id.layout_ad)?.visibility = View.VISIBLE
            (rootView?.findViewById<View>(R.id.tv_ad) as TextView).text = tips[0]
        }
    }

    private fun removeCartItemAt(position: Int) {
        // Adapter positions count the tip rows first, so they are subtracted to get the cart
        // index. For example, with 3 tip rows, adapter position 5 is cartList[2].
        val cart = adapter.cartList[position - adapter.tipList.size]
        // Only the removal request is sent here; the adapter list itself is left untouched.
        presenter.removeItem(cart.goodsId)
    }

    private fun goToCheckout() {
        val orderActivity = Intent(context, ConfirmOrderActivity::class.java)
        // Only the three selection types below are handled; any other value starts nothing.
        val selectionType = adapter.getSelectionType()
        when (selectionType) {
            "CART_SELECT_ONLY_NORMAL" -> {
                orderActivity.putExtra("KEY_SELECT_TYPE", selectionType)
                // The cast needs the selected list's runtime type to be Serializable, or it throws
                // before the activity starts.
                orderActivity.putExtra("KEY_CART_GOODS", adapter.getSelectedCarts() as Serializable)
                startActivity(orderActivity)
            }
            "CART_SELECT_BOTH" -> {
                // Pre-sale and normal goods are checked out separately: a true confirm sends only
                // the normal carts, a false one sends the pre-sale carts, and either way the type
                // extra stays CART_SELECT_BOTH.
                DialogUtil.showOperateWithButtons(context, "预购商品和现购商品不能一起结算", "提示", "结算现购商品", "结算预购商品") { confirm ->
                    orderActivity.putExtra("KEY_SELECT_TYPE", selectionType)
                    if (confirm) {
                        orderActivity.putExtra("KEY_CART_GOODS", adapter.getNormalCarts() as Serializable)
                    } else {
                        orderActivity.putExtra("KEY_CART_GOODS", adapter.presaleCarts as Serializable)
                    }
                    startActivity(orderActivity)
                }
            }
            "CART_SELECT_ONLY_PRE_SALE" -> {
                orderActivity.putExtra("KEY_SELECT_TYPE", selectionType)
                orderActivity.putExtra("KEY_CART_GOODS", adapter.getSelectedCarts() as Serializable)
                startActivity(orderActivity)
            }
        }
    }

    /**
     * Reads CartManager's list, not the adapter's, so callers update CartManager first; the list,
     * empty label and count bar switch together.
     */
    private fun updateEmptyState() {
         if (CartManager.instance.cartList.isEmpty()) {
            rootView?.findViewById<SwipeMenuRecyclerView>(ViewIds.id.rv_cart)?.visibility = View.GONE
            rootView?.findViewById<TextView>(ViewIds.id.tv_empty_cart)?.visibility = View.VISIBLE
            rootView?.findViewById<LinearLayout>(ViewIds.id.layout_count)?.visibility = View.GONE
        } else {
             rootView?.findViewById<SwipeMenuRecyclerView>(ViewIds.id.rv_cart)?.visibility = View.VISIBLE
             rootView?.findViewById<TextView>(ViewIds.id.tv_empty_cart)?.visibility = View.GONE
             rootView?.findViewById<LinearLayout>(ViewIds.id.layout_count)?.visibility = View.VISIBLE
         }
    }

    
    /**
     * Called from initData and again on every CartUpdateEvent, each time re-setting the layout
     * manager, listeners and adapter on the same list view.
     */
    private fun initRecyclerView(){
        with(rootView?.findViewById<View>(R.id.rv_cart) as SwipeMenuRecyclerView){
            layoutManager = LinearLayoutManager(this@CartFragment.context).apply {
                orientation = LinearLayoutManager.VERTICAL
            }
            overScrollMode = View.OVER_SCROLL_NEVER
            //item滑动删除
            setSwipeMenuItemClickListener { menuBridge -> val adapterPosition = menuBridge.adapterPosition
                // The menu is closed before the item is removed, so no open menu stays on a row
                // that is about to change.
                menuBridge.closeMenu()
                removeCartItemAt(adapterPosition)
            }
            // Only the row at position 0 gets a delete button; every other row gets an empty swipe
            // menu.
            setSwipeMenuCreator { leftMenu, rightMenu, position ->
                if (position == 0) {
                    val width = 220
                    // 1. 删除
                    val deleteItem = SwipeMenuItem(this@CartFragment.context)
                            .setBackground(R.color.text_money_red)
                            .setImage(R.mipmap.delete)
                            .setWidth(width).setHeight(-1)
                    rightMenu.addMenuItem(deleteItem)
                }
            }
            // recyclerview-swipe 1.1 takes the menu listener and creator only before its adapter.
            adapter = this@CartFragment.adapter
        }
    }

    override fun onCartChanged() {
        // Both icons get explicit bounds because setCompoundDrawables draws a drawable within its
        // bounds, and these drawables have none set yet.
        val unselectedIcon = resources.getDrawable(R.mipmap.ic_unselected)
        val selectedIcon = resources.getDrawable(R.mipmap.ic_selected)
        unselectedIcon.setBounds(0, 0, unselectedIcon.minimumWidth, unselectedIcon.minimumHeight)
        selectedIcon.setBounds(0, 0, selectedIcon.minimumWidth, selectedIcon.minimumHeight)
        // The icon shows selected when the selected count equals the cart count, so an empty cart
        // (0 == 0) also shows it as selected.
        selectedNumView?.setCompoundDrawables(if (adapter.selectedCount == adapter.cartCount) selectedIcon else unselectedIcon, null, null, null)
        selectedNumView?.text = getResString(R.string.select_all)
        selectedPriceView?.text = "合计 ${ToastUtil.formatPrice(adapter.selectedTotalPrice.toString())}"
        operateView?.isEnabled = adapter.selectedGoodsNum > 0
        // With no goods selected the button is disabled and plainly labelled; with, say, 3
        // selected, the formatted make_order_num string gets 3.
        operateView?.text = if (adapter.selectedGoodsNum == 0) getResString(R.string.make_order) else String.format(getResString(R.string.make_order_num),adapter.selectedGoodsNum)
        // Passes the shared list so the presenter can reconcile selection state after every
        // change.
        presenter.checkSelected(CartManager.instance.cartList)
    }

    override fun onQuantityDecreased(goodsId: Int) {
        presenter.reduceCartItem(goodsId)
    }

    override fun onGoodsClicked(goodsId: Int) {
        val intent = Intent(context, GoodsDetailActivity::class.java)
        intent.putExtra("goodsId", goodsId)
        context.startActivity(intent)
    }

    override fun showGoodsDetails(goodsList: List<GoodsDetail>) {
        adapter.updateRecommendList(goodsList)
    }

    override fun onResult(message: String) {
        ToastUtil.showToast(context, message)
    }

    /**
     * Handles both presenter loads and the replay from createOrderSuccess.
     */
    override fun showCartList(data: ArrayList<Cart>) {
        if (selectAllPending) {
            selectAllPending = false

        }
        // The shared list is replaced first, since updateEmptyState below reads CartManager.
        CartManager.instance.replaceCart(data)

        if (CartManager.instance.cartList.isEmpty()) {
            adapter.cartList = arrayListOf()
        } else {
            // Goods details are fetched only for a non-empty cart; their result arrives through
            // showGoodsDetails.
            presenter.loadGoodsDetails(CartManager.instance.cartList)
            // The adapter shares the same list instance as CartManager, so later CartManager
            // removals are seen by the adapter too.
            adapter.cartList = CartManager.instance.cartList
        }

        updateEmptyState()
        onCartChanged()

        (findCachedView(ViewIds.id.swipeRefreshLayout) as SwipeRefreshLayout?)?.isRefreshing = false
        if (!adapter.allSelected) {
        }

    }

    override fun showTips(tips: List<String>) {
        showAdTips(tips)
    }

    /**
     * Clears the shared list and the adapter together, then refreshes the empty state and bottom
     * bar.
     */
    override fun onClearSuccess() {
        ToastUtil.showToast(context, getResString(R.string.clear_cart_success))
        CartManager.instance.clearCart()
        adapter.cartList = arrayListOf()

        updateEmptyState()
        onCartChanged()
    }

    override fun getTitle(): String {
        return getResString(R.string.cart)
    }

    /**
     * The row leaves the adapter at once, without waiting for the presenter's result.
     */
    override fun onItemDeleted(goodsId: Int) {
        presenter.removeItem(goodsId)
        adapter.removeCartByGoodsId(goodsId)

        updateEmptyState()
    }

    @Subscribe
    fun cartUpdateEvent(event: CartUpdateEvent) {
        // A cart whose quantity reached 0 is dropped from the shared list before the views
        // refresh.
        if (event.cart.goodsNum ==0) {
            CartManager.instance.removeCart(event.cart)
        }

        updateEmptyState()
        // Re-runs the full list setup, then re-binds the shared list and redraws all rows.
        initRecyclerView()
        adapter.cartList = CartManager.instance.cartList
        adapter.notifyDataSetChanged()
    }


    @Subscribe
    fun createOrderSuccess(event: CreateOrderSuccess) {
        // Re-shows the current shared list, which also resets the empty state, bottom bar and
        // refresh spinner.
        showCartList(CartManager.instance.cartList)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_cart
    }

    override fun onItemRemoved(goodsId: Int) {
        // A Cart holding only the goods id is passed to CartManager.removeCart, then the adapter
        // is given the shared list again.
        val cart = Cart()
        cart.goodsId = goodsId
        CartManager.instance.removeCart(cart)
        adapter.updateCartList(CartManager.instance.cartList)

        updateEmptyState()
        onCartChanged()
    }

    /**
     * Returns null without caching while the fragment has no view. A lookup that finds nothing
     * stores null, which reads as a miss, so that id is looked up again on the next call.
     */
    override fun findCachedView(resId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!![resId]
        if (view == null) {
            val v = getView() ?: return null
            view = v.findViewById(resId)
            viewCache!![resId] = view
        }
        return view
    }

    override fun initData() {
        // The adapter must exist before initRecyclerView, which attaches it to the list view.
        adapter = CartAdapter(context, CartManager.instance.cartList, this)

        //操作编辑 购物车商品
        initRecyclerView()
        operateView = rootView?.findViewById<View>(R.id.tv_cart_operate) as TextView
        operateView?.setOnClickListener(this)

        selectedNumView = rootView?.findViewById<View>(R.id.tv_selected_num) as TextView
        selectedPriceView = rootView?.findViewById<View>(R.id.tv_selected_price) as TextView

        selectedNumView?.setOnClickListener(this)
        rootView?.findViewById<View>(R.id.tv_ad)?.setOnClickListener(this)
        rootView?.findViewById<View>(R.id.tv_empty_cart)?.setOnClickListener(this)
        rootView?.findViewById<View>(R.id.iv_action_right)?.setOnClickListener(this)

        rootView?.findViewById<SwipeRefreshLayout>(ViewIds.id.swipeRefreshLayout)?.setColorSchemeColors(resources.getColor(R.color.colorPrimary), resources.getColor(R.color.colorAccent), resources.getColor(R.color.colorPrimary), resources.getColor(R.color.colorAccent))
        // Pulling down reloads through the presenter; showCartList stops the spinner once data
        // arrives.
        rootView?.findViewById<SwipeRefreshLayout>(ViewIds.id.swipeRefreshLayout)?.setOnRefreshListener { presenter.loadCartList() }
        // Registered here but unregistered only in onDestroy, so event handlers can still run
        // after onDestroyView.
        EventBus.getDefault().register(this)
        rootView?.findViewById<View>(R.id.iv_ad_close)?.setOnClickListener { _ -> rootView?.findViewById<View>(R.id.layout_ad)?.visibility = View.GONE }

        rootView?.findViewById<View>(R.id.tv_clear)?.setOnClickListener { showClearConfirm() }

        (rootView?.findViewById<View>(R.id.tv_title) as TextView).text = "购物车"


    }

    fun showClearConfirm() {
        // Nothing happens on an empty cart. The clear request is sent only on confirm, and local
        // data is wiped only in onClearSuccess.
        val cartList = this.adapter.cartList!!

        if (cartList.size != 0) {
            DialogUtil.showOperate(context, "确定清空购物车?", "提示") { confirm ->
                if (confirm) {
                    presenter.clearCart()
                }
            }
        }

    }

    override fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }


    @Subscribe
    fun loginSuccess(event: LoginSuccess) {
        presenter.loadCartList()
    }

    @Subscribe
    fun logoutSuccess(event: LogoutSuccess) {
        // A logout empties only the adapter's list; CartManager's list is not touched here.
        adapter.cartList = arrayListOf()
    }


    override fun onClick(v: View) {
        // The ad text and the empty-cart label both switch the host MainActivity to tab 0; the
        // cast requires that host.
        when (v.id) {
            R.id.tv_selected_num -> adapter.toggleSelectAll()
            R.id.tv_cart_operate -> goToCheckout()
            R.id.tv_ad -> (activity as MainActivity).selectTab(0)
            R.id.tv_empty_cart -> (activity as MainActivity).selectTab(0)
            R.id.iv_action_right -> NavigationHelper.openCustomerService(context)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }

    override fun onResume() {
        super.onResume()
        if (!SessionManager.instance.isLoggedIn()) {
        }
    }

    @Subscribe
    fun selectAllCarts(event: SelectAllCarts) {
        selectAllPending = true
    }

    /**
     * Runs the base visibility handling before the reload attempt.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        try {
            // A logged-in user's cart reloads on every visibility change, whether the fragment is
            // being shown or hidden. Any exception is printed and swallowed, so a visibility change
            // never crashes the fragment.
            if (SessionManager.instance.isLoggedIn()) presenter.loadCartList()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
