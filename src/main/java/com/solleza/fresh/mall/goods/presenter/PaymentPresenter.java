/*
 * Asks GoodsApi.getPayRate for one string and passes it to the view's showPaymentInfo. On failure
 * it passes the message to onResult. The view comes from ValueHolder's `value`, set once in the
 * constructor.
 */
package com.solleza.fresh.mall.goods.presenter;

import com.solleza.common.callback.ModelCallback;
import com.solleza.fresh.mall.common.adapter.StringCallback;
import com.solleza.fresh.mall.common.adapter.ValueHolder;
import com.solleza.fresh.mall.goods.GoodsApi;

public class PaymentPresenter extends ValueHolder<PaymentPresenter.PaymentView> {

    public PaymentPresenter(PaymentView paymentView) {
        super(paymentView);
    }

    public void loadPayment(){
        // Each call makes a new request, and only one of the two callbacks reaches the view.
        new GoodsApi().getPayRate(new ModelCallback<String>() {
            @Override
            public void onSuccess(String model) {
                value.showPaymentInfo(model);
            }

            @Override
            public void onFailure(String message) {
                value.onResult(message);
            }
        });
    }

    public interface PaymentView extends StringCallback{
        void showPaymentInfo(String info);
    }
}
