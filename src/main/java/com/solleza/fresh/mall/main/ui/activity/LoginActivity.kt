/*
 * Phone-and-SMS-code login screen with a WeChat alternative, where every server call goes through
 * LoginPresenter and comes back through the LoginView callbacks below. Phone login validates the
 * fields, calls sendCode or login, and runs a 60-second resend countdown. WeChat login asks
 * ShareSDK for the user. onComplete caches the account's id, token, name and icon in fields, then
 * calls wechatLogin. The presenter's yes/no answer in onResult(Boolean) either registers at once
 * or opens a bind-phone dialog that reuses those cached fields, so onComplete must run before
 * either path. onSuccess posts LoginSuccess and closes the screen.
 */
package com.solleza.fresh.mall.main.ui.activity

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R.id as ViewIds
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.event.LoginSuccess
import com.solleza.fresh.mall.main.presenter.LoginPresenter
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import rx.Observer

/**
 * 登录界面
 */
class LoginActivity : BaseActivity() , PlatformActionListener, LoginPresenter.LoginView{
    /**
     * The dismissal is posted with runOnUiThread so it runs on the main thread whichever thread
     * ShareSDK calls back on.
     */
    override fun onCancel(platform: Platform, action: Int) {
        runOnUiThread { loadingDialog.dismiss() }
    }

    override fun onComplete(platform: Platform, action: Int, hashMap: HashMap<String, Any>) {

        // These values are kept in fields because onResult(Boolean) and the bind dialog send them
        // again later. The loading dialog stays up until onResult(Boolean) dismisses it.
        userId = platform.db.userId
        token = platform.db.token
        userName = platform.db.userName
        userIcon = platform.db.userIcon


        presenter.wechatLogin(userId, token)

    }

    override fun onError(platform: Platform, action: Int, throwable: Throwable?) {
        runOnUiThread { loadingDialog.dismiss() }
    }

    /**
     * Stays null until showBindPhoneDialog inflates the dialog; it then points at the dialog's
     * phone field, not the screen's et_phone.
     */
    private var phoneEdit: EditText? = null

    private var codeEdit: EditText? = null

    override fun getLayoutId(): Int = R.layout.activity_login

    override fun getTitleText(): String = "登录"

    /**
     * Built with this activity as its view, so results come back through onSuccess, onResult and
     * onCodeSent.
     */
    private val presenter = LoginPresenter(this)

    override fun hasOverlay(): Boolean {
        return true;
    }

    override fun initData() {
        findViewById<TextView>(ViewIds.tv_get_sms_code).setOnClickListener { requestSmsCode() }
        findViewById<TextView>(ViewIds.tv_login).setOnClickListener { submitLogin() }
        findViewById<TextView>(ViewIds.tv_wechat_login).setOnClickListener { loginWithWechat(); }

        findViewById<TextView>(ViewIds.tv_rule).setOnClickListener { startActivity(Intent(this, ProtocolActivity::class.java)) }
        overlay.addEditText(findViewById<EditText>(ViewIds.et_code))
    }

    /**
     * 弹出绑定手机号对话框
     */
    private fun showBindPhoneDialog() {
        val config = com.orhanobut.dialogplus.ViewHolder(R.layout.dialog_bind_phone)
        val dialogBuilder = com.orhanobut.dialogplus.DialogPlus.newDialog(this)
                .setContentHolder(config).setCancelable(true).setGravity(Gravity.CENTER).create()
        config.inflatedView.findViewById<View>(R.id.tv_send_message).setOnClickListener(
                object :View.OnClickListener{
                    override fun onClick(v: View) {
                        // Only empty input is rejected here; unlike requestSmsCode, any non-empty
                        // number is sent without an 11-character check.
                        if (phoneEdit?.text.toString().length == 0){
                            ToastUtil.showToast(this@LoginActivity, "请输入手机号码")
                        } else {
                            presenter.sendCode(phoneEdit?.text.toString())
                        }
                    }
                })
        // These lookups run before dialogBuilder.show(), so both fields are set before either
        // button can be clicked.
        phoneEdit = config.inflatedView.findViewById<View>(R.id.et_phone) as EditText
        codeEdit = config.inflatedView.findViewById<View>(R.id.et_code) as EditText
        config.inflatedView.findViewById<View>(R.id.tv_bind).setOnClickListener (object:View.OnClickListener{
            override fun onClick(v: View) {
                // Binding sends the WeChat identity cached by onComplete together with the phone
                // and code typed into the dialog.
                presenter.register(userId, token, userName, userIcon, phoneEdit?.text.toString(), codeEdit?.text.toString())
            }
        })
        config.inflatedView.findViewById<View>(R.id.tv_cancel_bind).setOnClickListener(CancelBindClickListener(dialogBuilder));
        dialogBuilder.show()
    }

