/*
 * Lets the user type feedback and posts it to ApiConstants.feedback through VolleyClient. A blank
 * entry is stopped locally with a toast. A failed request shows the server's message and the
 * screen stays open. A successful request shows a confirmation toast and closes the activity.
 */
package com.solleza.fresh.mall.main.ui.activity

import android.os.Bundle
import android.view.View

import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.common.api.ApiConstants
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyClient
import com.solleza.fresh.mall.network.volley.VolleyResponse

import kotlinx.android.synthetic.main.activity_feedback.*

class UserFeedBackActivity : BaseActivity(), View.OnClickListener {


    override fun getLayoutId(): Int {
        return R.layout.activity_feedback
    }

    override fun getTitleText(): String {
        return getResString(R.string.feedback)
    }

    override fun initData() {
    }

    // Wires the button after super.onCreate, because the synthetic tv_commit lookup needs the
    // content view to be in place.
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindCommitButton()
    }

    private fun bindCommitButton() {
        tv_commit.setOnClickListener(this)
    }

    /**
     * 提交
     */
    private fun submitFeedback() {
        val content = et_feedback!!.text.toString()
        // Only a zero-length text is rejected; text made only of spaces is still posted.
        if (content.length == 0) {
            ToastUtil.showToast(this@UserFeedBackActivity, "请输入意见")
            return
        }
        // The request body has a single entry, "content", holding the text exactly as typed.
        val data = LinkedHashMap<String, String>(1)
        data["content"] = content
        VolleyClient.getInstance().post(ApiConstants.feedback, data, object : ResponseListenerAdapter() {
            override fun onFailure(code: Int, msg: String) {
                super.onFailure(code, msg)
                ToastUtil.showToast(this@UserFeedBackActivity, msg)
            }

            override fun onSuccess(response: VolleyResponse) {
                super.onSuccess(response)
                ToastUtil.showToast(this@UserFeedBackActivity, "您的意见已成功提交!")
                finish()
            }
        })

    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.tv_commit ->                 //提交
                submitFeedback()
        }
    }
}
