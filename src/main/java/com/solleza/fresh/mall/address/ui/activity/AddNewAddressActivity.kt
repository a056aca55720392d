/*
 * A form screen that creates a new delivery address or edits an existing one, chosen by the mode
 * and the optional Address passed in the launching intent. initData sets up the form, the four tag
 * buttons, the city dialog and the map picker. The submit button then calls addAddress or
 * updateAddress according to uiMode. The fields addressTag and selectedPlace hold the user's
 * choices between those callbacks, and selectedPlace is set by onActivityResult when the map
 * screen returns a Place. Both submit paths check the text fields, build a parameter map, POST it
 * through VolleyClient, and close the screen on success.
 */
package com.solleza.fresh.mall.address.ui.activity

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.orhanobut.dialogplus.ViewHolder
import com.orhanobut.hawk.Hawk
import com.solleza.common.utils.DialogUtil
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.R as ViewIds
import com.solleza.fresh.mall.baen.Address
import com.solleza.fresh.mall.baen.CityServer
import com.solleza.fresh.mall.baen.Place
import com.solleza.fresh.mall.common.api.ApiConstants
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyClient
import com.solleza.fresh.mall.network.volley.VolleyResponse

class AddNewAddressActivity : BaseActivity() {
    /**
     * Holds ADD_NEW_ADDRESS (0) or EDIT_ADDRESS_CODE (1). Any other value gives an empty title and
     * makes the submit button do nothing.
     */
    private var uiMode: Int = 0
    /**
     * The tag sent with both requests. It starts as the first type button's tag and is changed
     * only by the type buttons or by fillForm.
     */
    private var addressTag: String = "家"
    /**
     * Null until the map screen returns a Place. Adding requires it, while updating falls back to
     * the edited address's own location fields when it is null.
     */
    private var selectedPlace: Place? = null
    /**
     * The address being edited, taken from the EDIT_ADDRESS extra. It is null when none was
     * passed.
     */
    private var address: Address? = null

    /**
     * Resets all four type views to gray text and the gray outline, then paints only the given
     * view in the primary colour, so one tag at most looks selected. It changes appearance only,
     * and callers set addressTag themselves.
     */
    private fun highlightType(view: TextView) {
        findViewById<TextView>(ViewIds.id.tv_type_1).setTextColor(resources.getColor(R.color.text_gray))
        findViewById<TextView>(ViewIds.id.tv_type_2).setTextColor(resources.getColor(R.color.text_gray))
        findViewById<TextView>(ViewIds.id.tv_type_3).setTextColor(resources.getColor(R.color.text_gray))
        findViewById<TextView>(ViewIds.id.tv_type_4).setTextColor(resources.getColor(R.color.text_gray))

        findViewById<TextView>(ViewIds.id.tv_type_1).background = resources.getDrawable(R.drawable.gray_btn_bg_empty_radius)
        findViewById<TextView>(ViewIds.id.tv_type_2).background = resources.getDrawable(R.drawable.gray_btn_bg_empty_radius)
        findViewById<TextView>(ViewIds.id.tv_type_3).background = resources.getDrawable(R.drawable.gray_btn_bg_empty_radius)
        findViewById<TextView>(ViewIds.id.tv_type_4).background = resources.getDrawable(R.drawable.gray_btn_bg_empty_radius)

        view.setTextColor(resources.getColor(R.color.colorPrimary))
        view.background = resources.getDrawable(R.drawable.primary_bg_empty_radius)
    }

    // Fills the form with the address being edited.
    private fun fillForm() {
        findViewById<EditText>(ViewIds.id.et_name).setText(address?.userName)
        findViewById<EditText>(ViewIds.id.et_phone).setText(address?.phone)
        findViewById<EditText>(ViewIds.id.et_street).setText(address?.street)
        findViewById<TextView>(ViewIds.id.tv_address_name).text = address?.name

        // Maps the stored tag to its button; for example, a tag of "公司" selects tv_type_3. A null
        // or unknown tag gives null, so no button is highlighted.
        val typeView: TextView? = when (address?.tag) {
            "家" -> findViewById<TextView>(ViewIds.id.tv_type_1)
            "学校" -> findViewById<TextView>(ViewIds.id.tv_type_2)
            "公司" -> findViewById<TextView>(ViewIds.id.tv_type_3)
            "其他" -> findViewById<TextView>(ViewIds.id.tv_type_4)
            else -> null
        }
        // The tag is copied only when it matched a button, which keeps addressTag one of the four
        // known values.
        if (typeView != null) {
            addressTag = address?.tag ?: addressTag
        }
        typeView?.setTextColor(resources.getColor(R.color.colorPrimary))
        typeView?.background = resources.getDrawable(R.drawable.primary_bg_empty_radius)

        findViewById<TextView>(ViewIds.id.tv_commit).text = "修改地址"
        findViewById<TextView>(ViewIds.id.tv_city_name).text = address?.city
    }

