/*
 * Turns sign-up and SMS-code requests into MallApi calls and reports each outcome to the held
 * RegisterView as a single string. Every call builds a fresh MallApi. showResult wraps each
 * request in a callback that sends a fixed text on success or the failure message otherwise.
 */
package com.solleza.fresh.mall.main.presenter;

import com.solleza.common.callback.ActionCallback;
import com.solleza.fresh.mall.common.adapter.StringCallback;
import com.solleza.fresh.mall.main.MallApi;

public class RegisterPresenter extends com.solleza.fresh.mall.common.adapter.ValueHolder<RegisterPresenter.RegisterView> {

    public RegisterPresenter(RegisterView value) {
        super(value);
    }

    /**
     * Sends the same request as registerWithRecommend, but with an empty recommendation code and a
     * different success text.
     */
    public void register(String phone, String password, String areaCode, String smsCode) {
        new MallApi().register(phone, password, areaCode, smsCode, "", showResult("密码设置成功"));
    }


    public void registerWithRecommend(String phone, String password, String areaCode, String smsCode, String codeRecommend) {
        new MallApi().register(phone, password, areaCode, smsCode, codeRecommend, showResult("注册成功"));
    }

    public void sendSmsCode(String phone, String areaCode) {
        new MallApi().sendVerifyCode(phone, showResult("验证码已发送"));
    }

    /**
     * Success and failure both end in onResult, so the view can tell them apart only by the text.
     */
    private ActionCallback showResult(final String done) {
        return new ActionCallback() {
            @Override
            public void onSuccess() {
                value.onResult(done);
            }

            @Override
            public void onFailure(String message) {
                value.onResult(message);
            }
        };
    }

    public interface RegisterView extends StringCallback{
    }
}
