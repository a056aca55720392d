/*
 * Lists the user's red packets and lets each one be turned into an order, sent as a group packet,
 * or forwarded through WeChat. initData sets up the RecyclerView, loads the list through
 * HongbaoListCallback and registers with EventBus, so HongbaoUpdate events reload the list;
 * onDestroy unregisters. bindHongbao fills each row, and on a send tap it stores that row's packet
 * in the shared hongbao field, which showSendDialog and shareHongbao then read. A "BUY" packet
 * goes through the count dialog and receiveHongbao before it is shared, while a "PRESENT" packet
 * is shared straight away.
 */
package com.solleza.fresh.mall.seafood.ui.fragment

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat
import com.orhanobut.dialogplus.ViewHolder
import com.solleza.common.callback.ActionCallback
import com.solleza.common.callback.ModelCallback
import com.solleza.common.utils.DialogUtil
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.Hongbao
import com.solleza.fresh.mall.common.adapter.ItemAdapter
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.ui.BaseFragment
import com.solleza.fresh.mall.event.HongbaoUpdate
import com.solleza.fresh.mall.seafood.HongbaoOrderApi
import com.solleza.fresh.mall.seafood.ui.activity.ConfirmOrderByHBActivity
import java.io.Serializable
import kotlinx.android.synthetic.main.fragment_hongbao_list.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class HongbaoSendFragment : BaseFragment(), PlatformActionListener {

    /**
     * Holds the packet from the most recent send tap. showSendDialog and shareHongbao read this
     * field, so it must be set before either one runs. It starts as an empty Hongbao.
     */
    private var hongbao = Hongbao()

    /**
     * Number of packets chosen in the dialog; 3 is the lowest value the minus button allows.
     */
    private var hongbaoCount = 3

    override fun getTitle(): String {
        return ""
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_hongbao_list
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun initData() {
        // The cast is to a non-null RecyclerView, so rootView must already be inflated.
        val recyclerView = rootView?.findViewById<View>(R.id.recyclerView) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.requestFocus()

        HongbaoOrderApi().loadHongbaos(HongbaoListCallback(this, recyclerView))

        // This registration pairs with the unregister in onDestroy.
        EventBus.getDefault().register(this)
    }

    private fun bindHongbao(view: View, item: Hongbao) {

        view.findViewById<TextView>(R.id.tv_send_hongbao).setOnClickListener {
            showSendDialog()
        }

        view.findViewById<TextView>(R.id.tv_name).text = item.redPacketName
        // The value and unit are joined with no separator; for example, realQuantity 5 and
        // attrSpec "kg" give the label followed by "5kg".
        view.findViewById<TextView>(R.id.tv_num).text = "数量: " + item.realQuantity + item.attrSpec
        ImageLoadUtils.loadImageOrPlaceholder(item.picture, view.findViewById<ImageView>(R.id.iv_pic), activity)

        view.findViewById<TextView>(R.id.tv_create_order).setOnClickListener {
            val intent = Intent(context, ConfirmOrderByHBActivity::class.java)
            // Hongbao must implement Serializable or this cast throws.
            intent.putExtra("KEY_HONGBAO", item as Serializable)
            startActivity(intent)
        }

        view.findViewById<TextView>(R.id.tv_send_hongbao).setOnClickListener {
            // The packet is stored first because the dialog and share code read the field, not the
            // item.
            hongbao = item
            // For any source other than "BUY" or "PRESENT", the tap only stores the packet.
            when (item.source) {
                "BUY" -> showSendDialog()
                "PRESENT" -> {
                    shareHongbao()
                }
            }
        }

        // The button label and status depend on source, and any other source leaves both texts
        // unchanged.
        when (item.source) {
            "BUY" -> {
                view.findViewById<TextView>(R.id.tv_send_hongbao).text = "发红包"
                view.findViewById<TextView>(R.id.tv_status).text = ""
            }
            "PRESENT" -> {
                view.findViewById<TextView>(R.id.tv_send_hongbao).text = "转发红包"

                // A present packet whose fromUser equals userId is one this user sent, so it is
                // marked as sent and waiting to be claimed.
                if (item.userId == item.fromUser) {
                    view.findViewById<TextView>(R.id.tv_status).text = "已发送，待领取"
                } else {
                    view.findViewById<TextView>(R.id.tv_status).text = ""
                }
            }
        }

    }

    private fun showSendDialog() {
        // Reset so that every opening starts at 3, whatever count was chosen last time.
        hongbaoCount = 3

        val dialog = DialogUtil.buildDialog(
                context,
                ViewHolder(R.layout.dialog_send_hongbao),
                Gravity.BOTTOM
        )

        dialog.show()

        dialog.holderView.findViewById<View>(R.id.iv_close).setOnClickListener {
            dialog.dismiss()
        }

        dialog.holderView.findViewById<View>(R.id.iv_add_d).setOnClickListener {
            // There is no upper bound. Once the count is above 3, the minus icon switches to its
            // active look.
            hongbaoCount++
            (dialog.holderView.findViewById<View>(R.id.iv_minus_d) as ImageView).setImageResource(R.mipmap.ic_minus)
            (dialog.holderView.findViewById<View>(R.id.tv_num_d) as TextView).text = hongbaoCount.toString()
        }

        dialog.holderView.findViewById<View>(R.id.iv_minus_d).setOnClickListener {
            // The count never drops below 3. At 4, a tap gives 3 and swaps in the ic_minus_2 icon;
            // at 3, a tap only sets that icon and text again.
            if (hongbaoCount > 3) {
                hongbaoCount--
            }
            if (hongbaoCount == 3) {
                (dialog.holderView.findViewById<View>(R.id.iv_minus_d) as ImageView).setImageResource(R.mipmap.ic_minus_2)
            } else {
                (dialog.holderView.findViewById<View>(R.id.iv_minus_d) as ImageView).setImageResource(R.mipmap.ic_minus)
            }
            (dialog.holderView.findViewById<View>(R.id.tv_num_d) as TextView).text = hongbaoCount.toString()
        }

        dialog.holderView.findViewById<View>(R.id.tv_send_d).setOnClickListener {
            // Sends the stored packet number with the chosen count, and the dialog stays open if
            // the call fails.
            HongbaoOrderApi().receiveHongbao(
                    hongbao.redPacketNo, hongbaoCount,
                    object : ActionCallback {
                        // The list is reloaded by calling the subscriber method directly rather
                        // than by posting the event. Then the WeChat share opens and the dialog
                        // closes.
                        override fun onSuccess() {
                            updateHongbaoList(HongbaoUpdate())
                            shareHongbao()
                            dialog.dismiss()
                        }

                        override fun onFailure(message: String) {
                            ToastUtil.showToast(activity, message)
                        }
                    }
            )
        }

        (dialog.holderView.findViewById<View>(R.id.tv_name_d) as TextView).text = hongbao.redPacketName
        // The picture comes from the packet's nested goods, whereas the row uses the packet's own
        // picture.
        val picture = hongbao.goods.picture
        ImageLoadUtils.loadImageOrPlaceholder(picture, dialog.holderView.findViewById<View>(R.id.iv_pic_d) as ImageView, activity)

    }

    private fun shareHongbao() {
        val sp = Wechat.ShareParams()
        sp.setText("好友为您送来示例商城海鲜红包,点击领取!")
        sp.setTitle("新春快乐，海鲜红包")

        val wechat = ShareSDK.getPlatform(Wechat.NAME)
        // Share results come back to this fragment's PlatformActionListener methods.
        wechat.setPlatformActionListener(this)

        // The link carries "redPacketNo/token" encoded as Base64
        val linkId = "${hongbao.redPacketNo}/${hongbao.token}"
        sp.setShareType(Platform.SHARE_WEBPAGE)
        // NO_WRAP keeps the Base64 output free of line breaks so that it fits in the query string;
        // the id is encoded from its UTF-8 bytes.
        sp.setUrl("http://m.shop.example/bonusReceive.html?id=${Base64.encode(linkId.toByteArray(), Base64.NO_WRAP).toString(Charsets.UTF_8)}")
        wechat.SSOSetting(true)

        wechat.share(sp)
    }

    /**
     * The share outcome is ignored: complete, error and cancel all do nothing, so a cancelled
     * share does not undo receiveHongbao.
     */
    override fun onComplete(platform: Platform, i: Int, hashMap: HashMap<String, Any>) {

    }

    override fun onError(platform: Platform, i: Int, throwable: Throwable) {

    }

    override fun onCancel(platform: Platform, i: Int) {

    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
    }

    /**
     * EventBus calls this for each posted HongbaoUpdate, and it is also called directly after a
     * successful send. It looks up the RecyclerView again each time, so the view must still exist.
     */
    @Subscribe
    fun updateHongbaoList(event: HongbaoUpdate) {
        val recyclerView = rootView?.findViewById<View>(R.id.recyclerView) as RecyclerView
        HongbaoOrderApi().loadHongbaos(HongbaoUpdateCallback(this, recyclerView))
    }

    /**
     * Handles reloads and behaves the same as HongbaoListCallback.
     */
    class HongbaoUpdateCallback(
            private val fragment: HongbaoSendFragment,
            private val recyclerView: RecyclerView
    ) : ModelCallback<List<Hongbao>> {
        override fun onSuccess(t: List<Hongbao>) {

            if (t.isEmpty()) {
                fragment.tv_empty?.visibility = View.VISIBLE
            } else {
                fragment.tv_empty?.visibility = View.GONE
            }

            // A new adapter replaces the old one, so every row is bound again through bindHongbao.
            recyclerView.adapter = ItemAdapter(R.layout.item_seafood_hongbao, t, { view, data ->
                fragment.bindHongbao(view, data)
            }, null)
        }

        /**
         * After a failed reload the old rows stay and only the message is shown.
         */
        override fun onFailure(message: String) {
            ToastUtil.showToast(fragment.context, message)
        }
    }

    /**
     * Handles the first load, started from initData.
     */
    class HongbaoListCallback(
            private val fragment: HongbaoSendFragment,
            private val recyclerView: RecyclerView
    ) : ModelCallback<List<Hongbao>> {
        override fun onSuccess(t: List<Hongbao>) {

            if (t.isEmpty()) {
                fragment.tv_empty?.visibility = View.VISIBLE
            } else {
                fragment.tv_empty?.visibility = View.GONE
            }

            recyclerView.adapter = ItemAdapter(R.layout.item_seafood_hongbao, t, { view, data ->
                fragment.bindHongbao(view, data)
            }, null)
        }

        override fun onFailure(message: String) {
            ToastUtil.showToast(fragment.context, message)
        }
    }

}
