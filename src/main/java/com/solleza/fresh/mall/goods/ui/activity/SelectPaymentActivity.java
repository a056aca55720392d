/*
 * Lets the user pick one of four payment methods for the GoodsOrder passed in the intent, then
 * starts that payment. initData loads the order, registers with WeChat and EventBus, wires the
 * tabs and requests a rate; only when that rate arrives does showPaymentInfo enable the pay button
 * and draw the price. selectedPayIndex is the shared state: it drives both the tab check marks and
 * submitPayment's dispatch. Outcomes arrive three ways: Alipay through payResultHandler message
 * 2001, card through onActivityResult 2004, and WeChat through an EventBus WechatPayEvent. All
 * three end in a toast and, on success, showPaySuccess.
 */
package com.solleza.fresh.mall.goods.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.solleza.common.callback.ModelCallback;
import com.solleza.common.handler.ActivityHandler;
import com.solleza.common.handler.MessageHandlerView;
import com.solleza.common.utils.ToastUtil;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.baen.GoodsOrder;
import com.solleza.fresh.mall.common.api.ApiConstants;
import com.solleza.fresh.mall.common.helper.NavigationHelper;
import com.solleza.fresh.mall.common.ui.BaseActivity;
import com.solleza.fresh.mall.event.OrderPaySuccess;
import com.solleza.fresh.mall.event.WechatPayEvent;
import com.solleza.fresh.mall.goods.presenter.PaymentPresenter;
import com.solleza.fresh.mall.main.ui.activity.MainActivity;
import com.solleza.fresh.mall.network.volley.VolleyClient;
import com.solleza.fresh.mall.pay.PayStringCallback;
import com.solleza.fresh.mall.pay.WechatPayCallback;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SelectPaymentActivity extends BaseActivity implements View.OnClickListener, MessageHandlerView, PaymentPresenter.PaymentView {

    /**
     * Receives the Alipay result string sent from the worker thread in payByAlipay, so that
     * handlePayResult runs through handleMessage.
     */
    private ActivityHandler payResultHandler;
    private GoodsOrder goodsOrder;
    private AppCompatCheckedTextView alipayTab;
    private PaymentPresenter paymentPresenter;
    private AppCompatCheckedTextView wechatTab;
    private AppCompatCheckedTextView paypalTab;
    private AppCompatCheckedTextView cardTab;
    /**
     * Tab index set by onClick: 0 Alipay, 1 WeChat, 2 PayPal, 3 card. It starts at 0, so the
     * Alipay tab is shown checked once the rate loads.
     */
    private int selectedPayIndex = 0;
    private IWXAPI wxApi;
    /**
     * Built the first time a payment succeeds, then reused for any later success while this
     * activity lives.
     */
    private DialogPlus successDialog;

    @Override
    public void handleMessage(Message message) {
        // Only what == 2001 is handled; any other message is ignored.
        switch (message.what) {
            case 2001:
                // message.obj carries the payment result code
                String resultStatus = (String) message.obj;
                handlePayResult(resultStatus);
                break;
        }
    }

    @Override
    public void onResult(String message) {
        ToastUtil.showToast(this, message);
    }

    @Override
    public void showPaymentInfo(String info) {
        // The pay button gets its listener only here, so it cannot start a payment before the rate
        // has loaded. If the rate fails, it stays inert.
        findViewById(R.id.tv_pay).setOnClickListener(this);
        // The first call draws the default selection. Later calls come from tab clicks.
        refreshPayWayViews();
        showTotalPrice(info);
    }

    @Override
    protected void initData() {
        goodsOrder = (GoodsOrder) getIntent().getSerializableExtra("goodsOrder");
        // Both price display and every payment method read goodsOrder, so without it the screen
        // closes before any setup or registration.
        if (goodsOrder == null) {
            finish();
            return;
        }
        wxApi = WXAPIFactory.createWXAPI(this, null);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        alipayTab = (AppCompatCheckedTextView) findViewById(R.id.tv_alipay);
        wechatTab = (AppCompatCheckedTextView) findViewById(R.id.tv_wechat_pay);
        paypalTab = (AppCompatCheckedTextView) findViewById(R.id.tv_paypal);
        cardTab = (AppCompatCheckedTextView) findViewById(R.id.tv_card);
        alipayTab.setOnClickListener(this);
        wechatTab.setOnClickListener(this);
        paypalTab.setOnClickListener(this);
        cardTab.setOnClickListener(this);
        paymentPresenter = new PaymentPresenter(this);
        paymentPresenter.loadPayment();
        // The isRegistered check keeps a repeated initData from registering twice, which EventBus
        // rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        // Created after loadPayment, but the pay button only exists after the rate arrives, so the
        // Alipay path always finds this handler set.
        payResultHandler = new ActivityHandler(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_payment;
    }

    @Override
    protected String getTitleText() {
        return getStringById(R.string.select_payment);
    }

    /**
     * Exactly one tab ends up checked. The example index 1 checks the WeChat tab and clears the
     * other three.
     */
    private void refreshPayWayViews() {
        alipayTab.setChecked(selectedPayIndex == 0);
        wechatTab.setChecked(selectedPayIndex == 1);
        paypalTab.setChecked(selectedPayIndex == 2);
        cardTab.setChecked(selectedPayIndex == 3);
        Drawable selectDrawable = getResources().getDrawable(R.mipmap.gou_3);
        // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
        // to its minimum size first.
        selectDrawable.setBounds(0, 0, selectDrawable.getMinimumWidth(), selectDrawable.getMinimumHeight());
        // Index 0 of getCompoundDrawables is the left drawable, which is kept. The check mark goes
        // in the right slot of the selected tab only, and the other three get null there.
        alipayTab.setCompoundDrawables(alipayTab.getCompoundDrawables()[0], null, selectedPayIndex == 0 ? selectDrawable : null, null);
        wechatTab.setCompoundDrawables(wechatTab.getCompoundDrawables()[0], null, selectedPayIndex == 1 ? selectDrawable : null, null);
        paypalTab.setCompoundDrawables(paypalTab.getCompoundDrawables()[0], null, selectedPayIndex == 2 ? selectDrawable : null, null);
        cardTab.setCompoundDrawables(cardTab.getCompoundDrawables()[0], null, selectedPayIndex == 3 ? selectDrawable : null, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // For 2003 only a cancel is reported; any other result code from that screen shows
            // nothing.
            case 2003:
                if (resultCode == RESULT_CANCELED) {
                    ToastUtil.showToast(this, R.string.payment_cancel);
                }
                break;
            case 2004:
                // The "resultCode" extra is fed to handlePayResult, so it must use that method's
                // string codes ("0", "-1", "-2", "-3").
                if (data != null) {
                    handlePayResult(data.getStringExtra("resultCode"));
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_alipay:
                selectedPayIndex = 0;
                refreshPayWayViews();
                break;
            case R.id.tv_wechat_pay:
                selectedPayIndex = 1;
                refreshPayWayViews();
                break;
            case R.id.tv_paypal:
                selectedPayIndex = 2;
                refreshPayWayViews();
                break;
            case R.id.tv_card:
                selectedPayIndex = 3;
                refreshPayWayViews();
                break;
            // Pay uses whatever tab was last selected. Tapping a tab alone never starts a payment.
            case R.id.tv_pay:
                submitPayment();
                break;
        }
    }

    private void submitPayment() {
        // An index outside 0..3 matches no case and does nothing.
        switch (selectedPayIndex) {
            case 0:
                payByAlipay();
                break;
            case 1:
                payByWechat();
                break;
            case 2:
                payByPaypal();
                break;
            case 3:
                payByCard();
                break;
        }
    }

    private void payByCard() {
        // Passes the order's payment amount and order number to the card screen; its outcome comes
        // back in onActivityResult.
        NavigationHelper.openCardPay(this, goodsOrder.getPayment(), goodsOrder.getOrderNo());
    }

    // The pay data goes to Alipay on its own thread; its resultStatus comes back as 2001 in WeChat's codes.
    private void payByAlipay() {
        Map<String, Object> orderInfo = new LinkedHashMap<>();
        orderInfo.put("orderNo", goodsOrder.getOrderNo());
        // Sends only orderNo to the signed pay-data endpoint. PayStringCallback wraps the callback
        // that receives the resulting pay string.
        VolleyClient.Companion.getInstance().getSigned(ApiConstants.ApiUrls.INSTANCE.getPayDataUrl(), orderInfo, new PayStringCallback(new ModelCallback<String>() {
            @Override
            public void onSuccess(final String payInfo) {
                // payV2 blocks until the Alipay flow ends, so it must not run on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The second argument asks the Alipay SDK to show its own loading
                        // indicator. get may return null if the result map lacks "resultStatus".
                        String status = new PayTask(SelectPaymentActivity.this).payV2(payInfo, true).get("resultStatus");
                        // For example, "9000" becomes "0" (success) and "6001" becomes "-2"
                        // (cancel). Anything else, including null, becomes "-1". sendToTarget
                        // hands it back to handleMessage.
                        payResultHandler.obtainMessage(2001, "9000".equals(status) ? "0" : "6001".equals(status) ? "-2" : "-1").sendToTarget();
                    }
                }).start();
            }

            @Override
            public void onFailure(String message) {
                onResult(message);
            }
        }));
    }

    private void payByPaypal() {
        Map<String, Object> orderInfo = new LinkedHashMap<>();
        orderInfo.put("orderNo", goodsOrder.getOrderNo());
    }

    private void payByWechat() {
        Map<String, Object> orderInfo = new LinkedHashMap<>();
        orderInfo.put("orderNo", goodsOrder.getOrderNo());
        // WechatPayCallback wraps the callback that receives a ready PayReq for the order number
        // sent.
        VolleyClient.Companion.getInstance().getSigned(ApiConstants.ApiUrls.INSTANCE.getWechatPayUrl(), orderInfo, new WechatPayCallback(new ModelCallback<PayReq>() {
            @Override
            public void onSuccess(PayReq req) {
                // Only opens WeChat. The payment outcome arrives later in wechatPayCallback
                // through EventBus, not here.
                wxApi.sendReq(req);
            }

            @Override
            public void onFailure(String message) {
                onResult(message);
            }
        }));
    }

    private void showTotalPrice(String rate) {
        String price = ToastUtil.formatPrice(goodsOrder.getPayment());
        // The converted amount is the order payment multiplied by the rate string from the
        // presenter. Both amounts go through formatPrice.
        String convertPrice = ToastUtil.formatPrice(ToastUtil.multiply(goodsOrder.getPayment(), rate));
        // Produces pay_price + " $" + price + " " + convert + " ¥" + convertPrice.
        String totalStr = String.format(getStringById(R.string.pay_price) + " $%s " + getStringById(R.string.convert) + " ¥%s", price, convertPrice);
        SpannableString spanStr = new SpannableString(totalStr);
        ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary));
        // The offsets assume pay_price is 4 characters, so '$' sits at index 5. For price "12.00"
        // (length 5), this span covers indices 5 to 11, which is "$12.00 " including the trailing
        // space.
        spanStr.setSpan(redSpan, 5, 5 + price.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new RelativeSizeSpan(1.2f), 5, 5 + price.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan orangeSpan = new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary));
        // This start also assumes convert is 2 characters. With price length 5 it starts at 16,
        // just after '¥', so it colors only the converted number up to the end.
        spanStr.setSpan(orangeSpan, 5 + price.length() + 2 + 4, totalStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new RelativeSizeSpan(1.2f), 5 + price.length() + 2 + 4, totalStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView textView = (TextView) findViewById(R.id.tv_total);
        textView.setText(spanStr);
    }

    private void handlePayResult(String resultStatus) {
        // A null resultStatus throws NullPointerException here, because a Java String switch
        // cannot take null. Unknown codes do nothing, and only "0" opens the success dialog.
        switch (resultStatus) {
            case "0":
                ToastUtil.showToast(this, "支付成功");
                showPaySuccess();
                break;
            case "-1":
                ToastUtil.showToast(this, "支付失败");
                break;
            case "-2":
                ToastUtil.showToast(this, "取消支付");
                break;
            case "-3":
                ToastUtil.showToast(this, "未安装微信");
                break;
        }
    }

    private void showPaySuccess() {
        // Posted on every success, even when the dialog is reused, so that other subscribers can
        // react to the paid order.
        EventBus.getDefault().post(new OrderPaySuccess());
        // The dialog and its two click listeners are created only once. Later successes just show
        // it again.
        if (successDialog == null) {
            ViewHolder config = new ViewHolder(R.layout.dialog_pay_success);
            successDialog = DialogPlus.newDialog(this).setCancelable(true).setContentHolder(config).setGravity(Gravity.CENTER).setMargin(0, 0, 0, 0).create();
            config.getInflatedView().findViewById(R.id.tv_go_on_shop).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(SelectPaymentActivity.this, MainActivity.class));
                    successDialog.dismiss();
                }
            });
            config.getInflatedView().findViewById(R.id.tv_check_order).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons return to MainActivity. This one then also opens the order list
                    // with argument 1.
                    startActivity(new Intent(SelectPaymentActivity.this, MainActivity.class));
                    NavigationHelper.openOrderList(SelectPaymentActivity.this, 1);
                    successDialog.dismiss();
                }
            });
        }
        successDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initData, so this activity stops receiving
        // WechatPayEvent once destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void wechatPayCallback(WechatPayEvent payEvent) {
        // WeChat response codes: -2 user cancel, -1 general error, 0 success
        switch (payEvent.getResponseCode()) {
            case -2:
                ToastUtil.showToast(this, R.string.user_cancel);
                break;
            case -1:
                ToastUtil.showToast(this, R.string.unknown_error);
                break;
            // Response codes other than -2, -1 and 0 are ignored.
            case 0:
                ToastUtil.showToast(this, R.string.pay_success);
                showPaySuccess();
                break;
        }
    }
}
