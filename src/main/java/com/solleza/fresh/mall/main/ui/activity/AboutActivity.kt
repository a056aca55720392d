/*
 * Shows the about screen, titled from the about_solleza string. initData attaches a click listener
 * to tv_license that starts ProtocolActivity. onClick holds a separate branch for tv_license that
 * opens a URL through NavigationHelper.
 */
package com.solleza.fresh.mall.main.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.common.helper.NavigationHelper
import com.solleza.fresh.mall.common.ui.BaseActivity
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : BaseActivity(),View.OnClickListener {

    override fun onClick(v: View){
        when(v.id){
            R.id.tv_license->NavigationHelper.openUrl(this,"protocolUrl","")
        }
    }

    override fun getTitleText(): String = getResString(R.string.about_solleza)

    override fun initData() {

        // Setting this listener replaces any click listener previously set on tv_license.
        tv_license.setOnClickListener {
            startActivity(Intent(this,ProtocolActivity::class.java))
        }
    }

    override fun getLayoutId() =  R.layout.activity_about

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

}
