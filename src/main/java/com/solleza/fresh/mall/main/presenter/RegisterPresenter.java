package com.solleza.fresh.mall.main.presenter;

import com.solleza.fresh.mall.common.adapter.StringCallback;

public class RegisterPresenter extends com.solleza.fresh.mall.common.adapter.ValueHolder<RegisterPresenter.RegisterView> {

    public RegisterPresenter(RegisterView value) {
        super(value);
    }

    public void register(String phone, String password, String areaCode, String smsCode) {
    }


    public void registerWithRecommend(String phone, String password, String areaCode, String smsCode, String codeRecommend) {
    }

    public void sendSmsCode(String phone, String areaCode) {
    }

    public interface RegisterView extends StringCallback{
    }
}
