/*
 * Lets a logged-in user bind a phone number. The input is checked locally first. MallApi is asked
 * for a verification code, then the phone and code are submitted to bindPhone. On success the
 * screen shows a toast, posts BindPhoneSuccess on the default EventBus for any subscribers, and
 * finishes. Click listeners are wired in initData only when the session is logged in; otherwise
 * the two buttons do nothing.
 */
package com.solleza.fresh.mall.main.ui.activity

import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.event.BindPhoneSuccess
import com.solleza.fresh.mall.main.MallApi
import com.solleza.common.callback.ActionCallback
import kotlinx.android.synthetic.main.activity_bind_phone.*
import org.greenrobot.eventbus.EventBus

class BindPhoneActivity : BaseActivity(){

    //用户输入手机 ， 点击获取验证码
    private fun sendVerifyCode(){

        // Only the length is checked, so any 11-character entry passes. A 10-character entry gets
        // the invalid-number toast and no request is sent.
        if (et_phone.text.toString().isNotEmpty() && et_phone.text.toString().length==11) {
            MallApi().sendVerifyCode(et_phone.text.toString(),object:ActionCallback{
                override fun onSuccess() {
                    // The toast says the code was sent; the server's message is shown on failure
                    // instead.
                    ToastUtil.showToast(this@BindPhoneActivity,"验证码已发送");
                }
                override fun onFailure(message: String) {
                    ToastUtil.showToast(this@BindPhoneActivity,message);
                }
            })
        }else{
            ToastUtil.showToast(this,"请输入正确的手机号码");
        }
    }

    //绑定手机
    private fun bindPhone() {
        // Both conditions must hold, an 11-character phone and a non-empty code, or only the error
        // toast is shown.
        if(et_phone.text.toString().isNotEmpty() && et_phone.text.toString().length == 11 && et_code.text.toString().isNotEmpty()){
            MallApi().bindPhone(et_phone.text.toString(),et_code.text.toString(),object:ActionCallback{
                override fun onSuccess() {
                    ToastUtil.showToast(this@BindPhoneActivity,"成功绑定手机");
                    // The event is posted before finish, so subscribers hear of the binding while
                    // this screen is still closing.
                    EventBus.getDefault().post(BindPhoneSuccess());
                    this@BindPhoneActivity?.finish()
                }

                override fun onFailure(message: String) {
                    ToastUtil.showToast(this@BindPhoneActivity,message);
                }
            })
        }else{
            ToastUtil.showToast(this,"请输入正确的手机号码和验证码");
        }

    }


    override fun getLayoutId() = R.layout.activity_bind_phone

    override fun getTitleText(): String? = "绑定手机"

    override fun initData(){
        if(SessionManager.getInstance().isLoggedIn){
            // The session user's avatar is loaded into iv_pic.
            ImageLoadUtils.loadImage(SessionManager.getInstance().user.avatar,iv_pic,this);
            tv_get_sms_code.setOnClickListener {
                sendVerifyCode();
            }
            tv_bind.setOnClickListener {
                bindPhone()
            }
        }
    }
}
