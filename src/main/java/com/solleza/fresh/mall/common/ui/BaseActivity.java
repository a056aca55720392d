/*
 * Base screen for the app's activities. onCreate inflates the subclass layout, creates a loading
 * dialog and, when hasOverlay() says so, a progress overlay. It then registers with the default
 * EventBus and wires the shared toolbar, and calls initData last so subclasses find all of this
 * ready. Touch dispatch hides the soft keyboard when a press lands outside the focused EditText,
 * and the back key first closes a visible overlay. onPause hides the keyboard, onDestroy releases
 * the dialog, overlay and bus registration, and onStop turns the time since onCreate into
 * durationSeconds.
 */
package com.solleza.fresh.mall.common.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solleza.common.widget.overlay.ProgressOverlay;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.event.HTTPErrorEvent;
import com.solleza.common.widget.LoadingDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Activity的基类
 *
 */

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set only by initToolbar; all stay null when the layout has no R.id.toolbar, and each child
     * view may be null on its own.
     */
    protected View toolbar;
    protected TextView titleView;
    protected ImageView backView;
    /**
     * 这个方法用于获取在xml中具体的布局
     *
     * @return
     */
    protected abstract int getLayoutId();

    /**
     * 头部的标题
     *
     * @return
     */
    protected abstract String getTitleText();

    protected String simpleName;
    protected LoadingDialog loadingDialog;
    /**
     * Non-null only when hasOverlay() returned true during onCreate, so every use below checks it
     * for null first.
     */
    protected ProgressOverlay overlay;
    protected ImageView actionImageView;
    protected TextView actionTextView;

    /**
     * startTime is taken once in onCreate, and durationSeconds is recomputed on each onStop as
     * whole seconds, e.g. 125400 ms elapsed gives 125.
     */
    protected long startTime = 0;
    protected long durationSeconds = 0;


    /*
    * 点击之外的地方这个软键盘会消失
    * */
    private boolean isTouchOutsideEditText(View view, MotionEvent event) {
        // A null or non-EditText view gives false, so the keyboard is kept.
        boolean flag = false;
        if (view != null && (view instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            view.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            // The bounds are strict, so a press exactly on an edge counts as outside, e.g. left
            // 100 and width 200 give right 300, and x = 300 hides the keyboard.
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                flag = false;
            } else {
                flag = true;
            }
        }
        return flag;
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            titleView = (TextView) findViewById(R.id.tv_title);
            backView = (ImageView) findViewById(R.id.iv_back);
            actionImageView = (ImageView) findViewById(R.id.iv_action);
            actionTextView = (TextView) findViewById(R.id.tv_action);

            if (titleView != null) {
                titleView.setText(getTitleText());
                // The title colour is always colorPrimary, whatever the layout sets.
                titleView.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
            if (backView != null) {
                backView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        }
    }
    /*
    * 根据资源id获取字符串
    * */
    protected String getStringById(int id) {
        return getResources().getString(id);
    }

    protected String getResString(int id) {
        return getStringById(id);
    }
    /*
    * 如果有软键盘啥的就隐藏
    * */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = false;
        try {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                View v = getCurrentFocus();
                if (v != null) {
                    v.setFocusable(true);
                    v.setFocusableInTouchMode(true);
                }
                // v may be null here, but isTouchOutsideEditText returns false for null, so
                // v.getWindowToken() is only reached with a real EditText.
                if (isTouchOutsideEditText(v, ev)) {
                    InputMethodManager inputMethodManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
                if (overlay != null) {
                    // The overlay is given the Y of every press before dispatch.
                    overlay.setTouchY(ev.getY());
                }
                result = super.dispatchTouchEvent(ev);
            } else {
                // Moves and ups are offered to the window's views first; super runs only when none
                // of them consumed the event.
                if (getWindow().superDispatchTouchEvent(ev)) {
                    result = true;
                } else {
                    result = super.dispatchTouchEvent(ev);
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // An IllegalArgumentException during dispatch is printed and the event is reported as
            // consumed.
            result = true;
        }
        return result;
    }
    /*
    * 在onCreate里面初始化Data值
    * */
    protected abstract void initData();

    @Subscribe
    public void httpErrorEvent(HTTPErrorEvent event) {

    }

    /**
     * Read once in onCreate; override to return true to get an overlay.
     */
    protected boolean hasOverlay() {
        return false;
    }

    protected void hideKeyboard() {
        // peekDecorView gives null before the decor exists, and then neither the keyboard nor the
        // overlay is touched.
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            if (overlay != null) {
                overlay.hide();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes ahead of
        // super.onCreate and setContentView.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        }
        super.onCreate(savedInstanceState);

        startTime = System.currentTimeMillis();
        // The layout must be set before initToolbar looks up its views.
        setContentView(getLayoutId());
        simpleName = this.getClass().getSimpleName();
        loadingDialog = new LoadingDialog(this, true);
        //判断该Activity中是否有进度条弹窗的需求
        if (hasOverlay()) {
            overlay = new ProgressOverlay(this);
        }

        EventBus.getDefault().register(this);
        initToolbar();

        if (Build.VERSION.SDK_INT >= 23) {
            // Dark status-bar icons on a colour of -1, which as an ARGB int is opaque white.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(-1);
        }
        // Runs last, after the layout, dialog, overlay, bus and toolbar are set up.
        initData();
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
        if (overlay != null) {
            overlay.destroy();
        }
        //取消订阅事件
        EventBus.getDefault().unregister(this);

        // Cleanup happens before super.onDestroy and mirrors the setup in onCreate.
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
                overlay.hide();
                result = true;
            }
        }
        // Any other key, or back with no visible overlay, gets the default handling, so back then
        // finishes the screen.
        if (!result) {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        durationSeconds = (System.currentTimeMillis() - startTime) / 1000;
    }
}
