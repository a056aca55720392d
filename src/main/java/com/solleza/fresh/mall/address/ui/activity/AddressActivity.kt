/*
 * Shows the signed-in user's saved addresses in a RecyclerView. When started with "is_select" set
 * to true, it also lets a tap on a row hand that Address back to the caller as
 * "result_selected_address". AddressPresenter does the data work: loadAddresses is called from
 * initData and from every onResume, and the presenter answers through showAddresses,
 * onAddressDeleted, onDefaultSet or onResult. Row buttons carry the address's userAddressId as
 * their view tag, and onClick uses it to call the presenter or open AddNewAddressActivity. The
 * addresses list is shared by these callbacks, the @Subscribe handlers and openEditor.
 */
package com.solleza.fresh.mall.address.ui.activity

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.address.presenter.AddressPresenter
import com.solleza.fresh.mall.baen.Address
import com.solleza.fresh.mall.baen.EditAddressSuccess
import com.solleza.fresh.mall.common.adapter.ItemAdapter
import com.solleza.fresh.mall.common.helper.AnalyticsHelper
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.event.AddNewAddressSuccess
import com.orhanobut.hawk.Hawk
import kotlinx.android.synthetic.main.activity_address.*
import org.greenrobot.eventbus.Subscribe

/**
 * @description:    用户地址
 */
class AddressActivity : BaseActivity(), View.OnClickListener, AddressPresenter.AddressView {
    /**
     * Read from the "is_select" extra; it picks the title and hides the edit bar and delete button
     * in each row.
     */
    private var selectMode: Boolean = false
    private var selectedAddressId: Int = 0

    override fun initData() {
        selectMode = intent.getBooleanExtra("is_select", false)
        selectedAddressId = intent.getIntExtra("address_selected_id", 0)

        (findViewById<View>(R.id.tv_add_new_address) as TextView).setOnClickListener(this)
        presenter.loadAddresses()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_address
    }