    /**
     * A nested class without inner, so it holds only the dialog and no reference to the activity.
     */
    private class CancelBindClickListener constructor(dialog: com.orhanobut.dialogplus.DialogPlus) : android.view.View.OnClickListener {

        private var dialog: com.orhanobut.dialogplus.DialogPlus? = null

        init {
            this.dialog = dialog
        }

        override fun onClick(v: android.view.View) {
            dialog!!.dismiss()
        }
    }

    private fun loginWithWechat() {
        val installed = ToastUtil.isWechatInstalled(this)
        if (!installed) {
            ToastUtil.showToast(this, "未安装微信,无法使用微信登录")
        } else {
            val weChat = ShareSDK.getPlatform(Wechat.NAME)
            weChat.setPlatformActionListener(this)
            weChat.SSOSetting(true)
            // showUser(null) starts authorization. Its outcome arrives in onComplete, onError or
            // onCancel, which either continue the login or dismiss the loading dialog shown next.
            weChat.showUser(null)
            loadingDialog.show()
        }
    }

    /**
     * The cached WeChat identity; empty strings until onComplete fills them.
     */
    private var userId:String = ""
    private var token:String = ""
    private var userName:String = ""
    private var userIcon:String = ""
    /**
     * 请求短信验证码
     */
    private fun requestSmsCode() {
        val phone = findViewById<EditText>(ViewIds.et_phone).text.toString()
        // Only a number of exactly 11 characters passes, and empty input also fails this length
        // test.
        if (phone.length == 0 || phone.length != 11) {
            ToastUtil.showToast(this, "请输入正确的手机号码")
        } else {
            presenter.sendCode(phone)
            findViewById<TextView>(ViewIds.tv_get_sms_code).isEnabled = false
            // 60秒内冷却
            rx.Observable.interval(1, TimeUnit.SECONDS).take(60).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(object : Observer<Any> {
                fun onTick(l: Long) {
                    // Tick 0 shows 59 and tick 58 shows 1. The last tick, 59, gives 0, which
                    // restores the label and re-enables the button.
                    val cdValue = (60 - l - 1).toInt()
                    if (cdValue == 0) {
                        findViewById<TextView>(ViewIds.tv_get_sms_code).setText(getResString(R.string.get_code))
                        findViewById<TextView>(ViewIds.tv_get_sms_code).isEnabled = true
                    } else {
                        findViewById<TextView>(ViewIds.tv_get_sms_code).setText(String.format(getResString(R.string.cool_down_text), cdValue))
                    }
                }

                override fun onCompleted() {

                }

                override fun onError(e: Throwable) {

                }

                override fun onNext(t: Any) {
                    // Values from interval are Longs; the cast is needed because the observer is
                    // typed as Any.
                    onTick(t as Long)
                }
            })
        }
    }


    /**
     * 提交登录
     */
    private fun submitLogin() {
        val phone = findViewById<EditText>(ViewIds.et_phone).text.toString()
        val code = findViewById<EditText>(ViewIds.et_code).text.toString()
        // Applies the same 11-character rule as requestSmsCode and also requires a non-empty code.
        if (phone.length == 0 || phone.length != 11 || code.length == 0) {
            ToastUtil.showToast(this, "请输入正确的手机号码和验证码")
        } else {
            // do request login
            presenter.login(phone,code)
        }
    }


    override fun onSuccess() {
        // Posts to the default EventBus for any LoginSuccess subscribers before closing the
        // screen.
        EventBus.getDefault().post(LoginSuccess())
        finish()
    }

    override fun onResult(msg: String) {
        ToastUtil.showToast(this, msg)
    }

    /**
     * The answer to wechatLogin. true registers straight away with empty phone and code; false
     * asks the user to bind a phone first.
     */
    override fun onResult(succeed: Boolean) {
        loadingDialog.dismiss()
        if (succeed){
            presenter.register(userId, token, userName, userIcon, "", "")
        } else {
            showBindPhoneDialog()
        }
    }

    override fun onCodeSent() {
        ToastUtil.showToast(this, "验证码已发送")
    }
}
