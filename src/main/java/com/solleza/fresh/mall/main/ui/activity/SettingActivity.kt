/*
 * Settings screen that shows the app version and image-cache size, clears that cache, opens
 * feedback, about, user and address screens, and logs out through LogoutPresenter. Several views
 * share one onClick that dispatches by view id. The user-info and address rows use their own
 * lambdas, which send the user to LoginActivity when SessionManager reports no login. Cache size
 * reading and clearing run on the RxJava io scheduler and post their results to the main thread.
 * The presenter answers with onLoggedOut or onResult.
 */
package com.solleza.fresh.mall.main.ui.activity

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R.id as ViewIds
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.address.ui.activity.AddressActivity
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.main.presenter.LogoutPresenter

class SettingActivity : BaseActivity(), View.OnClickListener, TextView.OnEditorActionListener, PlatformActionListener, LogoutPresenter.LogoutView {

    companion object {
        /**
         * Intent extra name read into fromCompletePhone; the private setter means only this class
         * can reassign it.
         */
        var completePhoneKey = "complete_phone"
            private set
        private val countdownSeconds = 60
    }

    /**
     * Holds "1" or "86" and is flipped by toggleArea.
     */
    private var areaCode = "1"
    private var fromCompletePhone = false
    private var dialog: com.orhanobut.dialogplus.DialogPlus? = null

    private var presenter = LogoutPresenter(this)

    override fun getLayoutId(): Int = R.layout.activity_setting

    override fun getTitleText(): String = getResString(R.string.setting)

    private fun toggleArea(v: View) {
        val tv = v as TextView
        val text = tv.text.toString()
        val cn = resources.getString(R.string.cn)
        // Each click flips the state: a label containing the R.string.cn text switches to code 1
        // with the US label, and any other label switches to 86 with the CN label.
        if (text.contains(cn)) {
            areaCode = "1"
            tv.text = resources.getString(R.string.us_01)
        } else {
            areaCode = "86"
            tv.text = resources.getString(R.string.cn_86)

        }
    }


    private fun loadCacheSize() {
        // If getCacheSize throws, the exception is only printed and nothing is emitted, so the
        // size label keeps its current text.
        rx.Observable.create<String>(object : rx.Observable.OnSubscribe<String> {
            override fun call(subscriber: rx.Subscriber<in String>) {
                try {
                    subscriber.onNext(ToastUtil.getCacheSize(applicationContext,"/bj/picCache"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(object : rx.Observer<String> {
            fun showCacheSize(cacheSize: String) {
                findViewById<TextView>(R.id.tv_cache_size).text = cacheSize
            }

            override fun onCompleted() {

            }

            override fun onError(e: Throwable) {

            }

            override fun onNext(t: String) {
                showCacheSize(t)
            }
        })
    }

    private fun clearCache() {
        rx.Observable.create<Boolean>(object : rx.Observable.OnSubscribe<Boolean> {
            override fun call(subscriber: rx.Subscriber<in Boolean>) {
                ToastUtil.clearCache(applicationContext, "/bj/picCache")
                // After the cache is cleared, onCleared shows a toast and blanks the size label
                // instead of measuring the cache again.
                subscriber.onNext(true)
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(object :rx.Observer<Boolean>{
            fun onCleared(b: Boolean) {
                ToastUtil.showToast(this@SettingActivity, getResString(R.string.clear_cache_done))
                findViewById<TextView>(R.id.tv_cache_size).setText("")
            }
            override fun onCompleted() {

            }

            override fun onError(e: Throwable) {

            }

            override fun onNext(t: Boolean) {
                onCleared(t)
            }

        })
    }

    private fun hideLogoutIfGuest() {
        // A null user counts as a guest, and the logout row is removed from the layout.
        if (SessionManager.getInstance().user == null) {
            findViewById<View>(R.id.tv_logout).visibility = View.GONE
        }
    }

    /**
     * Reached from the tv_logout click, which calls logout. Shows the logout message and
     * returns to MainActivity.
     */
    override fun onLoggedOut() {
        ToastUtil.showToast(this, getResString(R.string.logout_success))
        // finish() removes this screen, so pressing back from MainActivity does not return to the
        // settings screen.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onResult(msg: String) {
        ToastUtil.showToast(this, msg)
    }

    override fun initData() {
        // 监听器
        presenter = LogoutPresenter(this)
        findViewById<View>(R.id.tv_logout).setOnClickListener(this)
        findViewById<View>(R.id.tv_feedback).setOnClickListener(this)
        findViewById<View>(R.id.layout_about).setOnClickListener(this)
        findViewById<View>(R.id.layout_clean_cache).setOnClickListener(this)
        findViewById<View>(R.id.tv_logout).setOnClickListener(this)

        val tvVersion = findViewById<TextView>(R.id.tv_version)
        val packageInfo = this.let { ToastUtil.getPackageInfo(it) }
        // For example, a versionName of "1.2.0" is shown as "v 1.2.0".
        tvVersion.text = String.format("v %s", packageInfo!!.versionName)
        hideLogoutIfGuest()
        loadCacheSize()

        // Defaults to false when the launching intent has no such extra.
        fromCompletePhone = getIntent().getBooleanExtra(completePhoneKey, false)
        findViewById<TextView>(ViewIds.tv_user_info).setOnClickListener {
            // A logged-in user opens UserActivity; anyone else gets LoginActivity with the
            // activity_in and activity_keep transition.
            if (SessionManager.getInstance().isLoggedIn()){
                startActivity(Intent(this, UserActivity::class.java))
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
                overridePendingTransition(R.anim.activity_in, R.anim.activity_keep)
            }
        }
        findViewById<TextView>(ViewIds.tv_address).setOnClickListener {
            // Uses the same login check as the user-info row but opens LoginActivity without the
            // custom transition.
            if (!SessionManager.getInstance().isLoggedIn()){
                startActivity(Intent(this, LoginActivity::class.java))
            } else {
                intent = Intent(this, AddressActivity::class.java)
                startActivity(intent)
            }

        }
    }

    override fun onCancel(platform: Platform, action: Int) {

    }

    override fun onClick(v: View) {
        // Ids without a branch fall into the empty else, so clicks on them do nothing.
        when (v.id) {
            R.id.tv_area -> toggleArea(v)
            R.id.layout_clean_cache -> clearCache()
            R.id.tv_feedback -> startActivity(Intent(this, UserFeedBackActivity::class.java))
            R.id.layout_about -> startActivity(Intent(this, AboutActivity::class.java))
            // The presenter receives the activity and replies through onLoggedOut on success or
            // onResult with a message.
            R.id.tv_logout -> presenter.logout(this)
            R.id.tv_cancel -> dialog!!.dismiss()
            else -> {
            }
        }
    }

    override fun onComplete(platform: Platform, action: Int, hashMap: HashMap<String, Any>) {
        // The WeChat id and token from ShareSDK's platform db are passed to the presenter's
        // onWechatAuthorized.
        val userId = platform.db.userId
        val token = platform.db.token
        presenter.onWechatAuthorized(userId, token)
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent): Boolean {
        // The Done action hides the keyboard and returns true to consume the event; any other
        // action returns false and keeps its default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            this.hideKeyboard()
            return true
        }
        return false
    }

    override fun onError(platform: Platform, action: Int, throwable: Throwable) {

    }
}
