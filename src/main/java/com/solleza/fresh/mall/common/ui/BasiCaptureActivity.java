/*
 * Scanner screen built on CaptureActivity. Each decode restarts the scan timer and calls
 * onDecodeResult, then routes the text. Goods codes go to handleCode, text starting with "http"
 * goes to NavigationHelper.routeUrl, and any other text is shown in a dialog.
 */
package com.solleza.fresh.mall.common.ui;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.zxing.Result;
import com.solleza.common.utils.ToastUtil;
import com.solleza.common.widget.DialogBuilder;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.common.helper.NavigationHelper;
import com.zxing.activity.CaptureActivity;

import java.util.LinkedHashMap;
import java.util.Map;

public class BasiCaptureActivity extends CaptureActivity implements SurfaceHolder.Callback {
    @Override
    public void handleDecode(Result result, Bitmap bitmap) {
        // Both calls run before the empty check, so an empty result still restarts the timer.
        scanTimer.restart();
        onDecodeResult();
        String code = result.getText();

        if (code.equals("")) {
            return;
        }

        // The goods-code test comes first, so a goods code that also starts with "http" is not
        // routed as a URL.
        if (ToastUtil.isGoodsCode(code)) {
            handleCode(code);
        } else {
            if (!code.startsWith("http")) {

                new DialogBuilder(this)
                        .create()
                        .setTitle(getResources().getString(R.string.scan_result))
                        .setMessage(code)
                        .setPositiveButton(getResources().getString(R.string.ok),
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        //It's alright
                                    }
                                })
                        .setTitleColor(R.color.colorPrimary)
                        .setButtonColor(R.color.colorPrimary)
                        .setCancelable(true)
                        .show();
            } else {
                NavigationHelper.routeUrl(this, code);
            }
        }
    }

    private void handleCode(String code) {
        Map<String, String> map = new LinkedHashMap<>(4);
        map.put("code", code);
    }
}
