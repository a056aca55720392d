/*
 * Waits one second and clears the first-launch flag. It then opens AdActivity when a stored,
 * unexpired ad with an image path exists, or MainActivity otherwise. onCreate hides the system
 * bars and starts the delay, and DelaySubscriber.onCompleted runs checkCachedAd. A permission
 * result in which every entry is granted starts the delay again.
 */
package com.solleza.fresh.mall.main.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.orhanobut.hawk.Hawk;
import com.solleza.common.utils.PreferenceHelper;
import com.solleza.common.utils.ToastUtil;
import com.solleza.common.widget.DialogBuilder;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.baen.AdDetail;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SplashScreenActivity extends AppCompatActivity {


  /**
   * Only completion matters here; ticks are ignored.
   */
  public class DelaySubscriber extends Subscriber<Long> {
    DelaySubscriber() {
    }

    @Override
    public void onCompleted() {
      // The flag is written only while it is still true.
      if (PreferenceHelper.get(SplashScreenActivity.this, "solleza", "isFirst", true)) {
        PreferenceHelper.put(SplashScreenActivity.this, "solleza", "isFirst", false);
      }
      SplashScreenActivity.this.checkCachedAd();
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onNext(Long aLong) {
      onTick(aLong);
    }

    void onTick(Long tick) {
    }
  }

  /**
   * Takes the ad saved under HAWK_KEY_AD. A missing ad, an empty path or an end time already past
   * each leads to the main screen.
   */
  private void checkCachedAd() {
    AdDetail ad = Hawk.get("HAWK_KEY_AD");
    if (ad == null) {
      goMain();
      return;
    }
    String imgPath = ad.getPath();
    String adLink = ad.getLink();
    long endTime = ad.getEndTime();
    long curTime = System.currentTimeMillis();
    // endTime - curTime turns negative once the ad has expired: an end of 1000 and a current time
    // of 1500 give -500, so MainActivity opens.
    if (ToastUtil.isEmpty(imgPath) || endTime - curTime < 0) {
      goMain();
    } else {
      openAd(imgPath, adLink);
    }
  }

  private void openAd(String imgPath, String adLink) {
    Intent intent = new Intent(this, AdActivity.class);
    intent.putExtra("", imgPath);
    if (!ToastUtil.isEmpty(adLink)) {
      intent.putExtra("", adLink);
    }
    startActivity(intent);
    // ad_in animates the ad screen in, with no exit animation.
    overridePendingTransition(R.anim.ad_in, 0);
    finish();
  }

  private void startDelay() {
    // take(1) gives one tick after one second, followed by completion on the main thread.
    Observable.interval(1, TimeUnit.SECONDS).take(1).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DelaySubscriber());
  }

  private void goMain() {
    startActivity(new Intent(this, MainActivity.class));
    overridePendingTransition(0, 0);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    startDelay();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case 1000:
        if (grantResults.length != 0) {
          int length = grantResults.length;
          int i = 0;
          // Walks the results. Reaching the end with no denial starts the delay again; the first
          // denial shows the dialog and returns.
          while (true) {
            if (i >= length) {
              startDelay();
              return;
            } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
              new DialogBuilder(this).create().setTitle(getString(R.string.error)).setMessage(getString(R.string.need_storage_permission_message)).setPositiveButton(getString(R.string.open_permission), new View.OnClickListener() {
                @Override
              public final void onClick(View view) {
                    ActivityCompat.requestPermissions(SplashScreenActivity.this, new String[]{}, 1000);
                  }
                }).setNegativeButton(getString(R.string.exit_app), new View.OnClickListener() {
                @Override
              public final void onClick(View view) {
                    SplashScreenActivity.this.finish();
                  }
                }).setPositiveButtonColor(R.color.colorPrimary).setNegativeButtonColor(R.color.colorPrimary).setCancelable(false).show();
              return;
            } else {
              i++;
            }
          }
        } else {
          return;
        }
      // Other request codes are ignored.
      default:
        return;
    }
  }
}
