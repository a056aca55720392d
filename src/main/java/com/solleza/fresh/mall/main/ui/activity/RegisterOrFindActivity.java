/*
 * Drives one form that serves both sign-up and password reset, chosen by the uiType intent extra:
 * 0 means sign-up and 1 means reset. onClick routes each tap to a helper. switchArea flips the
 * dialing code; requestCode checks the phone number, asks RegisterPresenter for an SMS code and
 * runs a 60-second cooldown on the button; submit validates the fields before calling the
 * presenter. Presenter outcomes return through onResult and are shown as toasts.
 */
package com.solleza.fresh.mall.main.ui.activity;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solleza.common.utils.ToastUtil;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.common.api.CountryInfo;
import com.solleza.fresh.mall.common.helper.NavigationHelper;
import com.solleza.fresh.mall.common.ui.BaseActivity;
import com.solleza.fresh.mall.main.presenter.RegisterPresenter;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RegisterOrFindActivity extends BaseActivity implements View.OnClickListener, RegisterPresenter.RegisterView {
    /**
     * Starts on the dialPrefix value. switchArea flips between it and countryCode, and requestCode
     * checks the phone length against whichever one is set.
     */
    private String areaCode = CountryInfo.Companion.dialPrefix();
    private ImageView eyeIcon;

    private RegisterPresenter registerPresenter;
    private EditText phoneInput;
    private EditText passwordInput;
    private TextView tvSendMessage;
    private EditText recommendInput;
    private EditText codeInput;
    // which screen this layout is used for
    private int uiType = 0;

    /**
     * Returns the message for the first failing check, or null when all pass; phone is checked
     * before password, and password before code. "[0-9]*" also matches an empty string, so an
     * empty phone passes the digit check and is caught by the isEmpty branch, while "12a" fails
     * the digit check first.
     */
    private String validateInput(String phone, String code, String password) {
        String result = null;
        Pattern pattern = Pattern.compile("[0-9]*");
        if (!pattern.matcher(phone).matches()) {
            result = getStringById(R.string.input_phone_error);
        } else if (phone.isEmpty()) {
            result = getStringById(R.string.input_phone);
        } else if (password.isEmpty()) {
            result = getStringById(R.string.input_password);
        } else if (code.isEmpty()) {
            result = getStringById(R.string.input_code);
        }
        return result;
    }

    /**
     * Reads the tapped label itself. If it contains the cn text, the area switches to dialPrefix
     * and the label to us_01; otherwise they switch to countryCode and cn_86. Each tap therefore
     * alternates between the two.
     */
    private void switchArea(View v) {
        TextView tvArea = (TextView) v;
        int text;
        if (tvArea.getText().toString().contains(getResources().getString(R.string.cn))) {
            areaCode = CountryInfo.Companion.dialPrefix();
            text = R.string.us_01;
        } else {
            areaCode = CountryInfo.Companion.countryCode();
            text = R.string.cn_86;
        }
        tvArea.setText(getResources().getString(text));
    }

    /**
     * Case 0 also sends the recommendation field, case 1 leaves it out, and any other uiType sends
     * nothing.
     */
    private void submit() {
        String phone = phoneInput.getText().toString();
        String vCode = codeInput.getText().toString();
        String password = passwordInput.getText().toString();
        String recommend = recommendInput.getText().toString();
        String hint = validateInput(phone, vCode, password);
        if (hint == null) {
            switch (uiType) {
                case 0:
                    registerPresenter.registerWithRecommend(phone, password, areaCode, vCode, recommend);
                    break;
                case 1:
                    registerPresenter.register(phone, password, areaCode, vCode);
            }
        } else ToastUtil.showToast(this, hint);
    }

    /**
     * The visible state is recognised only by an exact match on
     * TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, so the first tap from any other input type shows the
     * password.
     */
    private void togglePasswordVisibility() {
        int type;
        int resId;
        if (passwordInput.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            resId = R.mipmap.eye_close;
        } else {
            type = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            resId = R.mipmap.eye;
        }
        passwordInput.setInputType(type);
        eyeIcon.setImageResource(resId);
        // Puts the cursor back at the end of the text after the input type changes.
        passwordInput.setSelection(passwordInput.getText().length());
    }

    /**
     * Checks run in order: not empty, then the length for the selected area (10 digits for
     * dialPrefix, 11 for countryCode), then digits only. Only a number that passes all three
     * triggers the SMS request.
     */
    private void requestCode() {
        String phone = phoneInput.getText().toString();
        if (ToastUtil.isEmpty(phone)) {
            ToastUtil.showToast(this, getStringById(R.string.no_phone));
        } else if (CountryInfo.Companion.dialPrefix().equals(areaCode) && phone.length() != 10) {
            ToastUtil.showToast(this, getStringById(R.string.phone_format_error));
        } else if (CountryInfo.Companion.countryCode().equals(areaCode) && phone.length() != 11) {
            ToastUtil.showToast(this, getStringById(R.string.phone_format_error));
        } else {
            Pattern pattern = Pattern.compile("[0-9]*");
            if (!pattern.matcher(phone).matches()) {
                ToastUtil.showToast(this, getStringById(R.string.input_phone_error));
            } else {
                registerPresenter.sendSmsCode(phone, areaCode);
                // The button is disabled here and re-enabled only by the last countdown tick, so a
                // second request cannot start during the cooldown.
                tvSendMessage.setEnabled(false);
                Observable
                        .interval(1, TimeUnit.SECONDS)
                        .take(60)
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Long>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                            }

                            @Override
                            public void onNext(Long aLong) {
                                onTick(aLong);
                            }

                            private void onTick(Long aLong) {
                                // aLong runs from 0 to 59, so tick counts down from 59 to 0. The
                                // first tick, one second after the request, shows 59; at aLong 59
                                // tick is 0 and the button comes back.
                                int tick = (int) (60L - aLong - 1);
                                if (tick == 0) {
                                    tvSendMessage.setText(getStringById(R.string.get_code));
                                    tvSendMessage.setEnabled(true);
                                } else {
                                    tvSendMessage.setText(
                                            String.format(getStringById(R.string.cool_down_text), tick)
                                            );
                                }
                            }
                        });
            }
        }
    }

    /**
     * Shows whatever text the presenter passes, whether success or error.
     */
    @Override
    public void onResult(String result) {
        ToastUtil.showToast(this, result);
    }

    @Override
    protected void initData() {
        registerPresenter = new RegisterPresenter(this);
        tvSendMessage = (TextView) findViewById(R.id.tv_send_message);
        phoneInput = (EditText) findViewById(R.id.et_phone);
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        passwordInput = (EditText) findViewById(R.id.et_password);
        eyeIcon = (ImageView) findViewById(R.id.iv_look);
        codeInput = (EditText) findViewById(R.id.et_code);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        recommendInput = (EditText) findViewById(R.id.et_recommend);
        findViewById(R.id.iv_clear).setOnClickListener(this);
        tvSendMessage.setOnClickListener(this);
        eyeIcon.setOnClickListener(this);
        TextView tvAction = (TextView) findViewById(R.id.tv_ui_action);
        findViewById(R.id.tv_area).setOnClickListener(this);
        findViewById(R.id.tv_to_protocol).setOnClickListener(this);
        tvAction.setOnClickListener(this);
        // uiType is read before the title and labels are set, and the title is set again here so
        // that it follows this value.
        uiType = getIntent().getIntExtra("uiType", 0);
        titleView.setText(getTitleText());
        tvAction.setText(getStringById(uiType == 0 ? R.string.register : R.string.find_password));
        // The protocol link and the recommendation field appear only for sign-up.
        findViewById(R.id.layout_protocol).setVisibility(uiType == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_recommend).setVisibility(uiType == 0 ? View.VISIBLE : View.GONE);

        // The two inputs are added only when the base class provides an overlay.
        if (overlay != null) {
            overlay.addEditText(codeInput);
            overlay.addEditText(phoneInput);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register_or_find;
    }


    @Override
    protected String getTitleText() {
        return getStringById(uiType== 0 ? R.string.register : R.string.find_password);
    }

    @Override
    protected boolean hasOverlay() {
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tv_area:
                switchArea(v);
                break;
            case R.id.iv_clear:
                phoneInput.setText("");
                break;
            case R.id.iv_look:
                togglePasswordVisibility();
                break;
            case R.id.tv_send_message:
                requestCode();
                break;
            case R.id.tv_ui_action:
                submit();
                break;
            case R.id.tv_to_protocol:
                // Opens the terms through NavigationHelper.
                NavigationHelper.openUrl(this, "protocolUrl", "");
        }
    }
}
