/*
 * Runs the launch screen: it shows a cached ad image, requests storage permission, then counts
 * down before opening StartActivity on first launch or MainActivity after an auto-login call.
 * onCreate loads the cached ad, then either starts the countdown or leaves that to
 * onRequestPermissionsResult, which starts it once every permission is granted. onAdsLoaded saves
 * a newer ad picture URL for the next launch and loads that picture hidden, and the tick handler
 * reveals a loaded ad after the second tick. The jumped flag lets the end of the countdown,
 * whether natural or from the skip label, navigate only once.
 */
package com.solleza.fresh.mall.main.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solleza.ShareKey;
import com.solleza.ShareManager;
import com.solleza.common.callback.ModelCallback;
import com.solleza.common.utils.PreferenceHelper;
import com.solleza.common.utils.ToastUtil;
import com.solleza.common.widget.DialogBuilder;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.baen.AdDetail;
import com.solleza.fresh.mall.common.helper.ImageLoadUtils;
import com.solleza.fresh.mall.main.presenter.MainPresenter;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SplashActivity extends AppCompatActivity implements View.OnClickListener, MainPresenter.MainView {


    private ImageView splashImage;
    private TextView skipText;
    private MainPresenter presenter;

    /**
     * URL saved by an earlier onAdsLoaded and read at startup in loadCachedAd.
     */
    private String cachedAdUrl;
    /**
     * Set when an image load finishes and cleared by the tick that reveals the image, so the
     * reveal happens only once.
     */
    private boolean adLoaded = false;
    private Subscriber<Long> countdownSubscriber = null;
    private boolean jumped = false;
    /**
     * Static, so the value is shared across instances; startCountdown overwrites it before each
     * use.
     */
    private static int skipSeconds = 8;
    private boolean isFirstLaunch = true;
    /**
     * Shortens the countdown, but only if it is set before startCountdown computes skipSeconds.
     */
    private boolean noAdCached = false;


    private String getResString(int resId) {
        return getResources().getString(resId);
    }

    private void loadCachedAd() {
        cachedAdUrl = PreferenceHelper.get(this, "", "cacheAdUrl", "");
        if (ToastUtil.isEmpty(cachedAdUrl)) {
            noAdCached = true;
        } else {
            // On success the image is cropped to fill the view, and adLoaded lets the next
            // qualifying tick reveal it.
            ImageLoadUtils.loadImageWithCallback(cachedAdUrl, splashImage, this, new ModelCallback<Object>() {
                @Override
                public void onSuccess(Object resp) {
                    splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    adLoaded = true;
                }

                @Override
                public void onFailure(String msg) {

                }
            });
        }
    }

    private void startCountdown() {
        ShareKey shareKey = new ShareKey();
        shareKey.setMobAppKey("");
        shareKey.setWechatAppId("");
        shareKey.setWechatAppSecret("");
        ShareManager.getInstance().init(this, shareKey);
        isFirstLaunch = PreferenceHelper.get(this, "", "isFirst", true);
        // A first launch or a missing cached ad gives one tick; otherwise the countdown has four.
        skipSeconds = (isFirstLaunch || noAdCached) ? 1 : 4;
        countdownSubscriber = new Subscriber<Long>() {
            @Override
            public void onCompleted() {
                // On first launch the flag is cleared and StartActivity opens. Later launches fire
                // autoLogin and open MainActivity without waiting for the login result.
                if (!jumped) {
                    jumped = true;
                    if (isFirstLaunch) {
                        PreferenceHelper.put(SplashActivity.this, "", "isFirst", false);
                        goStart();
                        finish();
                    } else {
                        presenter.autoLogin(SplashActivity.this);
                        goMain();
                    }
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
                // With 4 ticks aLong runs from 0 to 3, so a loaded ad appears on tick 2 or 3. With
                // 1 tick aLong is only 0, so the ad is never revealed.
                if (aLong > 1 && adLoaded) {
                    adLoaded = false;
                    splashImage.setVisibility(View.VISIBLE);
                    skipText.setVisibility(View.VISIBLE);
                    findViewById(R.id.iv_bg).setVisibility(View.GONE);
                }
                // Shows the remaining seconds: for 4 ticks the label reads 3, 2, 1, 0.
                skipText.setText(String.format(getResString(R.string.skip_cool), skipSeconds - aLong - 1));
            }
        };
        // take(skipSeconds) makes the interval complete about skipSeconds seconds after it starts.
        Observable.interval(1, TimeUnit.SECONDS)
                .take(skipSeconds).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(countdownSubscriber);
    }

    private void goMain() {
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    private void goStart() {
        startActivity(new Intent(this, StartActivity.class));
        finish();
    }

    @Override
    public void onLoginSuccess() {
        goMain();
        finish();
    }

    @Override
    public void onResult(String result) {

    }

    @Override
    public void onAdsLoaded(List<AdDetail> ads) {
        if (ToastUtil.isEmpty(ads)) {
            noAdCached = true;
        } else {
            // Only a picture URL that differs from the cached one is saved and loaded.
            if (!cachedAdUrl.equals(ads.get(0).getPicture())) {
                PreferenceHelper.put(this, "", "cacheAdUrl", ads.get(0).getPicture());
                ImageLoadUtils.loadImageWithCallback(ads.get(0).getPicture(), splashImage, this, new ModelCallback<Object>() {
                    @Override
                    public void onSuccess(Object resp) {
                        splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // The image is loaded invisible so the tick handler decides when to show
                        // it.
                        splashImage.setVisibility(View.INVISIBLE);
                        adLoaded = true;
                    }

                    @Override
                    public void onFailure(String msg) {

                    }
                });
            }
        }
    }

    @Override
    public void onLogoutSuccess() {

    }

    @Override
    public void onUserInfoLoaded() {
    }

    @Override
    public void onAppInfoLoaded() {
    }

    /**
     * Only the skip label is handled; clicks on the image fall through the switch.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_skip:
                // Ends the countdown at once; jumped stops the later natural completion from
                // navigating again.
                countdownSubscriber.onCompleted();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        splashImage = (ImageView) findViewById(R.id.iv_splash);
        skipText = (TextView) findViewById(R.id.tv_skip);
        skipText.setOnClickListener(this);
        splashImage.setOnClickListener(this);

        presenter = new MainPresenter(this);
        loadCachedAd();
        // When either check returns true, both permissions are requested and the countdown waits
        // for the result.
        if (ToastUtil.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                || ToastUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
        } else {
            startCountdown();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallowing the back key keeps the splash from being dismissed during the countdown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1000:
                // An empty result array neither shows the dialog nor starts the countdown.
                if (grantResults.length != 0) {
                    for (int grantResult : grantResults) {
                        // The first denied entry opens a dialog that cannot be cancelled and
                        // either asks again or closes the activity. The return keeps
                        // startCountdown from running.
                        if (grantResult == PackageManager.PERMISSION_DENIED) {
                            new DialogBuilder(this).create()
                                    .setTitle(getResString(R.string.error))
                                    .setMessage(getResString(R.string.need_storage_permission_message))
                                    .setPositiveButton(getResString(R.string.open_permission), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ActivityCompat.requestPermissions(SplashActivity.this, new String[]{
                                                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
                                        }
                                    })
                                    .setNegativeButton(getResString(R.string.exit_app), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            finish();
                                        }
                                    }).setPositiveButtonColor(R.color.colorPrimary)
                                    .setNegativeButtonColor(R.color.colorPrimary)
                                    .setCancelable(false).show();
                            return;
                        }
                    }
                    startCountdown();
                }
                break;
        }
    }
}