    override fun getTitleText(): String {
        // The title depends on selectMode, so it reflects the value read in initData.
        return if (selectMode) "选择地址" else "地址管理"
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_add_new_address -> {
                // 0: add mode
                startActivity(Intent(this, AddNewAddressActivity::class.java).apply {
                    putExtra(AddNewAddressActivity.ADDRESS_UI_MODE, AddNewAddressActivity.ADD_NEW_ADDRESS)
                })
            }
            R.id.tv_default -> {
                // The tag holds the userAddressId that bindItem stored on this button; the same
                // holds for the edit and delete cases.
                setDefaultAddress(v.tag as Int)
            }
            R.id.tv_edit -> {
                openEditor(v.tag as Int)
            }
            R.id.tv_delete -> {
                presenter.deleteAddress(v.tag as Int)
            }
            else -> {
            }
        }
    }

    override fun onDestroy() {
        // Reports the time spent on this screen to analytics before the base class tears down.
        AnalyticsHelper.instance().trackEventWithDuration(this, "EVENT_USER_BROWSE_ADDRESS", durationSeconds.toLong())
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Asks for the list again on every return to the screen, so changes made in
        // AddNewAddressActivity are fetched.
        presenter.loadAddresses()
    }

    private var adapter: ItemAdapter<Address>? = null
    private val presenter = AddressPresenter(this)
    private var addresses = ArrayList<Address>()
    override fun showAddresses(addressList: List<Address>) {
        if (addressList.isEmpty()) {
            rv_address.visibility = View.GONE
            tv_empty.visibility = View.VISIBLE
        } else {
            rv_address.visibility = View.VISIBLE
            tv_empty.visibility = View.GONE
            // Keeps the presenter's list itself, so the sort below also changes the list that is
            // cached with Hawk.
            this.addresses = addressList as ArrayList<Address>
            if (this.addresses.size > 1) {
                // Example: def flags [false, true, false] sort to [true, false, false]; sortWith
                // is stable, so the non-default entries keep their order.
                this.addresses.sortWith(DefaultFirstComparator())
            }

            rv_address.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            // A new adapter is built on every load; bindItem fills each row.
            adapter = ItemAdapter(R.layout.item_address, this.addresses, { view, item -> bindItem(view, item) }, null)
            rv_address.adapter = adapter
            // Caches the sorted list under a key specific to this user.
            Hawk.put(addressKey, addressList)
        }
    }

    /**
     * The userId is appended, so each user's cache has its own key.
     */
    private val addressKey: String
        get() = "HAWK_KEY_USER_ADDRESS" + SessionManager.getInstance().user.userId


    @Subscribe
    fun addNewAddress(event: AddNewAddressSuccess) {
        // Only appends to the in-memory list; onResume then requests a fresh list.
        addresses.add(event.address)
    }

    override fun onAddressDeleted(id: Int) {
        // Filters locally rather than reloading; the new list is passed to the existing adapter
        // through setItems.
        addresses = ArrayList(addresses.filter {
            it.userAddressId != id
        })
        if (addresses.isEmpty()) {
            rv_address.visibility = View.GONE
            tv_empty.visibility = View.VISIBLE
        } else {
            rv_address.visibility = View.VISIBLE
            tv_empty.visibility = View.GONE
            adapter?.setItems(addresses)
        }
    }

    override fun onResult(message: String) {
        ToastUtil.showToast(this, message)
    }

    override fun onDefaultSet() {
        // Reloads instead of flipping def flags locally, so showAddresses sorts the new default to
        // the top.
        presenter.loadAddresses()
    }


    @Subscribe
    fun editAddress(event: EditAddressSuccess) {
        // Collects every position whose id matches the edited address, so all duplicates get
        // replaced, not just the first.
        val index = ArrayList<Int>()
        for (i in 0 until addresses.size) {
            if (addresses[i].userAddressId == event.address.userAddressId) {
                index.add(i)
            }
        }

        for (ii in index) {
            addresses[ii] = event.address
        }
        adapter?.setItems(addresses)
    }

    /**
     * Called by ItemAdapter for each row. The default, edit and delete buttons get the
     * userAddressId as their tag and this activity as their listener, and the row gets the whole
     * Address as its tag.
     */
    private fun bindItem(view: View, address: Address) {
        if (selectMode) {
            view.findViewById<LinearLayout>(R.id.layout_edit).visibility = View.GONE
        }

        view.findViewById<TextView>(R.id.tv_name).text = address.userName
        view.findViewById<TextView>(R.id.tv_address).text = address.name + "  " + address.street
        view.findViewById<TextView>(R.id.tv_phone).text = address.phone
        val def = address.def
        // The def flag chooses the label, color and icon together, marking the current default or
        // offering to set it.
        val text = if (def) {
            resources.getString(R.string.is_default_address)
        } else {
            resources.getString(R.string.set_default_address)
        }
        val color = if (def) {
            resources.getColor(R.color.colorPrimary)
        } else {
            resources.getColor(R.color.text_gray)
        }
        val drawable = if (def) {
            resources.getDrawable(R.mipmap.ic_default_address_2)
        } else {
            resources.getDrawable(R.mipmap.ic_default_address)
        }
        // setCompoundDrawables draws nothing unless the drawable has bounds, so the bounds are set
        // to its natural size.
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        view.findViewById<TextView>(R.id.tv_default).text = text
        view.findViewById<TextView>(R.id.tv_default).setTextColor(color)
        view.findViewById<TextView>(R.id.tv_default).setTag(address.userAddressId)
        view.findViewById<TextView>(R.id.tv_default).setCompoundDrawables(drawable, null, null, null)
        view.findViewById<TextView>(R.id.tv_default).setOnClickListener(this)

        view.findViewById<TextView>(R.id.tv_edit).setTag(address.userAddressId)
        view.findViewById<TextView>(R.id.tv_edit).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_delete).setTag(address.userAddressId)
        view.findViewById<TextView>(R.id.tv_delete).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_delete).visibility = if (selectMode) View.GONE else View.VISIBLE
        view.findViewById<RelativeLayout>(R.id.layout_address).tag = address
        view.findViewById<RelativeLayout>(R.id.layout_address).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Putting the Address into an Intent extra requires it to be Serializable or
                // Parcelable.
                setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra("result_selected_address", v.tag as Address)
                })
                finish()
            }
        })
        view.findViewById<TextView>(R.id.tv_tag).text = address.tag
    }

    private fun setDefaultAddress(id: Int) {
        presenter.setDefaultAddress(id)
    }

    private fun openEditor(id: Int) {
        // Finds the entry with the tapped id and passes the whole Address to the editor in edit
        // mode.
        addresses.forEach {
            if (it.userAddressId == id) {
                val newIntent = Intent(this@AddressActivity, AddNewAddressActivity::class.java)
                // 1: edit mode
                newIntent.putExtra(AddNewAddressActivity.ADDRESS_UI_MODE, AddNewAddressActivity.EDIT_ADDRESS_CODE)
                newIntent.putExtra(AddNewAddressActivity.EDIT_ADDRESS, it)
                startActivity(newIntent)
            }
        }
    }

    // Puts the default address first
    class DefaultFirstComparator<T> : Comparator<T> {
        /**
         * Compares negated def flags: false sorts before true, so an address with def = true gets
         * key false and comes first.
         */
        override fun compare(o1: T, o2: T): Int = compareValues(!(o1 as Address).def, !(o2 as Address).def)
    }

    companion object

}
