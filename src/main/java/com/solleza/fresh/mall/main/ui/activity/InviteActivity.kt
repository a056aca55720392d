/*
 * Presents the friend-invitation page. It fetches invite data over Volley, parses it with fastjson
 * into InviteInfo, and hands it to three tabbed fragments for the ranking, the user's own invites
 * and the rules. The invite button checks that WeChat is installed, then shares a webpage link
 * through ShareSDK whose state parameter carries the user's phone number in Base64. The activity
 * is its own PlatformActionListener, so share results come back to the three callbacks at the end.
 * Browsing time is reported to AnalyticsHelper when the activity is destroyed.
 */
package com.solleza.fresh.mall.main.ui.activity

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.util.Base64
import android.widget.ImageView
import android.widget.TextView
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat
import com.alibaba.fastjson.JSON
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.R as ViewIds
import com.solleza.fresh.mall.baen.InviteInfo
import com.solleza.fresh.mall.common.api.ApiConstants
import com.solleza.fresh.mall.common.helper.AnalyticsHelper
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.home.adapter.HomeFragmentAdapter
import com.solleza.fresh.mall.main.ui.fragment.InviteRankFragment
import com.solleza.fresh.mall.main.ui.fragment.InviteRuleFragment
import com.solleza.fresh.mall.main.ui.fragment.MyInviteFragment
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyClient
import com.solleza.fresh.mall.network.volley.VolleyResponse
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

class InviteActivity : BaseActivity(), PlatformActionListener {

    override fun initData() {
        ImageLoadUtils.loadResourceImage(R.mipmap.bg_invite_1, findViewById<ImageView>(ViewIds.id.iv_bg_1), this)
        ImageLoadUtils.loadResourceImage(R.mipmap.bg_invite_2, findViewById<ImageView>(ViewIds.id.iv_bg_2), this)
        findViewById<ImageView>(ViewIds.id.iv_back).setOnClickListener { finish() }
        // This is a GET with null parameters. Only onSuccess is overridden here, so the tabs are
        // built only after a successful response.
        VolleyClient.getInstance().get(ApiConstants.getInviteInfoUrl(), null, object : ResponseListenerAdapter() {
            override fun onSuccess(response: VolleyResponse) {
                super.onSuccess(response)
                // response.data is parsed as a single JSON object. Its lists must not be null,
                // because showInviteInfo casts each of them to Serializable.
                val inviteInfo = JSON.parseObject(response.data, InviteInfo::class.java)
                showInviteInfo(inviteInfo)
            }
        })
        // Without WeChat, a tap only shows a toast and no share is attempted.
        findViewById<TextView>(ViewIds.id.tv_invite).setOnClickListener {
            if (!ToastUtil.isWechatInstalled(this)) {
                ToastUtil.showToast(this, "未安装微信,无法邀请好友")
                return@setOnClickListener
            }
            shareInvite()
        }
    }

    private fun showInviteInfo(inviteInfo: InviteInfo) {
        // An empty picture skips the load and leaves iv_bg unchanged.
        if (inviteInfo.picture.isNotEmpty()) ImageLoadUtils.loadImageLogged(inviteInfo.picture, findViewById<ImageView>(ViewIds.id.iv_bg), this)
        val fragList = ArrayList<Fragment>()
        val bundle = Bundle()
        // The as Serializable casts throw at runtime if a list is null or not Serializable.
        bundle.putSerializable("KEY_RANK_DATA_LAST_WEEK", inviteInfo.lastWeek as Serializable)
        bundle.putSerializable("KEY_RANK_DATA_THIS_WEEK", inviteInfo.thisWeek as Serializable)
        val rankFragment = InviteRankFragment()
        rankFragment.arguments = bundle

        val inviteFragment = MyInviteFragment()
        val bundle2 = Bundle()
        bundle2.putSerializable("KEY_MY_INVITE_DATA", inviteInfo.inviteList as Serializable)
        inviteFragment.arguments = bundle2
        fragList.add(rankFragment)
        fragList.add(inviteFragment)
        fragList.add(InviteRuleFragment())

        // The titles must stay in the same order as fragList: ranking, my invites, rules.
        val titleList = ArrayList<String>()
        titleList.add("排行榜")
        titleList.add("我的邀请")
        titleList.add("活动规则")

        val fragmentAdapter = HomeFragmentAdapter(supportFragmentManager, fragList, titleList)
        // With three pages, a limit of 3 keeps every fragment alive, so switching tabs never
        // recreates them.
        findViewById<ViewPager>(ViewIds.id.viewPager).offscreenPageLimit = 3
        findViewById<ViewPager>(ViewIds.id.viewPager).adapter = fragmentAdapter
        // The adapter is set before setupWithViewPager so the tabs can be built from it.
        // MODE_FIXED then spreads the three tabs across the full width.
        findViewById<TabLayout>(ViewIds.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(ViewIds.id.viewPager))
        findViewById<TabLayout>(ViewIds.id.tabLayout).tabMode = TabLayout.MODE_FIXED
    }

    override fun getLayoutId(): Int = R.layout.activity_invite


    override fun getTitleText(): String = ""
    override fun onDestroy() {
        // The browse event is tracked with durationSeconds as its duration before super.onDestroy
        // runs.
        AnalyticsHelper.getInstance().trackEventWithDuration(this, "EVENT_USER_BROWSE_INVITE", durationSeconds)
        super.onDestroy()
    }
    private fun shareInvite() {
        val share = Wechat.ShareParams()
        share.setText("好友为您送来示例商城超市【288新手礼包】,点击领取!")
        share.setTitle("288元示例商城新手礼包")
        val wechat = ShareSDK.getPlatform(Wechat.NAME)
        wechat.setPlatformActionListener(this)
        share.setShareType(Platform.SHARE_WEBPAGE)
        // The link is the authorize prefix, then the phone number encoded with Base64.NO_WRAP so
        // that no line break enters the URL, then the #wechat_redirect fragment.
        val sb = StringBuilder()
        sb.append("https://open.weixin.qq.com/connect/oauth2/authorize?appid=YOUR_WECHAT_APP_ID&redirect_uri=http%3A%2F%2Fm.mall.example%2FgiftShare.html&response_type=code&scope=snsapi_userinfo&state=")
        val phone = SessionManager.getInstance().user.phone
        share.setUrl(sb.append(String(Base64.encode(phone.toByteArray(), Base64.NO_WRAP))).append("#wechat_redirect").toString())
        wechat.SSOSetting(true)
        wechat.share(share)
    }
    /**
     * Completion and cancellation are ignored, and only onError reacts.
     */
    override fun onComplete(platform: Platform?, action: Int, hashMap: HashMap<String, Any>?) {

    }

    override fun onError(platform: Platform?, action: Int, throwable: Throwable?) {
        // Only action code 9 produces the not-installed toast, and every other error is ignored.
        // The toast is posted with runOnUiThread so that it is shown on the main thread whichever
        // thread delivers the callback.
        if (action == 9) {
            runOnUiThread { ToastUtil.showToast(this@InviteActivity, "未安装微信,无法邀请好友") }
        }
    }

    override fun onCancel(platform: Platform?, action: Int) {

    }
}