    /**
     * Checks name, phone and street in that order and stops at the first empty one with a prompt.
     * Editing requires a non-null address with a non-null userAddressId, because `!!` throws
     * otherwise.
     */
    private fun updateAddress() {
        if (findViewById<EditText>(ViewIds.id.et_name).text.toString().isEmpty()) {
            ToastUtil.showToast(this, "请填写收货人姓名")
            return
        }

        if (findViewById<EditText>(ViewIds.id.et_phone).text.toString().isEmpty()) {
            ToastUtil.showToast(this, "请填写手机")
            return
        }

        if (findViewById<EditText>(ViewIds.id.et_street).text.toString().isEmpty()) {
            ToastUtil.showToast(this, "请填写门牌号")
            return
        }

        val params = mapOf<String, Any>("userName" to findViewById<EditText>(ViewIds.id.et_name).text.toString(), "userAddressId" to address?.userAddressId!!,
                "phone" to findViewById<EditText>(ViewIds.id.et_phone).text.toString(), "street" to findViewById<EditText>(ViewIds.id.et_street).text.toString(),
                "tag" to addressTag,
                if (selectedPlace == null) "address" to address?.address!! else "address" to selectedPlace?.address!!,
                if (selectedPlace == null) "placeId" to address?.placeId!! else "placeId" to selectedPlace?.id!!,
                if (selectedPlace == null) "lat" to address?.lat!!.toString() else "lat" to selectedPlace?.lat!!.toString(),
                if (selectedPlace == null) "lng" to address?.lng!!.toString() else "lng" to selectedPlace?.lng!!.toString(),
                if (selectedPlace == null) "name" to address?.name!! else "name" to selectedPlace?.name!!)

        // On success a toast is shown and finish() closes the form. On failure the server message
        // is shown and the form stays open with its input.
        VolleyClient.getInstance().post(ApiConstants.ApiUrls.updateAddressUrl(), params,
                object : ResponseListenerAdapter() {
                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        ToastUtil.showToast(this@AddNewAddressActivity, "成功修改地址")
                        finish()
                    }

                    override fun onFailure(errorCode: Int, message: String) {
                        super.onFailure(errorCode, message)
                        ToastUtil.showToast(this@AddNewAddressActivity, message)
                    }
                })

    }

    /**
     * The place is checked before the text fields, so a missing place is reported first. All
     * location values come from selectedPlace, and no userAddressId is sent, unlike in the update
     * request.
     */
    private fun addAddress() {
        if (selectedPlace == null) {
            ToastUtil.showToast(this, "请选择小区")
            return
        }

        if (findViewById<EditText>(ViewIds.id.et_name).text.toString().isEmpty()) {
            ToastUtil.showToast(this, "请填写收货人姓名")
            return
        }

        if (findViewById<EditText>(ViewIds.id.et_phone).text.toString().isEmpty()) {
            ToastUtil.showToast(this, "请填写手机")
            return
        }

        if (findViewById<EditText>(ViewIds.id.et_street).text.toString().isEmpty()) {
            ToastUtil.showToast(this, "请填写门牌号")
            return
        }

        val params = mapOf<String, Any>("userName" to findViewById<EditText>(ViewIds.id.et_name).text.toString(), "phone" to findViewById<EditText>(ViewIds.id.et_phone).text.toString(),
                "street" to findViewById<EditText>(ViewIds.id.et_street).text.toString(), "tag" to addressTag,
                "address" to selectedPlace?.address!!, "placeId" to selectedPlace?.id!!, "lat" to selectedPlace?.lat!!.toString(),
                "lng" to selectedPlace?.lng!!.toString(), "name" to selectedPlace?.name!!)
        VolleyClient.getInstance().post(ApiConstants.ApiUrls.addAddressUrl(), params,
                object : ResponseListenerAdapter() {
                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        ToastUtil.showToast(this@AddNewAddressActivity, "成功添加地址")
                        finish()
                    }

                    override fun onFailure(errorCode: Int, message: String) {
                        super.onFailure(errorCode, message)
                        ToastUtil.showToast(this@AddNewAddressActivity, message)
                    }
                })
    }

    /**
     * The title depends only on uiMode, which initData sets.
     */
    override fun getTitleText(): String {
        return when (uiMode) {
            ADD_NEW_ADDRESS -> "新增地址"
            EDIT_ADDRESS_CODE -> "编辑地址"
            else -> ""
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_add_new_address
    }

    override fun initData() {
        // A missing extra defaults to add mode, and a missing EDIT_ADDRESS extra leaves address
        // null.
        uiMode = intent.getIntExtra(ADDRESS_UI_MODE, ADD_NEW_ADDRESS)
        address = intent.getSerializableExtra(EDIT_ADDRESS) as Address?

        findViewById<TextView>(ViewIds.id.tv_commit).setOnClickListener {
            // uiMode is read at click time, but it is only assigned once above.
            when (uiMode) {
                ADD_NEW_ADDRESS -> {
                    addAddress()
                }
                EDIT_ADDRESS_CODE -> {
                    updateAddress()
                }
            }
        }

        // Each type button highlights itself and sets its matching tag, so the look and addressTag
        // change together.
        findViewById<TextView>(ViewIds.id.tv_type_1).setOnClickListener {
            findViewById<TextView>(ViewIds.id.tv_type_1).let {
                highlightType(it)
                addressTag = "家"
            }
        }
        findViewById<TextView>(ViewIds.id.tv_type_2).setOnClickListener {
            findViewById<TextView>(ViewIds.id.tv_type_2).let {
                highlightType(it)
                addressTag = "学校"
            }

        }
        findViewById<TextView>(ViewIds.id.tv_type_3).setOnClickListener {
            findViewById<TextView>(ViewIds.id.tv_type_3).let {
                highlightType(it)
                addressTag = "公司"
            }
        }
        findViewById<TextView>(ViewIds.id.tv_type_4).setOnClickListener {
            findViewById<TextView>(ViewIds.id.tv_type_4).let {
                highlightType(it)
                addressTag = "其他"
            }
        }

        // The edit title below depends on whether an address was passed, separately from uiMode.
        // Without an address, the first button is highlighted to match the initial addressTag, and
        // the city comes from the CityServer cached by Hawk.
        if (address != null) {
            fillForm()
            titleView.text = "编辑地址"
            findViewById<TextView>(ViewIds.id.tv_city_name).text = address?.city
        } else {
            findViewById<TextView>(ViewIds.id.tv_type_1).let {
                highlightType(it)
            }
            findViewById<TextView>(ViewIds.id.tv_city_name).text = (Hawk.get<CityServer>("HAWK_KEY_CITY_DATA")).cityName
        }

        findViewById<TextView>(ViewIds.id.tv_address_name).setOnClickListener {
            // Request code 1001 is the one onActivityResult handles. KEY_TARGET_CITY is added only
            // when the shown city differs from the cached city; for example, showing 厦门市 while 福州市
            // is cached sends 厦门市.
            startActivityForResult(Intent(this, MapActivity::class.java)
                    .putExtra("KEY_FROM_ACTIVITY", "AddNewAddressActivity")
                    .apply {
                        if (findViewById<TextView>(ViewIds.id.tv_city_name).text != Hawk.get<CityServer>("HAWK_KEY_CITY_DATA").cityName) {
                            putExtra("KEY_TARGET_CITY", findViewById<TextView>(ViewIds.id.tv_city_name).text)
                        }
                    }, 1001)
        }

        // A bottom dialog offering three fixed cities, built once and reused on each tap. The
        // chosen city is only displayed and passed to the map picker; neither request sends it.
        val dialog = DialogUtil.buildDialog(this,
                ViewHolder(R.layout.dialog_select_city),
                Gravity.BOTTOM)

        dialog.holderView.findViewById<View>(R.id.tv_fuzhou).setOnClickListener {
            findViewById<TextView>(ViewIds.id.tv_city_name).text = "福州市"
            dialog.dismiss()
        }

        dialog.holderView.findViewById<View>(R.id.tv_xiamen).setOnClickListener {
            findViewById<TextView>(ViewIds.id.tv_city_name).text = "厦门市"
            dialog.dismiss()
        }

        dialog.holderView.findViewById<View>(R.id.tv_zhangzhou).setOnClickListener {
            findViewById<TextView>(ViewIds.id.tv_city_name).text = "漳州市"
            dialog.dismiss()
        }

        findViewById<TextView>(ViewIds.id.tv_city_name).setOnClickListener { dialog.show() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for request 1001 is handled. A missing "place" extra keeps the earlier
        // selectedPlace.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1001 -> {
                    val place = data?.getSerializableExtra("place")
                    if (place != null) {
                        selectedPlace = place as Place
                    }
                    // The label follows selectedPlace, so it shows empty text if no place was ever
                    // picked.
                    findViewById<TextView>(ViewIds.id.tv_address_name).text = selectedPlace?.name
                }
            }
        }
    }

    /**
     * Callers put ADDRESS_UI_MODE with one of the two mode codes, and for editing they also put
     * EDIT_ADDRESS with a Serializable Address.
     */
    companion object {

        const val ADDRESS_UI_MODE = "address_ui_mode"

        const val ADD_NEW_ADDRESS = 0

        const val EDIT_ADDRESS = "edit_address"

        const val EDIT_ADDRESS_CODE = 1

    }
}
