/*
 * Shows a full-screen ad image for up to five seconds and then opens MainActivity. initData goes
 * straight to the main screen when no image path arrives. Otherwise a one-second interval limited
 * to five ticks ends in onCompleted, which the skip label and a tap on the image also call
 * directly. The navigated flag lets only the first of these completions navigate, and a tap on the
 * image also forwards the ad link.
 */
package com.solleza.fresh.mall.main.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.solleza.common.utils.PreferenceHelper;
import com.solleza.common.utils.ToastUtil;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.common.ui.BaseActivity;

import java.io.File;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AdActivity extends BaseActivity {

    /**
     * Set only by a tap on the image; it decides whether the link reaches MainActivity.
     */
    private boolean adClicked = false;
    private String adLink;
    /**
     * Guards goToMain, because the timer's own completion can come after a skip or a tap.
     */
    private boolean navigated = false;

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // The link is passed only when it exists and the user tapped the ad; skipping or letting
        // the timer run out opens the main screen without it.
        if (!ToastUtil.isEmpty(adLink) && adClicked) {
            intent.putExtra("ad_link", adLink);
        }
        startActivity(intent);
        // Zero enter and exit animations make the switch to the main screen instant.
        overridePendingTransition(0, 0);
        finish();
    }


    @Override
    protected void initData() {
        String filePath = getIntent().getStringExtra("");
        if (ToastUtil.isEmpty(filePath)) {
            goToMain();
        } else {
            adLink = getIntent().getStringExtra("");
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
            );
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            final Subscriber<Long> countdown = new Subscriber<Long>() {
                @Override
                public void onCompleted() {
                    if (!navigated) {
                        navigated = true;
                        goToMain();
                    }
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(Long aLong) {
                    onTick(aLong);
                }

                public void onTick(Long aLong) {
                }
            };
            // Five ticks one second apart, so completion arrives about five seconds after start,
            // on the main thread because of observeOn.
            Observable.interval(1, TimeUnit.SECONDS)
                    .take(5).subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(countdown);
            ImageView adView = ((ImageView) findViewById(R.id.iv_ad));
            long startTime = System.currentTimeMillis();
            adView.setImageURI(Uri.fromFile(new File(filePath)));
            // Records the moment the image was shown.
            PreferenceHelper.put(this, "", "", startTime);
            findViewById(R.id.tv_skip).setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    // Calling onCompleted directly ends the wait now; any later completion from
                    // the timer finds navigated already set and does nothing.
                    countdown.onCompleted();
                }
            });
            adView.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    adClicked = true;
                    countdown.onCompleted();
                }
            });
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_ad;
    }

    @Override
    protected String getTitleText() {
        return "";
    }
}
