/*
 * Password-reset screen that only supplies its layout and title; initData loads nothing.
 */
package com.solleza.fresh.mall.main.ui.activity;

import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.common.ui.BaseActivity;

public class FindPasswordActivity extends BaseActivity {
    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_find_password;
    }

    @Override
    protected String getTitleText() {
        return getStringById(R.string.find_password);
    }
}
