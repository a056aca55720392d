/*
 * Hosts the shop's five main pages in a bottom-tab pager and keeps the tab highlight, the cart
 * badge and several pop-up dialogs in step with session and cart events. Startup runs in a fixed
 * order: onCreate registers with EventBus, builds the toolbar, creates the presenter in
 * initStartup, and only once storage and location permissions are settled does initData load
 * remote data, build the fragments and bind the bottom bar. Session, cart, network and news events
 * arrive through EventBus subscriber methods. Presenter results arrive through the MainView
 * callbacks. Both update shared fields such as the badge, the lazily built dialogs and the
 * selected tab index.
 */
package com.solleza.fresh.mall.main.ui.activity;

import q.rorbin.badgeview.QBadgeView;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Path;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jiguang.analytics.android.api.JAnalyticsInterface;
import cn.jiguang.analytics.android.api.LoginEvent;
import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.orhanobut.hawk.Hawk;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.solleza.ShareKey;
import com.solleza.ShareManager;
import com.solleza.common.callback.ModelCallback;
import com.solleza.common.handler.MessageHandlerView;
import com.solleza.common.utils.PreferenceHelper;
import com.solleza.common.utils.ToastUtil;
import com.solleza.common.widget.BJCircleImageView;
import com.solleza.common.widget.DialogBuilder;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.baen.AdDetail;
import com.solleza.fresh.mall.baen.AppInfo;
import com.solleza.fresh.mall.baen.Cart;
import com.solleza.fresh.mall.baen.MobileBaseInfo;
import com.solleza.fresh.mall.baen.page.Content;
import com.solleza.fresh.mall.cart.CartModel;
import com.solleza.fresh.mall.cart.ui.fragment.CartFragment;
import com.solleza.fresh.mall.category.ui.fragment.CategoryFragment;
import com.solleza.fresh.mall.common.AppUpdater;
import com.solleza.fresh.mall.common.adapter.ItemAdapter;
import com.solleza.fresh.mall.common.helper.AppSession;
import com.solleza.fresh.mall.common.helper.CartManager;
import com.solleza.fresh.mall.common.helper.CouponManager;
import com.solleza.fresh.mall.common.helper.ImageLoadUtils;
import com.solleza.fresh.mall.common.helper.NavigationHelper;
import com.solleza.fresh.mall.common.helper.PhotoCacheUtil;
import com.solleza.fresh.mall.common.helper.SessionManager;
import com.solleza.fresh.mall.event.AddCartInMainEvent;
import com.solleza.fresh.mall.event.ClearCart;
import com.solleza.fresh.mall.event.LoginSuccess;
import com.solleza.fresh.mall.event.LogoutSuccess;
import com.solleza.fresh.mall.event.NetworkError;
import com.solleza.fresh.mall.event.RefreshGlobalCartData;
import com.solleza.fresh.mall.event.ShowNewsEvent;
import com.solleza.fresh.mall.event.TokenInvalid;
import com.solleza.fresh.mall.event.UpdateUserSignEvent;
import com.solleza.fresh.mall.goods.ui.activity.CouponActivity;
import com.solleza.fresh.mall.main.MallApi;
import com.solleza.fresh.mall.main.adapter.MainPagerAdapter;
import com.solleza.fresh.mall.main.presenter.MainPresenter;
import com.solleza.fresh.mall.main.ui.fragment.TopFragment;
import com.solleza.fresh.mall.main.ui.fragment.UserCenterFragment;
import com.solleza.fresh.mall.sale.ui.SaleFragment;
import com.solleza.fresh.mall.widget.NoScrollViewpager;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        MessageHandlerView, MainPresenter.MainView {
    /**
     * Holds the five main fragments. It stays null until initData runs, so selectTab and onClick
     * depend on initialization having finished.
     */
    private NoScrollViewpager viewPager;
    protected Toolbar toolbar;
    /**
     * Created in initStartup on the thread that runs onCreate. The network-error dialog uses it to
     * schedule its delayed show and dismiss.
     */
    private Handler handler;
    /**
     * Badge bound to the fourth bottom icon, the cart tab; cart events and the cart load set its
     * number.
     */
    private QBadgeView cartBadge;
    /**
     * The ad, update, news and network-error dialogs are each built on first use and then reused,
     * so their content and listeners come from the first call.
     */
    private DialogPlus adDialog;
    private DialogPlus updateDialog;
    private DialogPlus newsDialog;
    /**
     * Pager index of the tab last shown. The tab bar restores its highlight when switching to a
     * login-only tab starts the login screen instead.
     */
    private int currentIndex = 0;
    /**
     * Window position of the cart tab label, written by addCartInMainEvent just before each
     * animation; it is the end point of the flight path.
     */
    private int[] location = new int[2];
    private MainPresenter mainPresenter;
    /**
     * True between onResume and onPause; the add-to-cart animation runs only while the screen is
     * in front.
     */
    private boolean resumed = false;
    /**
     * Index i in bottomIcons and bottomLabels matches pager page i; both lists are filled once in
     * initBottomBar.
     */
    private ArrayList<ImageView> bottomIcons = new ArrayList<>();
    private ArrayList<TextView> bottomLabels = new ArrayList<>();
    private DialogPlus networkErrorDialog;
    /**
     * Time of the last back press that showed the exit toast; 0 means the first press always shows
     * the toast.
     */
    private long lastBackPressTime = 0;

    /**
     * Guards against overlapping add-to-cart animations; it is set when one starts and cleared
     * only in the path animator's onAnimationEnd.
     */
    private boolean animating = false;

    /**
     * Builds a transparent full-screen layer on top of the window's decor view and places a 210 by
     * 210 pixel round image in it, with its top-left corner at the start point. It returns the
     * image so the caller can animate it and later find the layer as its parent.
     */
    private ImageView createAnimImage(int startX, int startY) {
        BJCircleImageView ball = new BJCircleImageView(MainActivity.this);
        ball.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ball.setImageResource(R.mipmap.place_holder);
        final ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        final LinearLayout mAnimMaskLayout = new LinearLayout(MainActivity.this);
        mAnimMaskLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // A fixed id on the overlay layer, the same value for every animation.
        mAnimMaskLayout.setId(Integer.MAX_VALUE - 1);
        mAnimMaskLayout.setBackgroundResource(android.R.color.transparent);
        decorView.addView(mAnimMaskLayout);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(210, 210);
        lp.leftMargin = startX;
        lp.topMargin = startY;
        ball.setLayoutParams(lp);
        mAnimMaskLayout.addView(ball);
        // Tapping the layer removes it right away, which also takes the ball off the screen before
        // its animation ends.
        mAnimMaskLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decorView.removeViewInLayout(mAnimMaskLayout);
            }
        });
        return ball;
    }

    /**
     * Flies a product image from the tapped point to the cart tab while it spins and shrinks. The
     * ball follows a quadratic curve whose control point lies 200 pixels right of and 610 pixels
     * above the cart label. For a label at (540, 1800) the control point is (740, 1190), so the
     * ball arcs up and then drops onto the tab.
     */
    private void startAddCartAnimation(int startX, int startY, String pic) {
        // A second request during a running flight is dropped, not queued.
        if (animating) {
            return;
        }
        animating = true;
        Path path = new Path();
        path.moveTo(startX, startY);
        path.quadTo(location[0] + 200, location[1] - 610, location[0],
                location[1]);
        final ImageView goods = createAnimImage(startX, startY);
        AnimatorSet set = new AnimatorSet();
        // This animator drives the ball along the path; its end listener is the only place the
        // overlay is removed and the guard flag cleared.
        ObjectAnimator xyAnim = ObjectAnimator.ofFloat(goods, "", "", path);
        ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(goods, "rotation", 0f, 120f);
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(goods, "scaleX", 0.8f, 0.0f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(goods, "scaleY", 0.8f, 0.0f);
        // The overlay layer is the parent that createAnimImage gave the ball, so it is read back
        // here to be removed when the flight ends.
        final LinearLayout mAnimMaskLayout = (LinearLayout) goods.getParent();
        xyAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                ((ViewGroup) getWindow().getDecorView()).removeViewInLayout((mAnimMaskLayout));
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        // The product picture replaces the placeholder image set in createAnimImage.
        ImageLoadUtils.loadImageOrPlaceholder(pic, goods, this);
        // Move, rotation from 0 to 120 degrees, and scale from 0.8 to 0 run together for 800 ms
        // after a 200 ms delay, about one second in total.
        set.playTogether(xyAnim, rotationAnim, scaleXAnim, scaleYAnim);
        set.setDuration(800);
        set.setStartDelay(200);
        set.start();
    }

    /**
     * Shows an optional update prompt. Its OK button starts the download and closes the dialog,
     * and its cancel button just closes it. The dialog cannot be cancelled by back press or
     * outside taps, so the user must choose a button.
     */
    private void showUpdateDialog(final AppUpdater updater) {
        // updateDialog is shared with showForceUpdateDialog. Whichever method builds it first
        // fixes the buttons' behaviour for every later call of either method.
        if (updateDialog == null) {
            ViewHolder updateTipDialog = new ViewHolder(R.layout.dialog_update_tip);
            updateDialog = DialogPlus.newDialog(MainActivity.this)
                    .setCancelable(false)
                    .setContentHolder(updateTipDialog).setGravity(Gravity.CENTER)
                    .create();

            updateTipDialog.getInflatedView().findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updater.download();
                    updateDialog.dismiss();
                }
            });

            updateTipDialog.getInflatedView().findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateDialog.dismiss();
                }
            });
            ((TextView) updateTipDialog.getInflatedView().findViewById(R.id.tv_cancel)).setText("");
        }
        updateDialog.show();
    }

    /**
     * Shows the mandatory update prompt. OK starts the download, and cancel finishes the activity
     * and ends the process, so the app cannot be used without updating.
     */
    private void showForceUpdateDialog(final AppUpdater updater) {
        if (updateDialog == null) {
            ViewHolder updateTipDialog = new ViewHolder(R.layout.dialog_update_tip);
            updateDialog = DialogPlus.newDialog(this)
                    .setCancelable(false)
                    .setContentHolder(updateTipDialog).setGravity(Gravity.CENTER)
                    .create();

            updateTipDialog.getInflatedView().findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updater.download();
                    updateDialog.dismiss();
                }
            });

            updateTipDialog.getInflatedView().findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.this.finish();
                    System.exit(0);
                }
            });
        }
        updateDialog.show();
    }

    /**
     * Sets an empty title in the text colour and installs the toolbar as the action bar; a layout
     * without a toolbar is tolerated.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("");
            toolbar.setTitleTextColor(getResources().getColor(R.color.text_black));
            setSupportActionBar(toolbar);
        }
    }

    /**
     * Runs only after the permission step in initStartup or onRequestPermissionsResult. It expects
     * mainPresenter to exist and builds the pager before initExtra selects a tab.
     */
    private void initData() {
        initShareSdk();
        initFragments();
        initExtra();
    }

    private void initExtra() {
        // Opens the tab index from the launching intent's "page" extra, with the first tab as
        // default; onNewIntent does the same for later intents.
        selectTab(getIntent().getIntExtra("page", 0));
    }

    /**
     * Initializes the share manager and then starts the presenter loads for user, app info, ads
     * and city servers. The presenter must already exist, which initStartup ensures by creating it
     * before calling initData.
     */
    private void initShareSdk() {
        ShareKey shareKey = new ShareKey();
        shareKey.setMobAppKey("");
        shareKey.setWechatAppId("");
        shareKey.setWechatAppSecret("");
        ShareManager.getInstance().init(MainActivity.this, shareKey);
        mainPresenter.loadUserInfo();
        mainPresenter.loadAppInfo();
        mainPresenter.loadAds();
        mainPresenter.loadCityServers(this);
    }

    /**
     * Order of the list fixes the tab indexes: 0 top, 1 category, 2 sale, 3 cart, 4 user centre.
     * The tab code and the badge's position on the fourth icon depend on it.
     */
    private void initFragments() {
        viewPager = (NoScrollViewpager) findViewById(R.id.vp_main_container);
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new TopFragment());
        fragments.add(new CategoryFragment());
        fragments.add(new SaleFragment());
        fragments.add(new CartFragment());
        fragments.add(new UserCenterFragment());
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager(), fragments);
        // An off-screen limit of 4 keeps all five pages alive alongside the current one, so
        // switching tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(adapter);
        // Page changes here come from the bottom bar through setCurrentItem.
        viewPager.setScroll(false);
        initBottomBar();
    }

    /**
     * Collects the five icons, labels and tap areas in pager order, marks the first tab selected
     * to match page 0, routes every tap area to onClick, and attaches the red cart badge.
     */
    private void initBottomBar() {
        ImageView bottomIcon1 = (ImageView) findViewById(R.id.iv_bottom_1);
        ImageView bottomIcon2 = (ImageView) findViewById(R.id.iv_bottom_2);
        ImageView bottomIcon3 = (ImageView) findViewById(R.id.iv_bottom_3);
        ImageView bottomIcon4 = (ImageView) findViewById(R.id.iv_bottom_4);
        ImageView bottomIcon5 = (ImageView) findViewById(R.id.iv_bottom_5);
        bottomIcons.add(bottomIcon1);
        bottomIcons.add(bottomIcon2);
        bottomIcons.add(bottomIcon3);
        bottomIcons.add(bottomIcon4);
        bottomIcons.add(bottomIcon5);

        TextView bottomLabel1 = (TextView) findViewById(R.id.tv_bottom_1);
        TextView bottomLabel2 = (TextView) findViewById(R.id.tv_bottom_2);
        TextView bottomLabel3 = (TextView) findViewById(R.id.tv_bottom_3);
        TextView bottomLabel4 = (TextView) findViewById(R.id.tv_bottom_4);
        TextView bottomLabel5 = (TextView) findViewById(R.id.tv_bottom_5);
        bottomLabels.add(bottomLabel1);
        bottomLabels.add(bottomLabel2);
        bottomLabels.add(bottomLabel3);
        bottomLabels.add(bottomLabel4);
        bottomLabels.add(bottomLabel5);

        bottomIcons.get(0).setSelected(true);
        bottomLabels.get(0).setSelected(true);
        ArrayList<View> bottomLayouts = new ArrayList<>();
        bottomLayouts.add(findViewById(R.id.layout_1));
        bottomLayouts.add(findViewById(R.id.layout_2));
        bottomLayouts.add(findViewById(R.id.layout_3));
        bottomLayouts.add(findViewById(R.id.layout_4));
        bottomLayouts.add(findViewById(R.id.layout_5));
        // The loop bound uses the icon count, which equals the five layouts added above.
        for (int i = 0; i < bottomIcons.size(); i++) {
            bottomLayouts.get(i).setOnClickListener(this);
        }
        cartBadge = (QBadgeView) new QBadgeView(this).bindTarget(findViewById(R.id.iv_bottom_4));
        cartBadge.setGravityOffset(0, 0, false);
        cartBadge.setShowShadow(false);
        cartBadge.setBadgeBackgroundColor(getResources().getColor(R.color.text_money_red));
    }

    /**
     * Shows the new-user ad. Tapping the picture closes the dialog and opens the coupon screen;
     * the close icon or an outside tap only dismisses it.
     */
    private void showRegisterAd() {
        if (adDialog == null) {
            ViewHolder adLayout = new ViewHolder(R.layout.dialog_register_ad);
            adDialog = DialogPlus.newDialog(this)
                    .setContentHolder(adLayout)
                    .setGravity(Gravity.CENTER)
                    .setMargin(0, 0, 0, 0)
                    .setCancelable(true)
                    .setContentBackgroundResource(R.color.transparent)
                    .create();
            adLayout.getInflatedView().findViewById(R.id.iv_ad).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adDialog.dismiss();
                    Intent couponIntent = new Intent(MainActivity.this, CouponActivity.class);
                    startActivity(couponIntent);
                }
            });

            adLayout.getInflatedView().findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adDialog.dismiss();
                }
            });
        }
        adDialog.show();
    }

    /**
     * Opens the login screen when no user is logged in. It returns true in that case so tab code
     * can cancel the switch, and false when a session exists.
     */
    private boolean startLoginIfLoggedOut() {
        if (!SessionManager.getInstance().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            return true;
        }
        return false;
    }

    /**
     * The cart label's window position is read here each time, so the target is correct after
     * layout changes. Events that arrive while paused or on API levels below 21 skip the
     * animation.
     */
    @Subscribe
    public void addCartInMainEvent(AddCartInMainEvent event) {
        if (resumed && Build.VERSION.SDK_INT >= 21) {
            findViewById(R.id.tv_bottom_4).getLocationInWindow(location);
            startAddCartAnimation(event.getX(), event.getY(), event.getPic());
        }
    }

    /**
     * Runs after the user is known. It refreshes user data, replaces the local cart with the
     * server cart with every line selected, and sets the badge to the total count. A failed cart
     * load is ignored and leaves the badge as it was.
     */
    @Override
    public void onUserInfoLoaded() {
        mainPresenter.refreshUserData();
        new CartModel().getCartList(new ModelCallback<ArrayList<Cart>>() {
            @Override
            public void onSuccess(ArrayList<Cart> cart) {
                CartManager.CartHelperHolder.getInstance().setAllSelected(true);
                CartManager.CartHelperHolder.getInstance().replaceCart(cart);
                cartBadge.setBadgeNumber(CartManager.CartHelperHolder.getInstance().getTotalCount());
            }

            @Override
            public void onFailure(String msg) {
            }
        });
        // A user without a phone number is sent to the phone-binding screen.
        if (ToastUtil.isEmpty(SessionManager.getInstance().getUser().getPhone())) {
            startActivity(new Intent(this, BindPhoneActivity.class));
        }
        MallApi mallApi = new MallApi();
        // Here the update check is sent the push registration ID, while loginSuccess sends the
        // session token.
        mallApi.checkUpdate(JPushInterface.getRegistrationID(this));
    }

    /**
     * The saved user has been logged back in (MainPresenter.loadUserInfo).
     */
    @Override
    public void onLoginSuccess() {
        // Shares the full user-loaded path: cart sync, phone check and update check.
        onUserInfoLoaded();
    }

    @Override
    public void onLogoutSuccess() {
    }

    /**
     * Empty method that no code shown here calls; tab changes go through selectTab and onClick.
     */
    public void onTabSelected(int position) {

    }

    @Override
    public void handleMessage(Message msg) {
        // A message whose what is 0x01 carries a URL string in obj, which is handed to the router;
        // any other message is ignored.
        switch (msg.what) {
            case 0x01:
                NavigationHelper.routeUrl(this, ((String) msg.obj));
                break;
        }
    }

    @Override
    public void onResult(String msg) {
        ToastUtil.showToast(this, msg);
    }

    /**
     * An empty ad list removes the cached ad entry from Hawk. Otherwise only the first ad is used:
     * "min_thumbs" is removed from its picture URL before the image is cached.
     */
    @Override
    public void onAdsLoaded(List<AdDetail> ads) {
        if (ToastUtil.isEmpty(ads)) {
            Hawk.delete("HAWK_KEY_AD");
        } else {
            ads.get(0).setPicture(ads.get(0).getPicture().replace("min_thumbs", ""));
            PhotoCacheUtil.cacheAdImage(this, ads.get(0));
        }
    }

    /**
     * Checks the installed version against the server's minimum supported and latest versions. The
     * callback's result picks the dialog: 2 shows the forced dialog after a toast, 1 the optional
     * one, and any other value shows nothing.
     */
    @Override
    public void onAppInfoLoaded() {
        AppInfo appInfo = AppSession.getInstance().getAppInfo();
        new AppUpdater.Builder(this)
                .setUrl(appInfo.getDownloadLink())
                .setTitleAndDescription("", "青禾商城新版本下载")
                .setForceUpdate(false)
                .setMinVersion(appInfo.getSupport())
                .setLatestVersion(appInfo.getVersion())
                .setCallback(new AppUpdater.UpdateCallback() {
                    @Override
                    public void onResult(int result, AppUpdater appUpdater) {
                        if (result == 2) {
                            ToastUtil.showToast(MainActivity.this, "");
                            showForceUpdateDialog(appUpdater);
                        } else if (result == 1) {
                            showUpdateDialog(appUpdater);
                        }
                    }
                })
                .build()
                .checkUpdate();
    }

    /**
     * Switches to a tab by index, as the intent's "page" extra does. Every highlight is cleared
     * first, and then only the chosen tab is marked. Indexes 3 and 4 need a login. If login
     * starts, the previous tab is re-marked and currentIndex is left unchanged. For example, on
     * tab 1 with no session, selectTab(3) opens login and tab 1 stays highlighted. An index
     * outside 0 to 4 leaves every tab unhighlighted.
     */
    public void selectTab(int position) {
        for (int i = 0; i < bottomIcons.size(); i++) {
            bottomIcons.get(i).setSelected(false);
            bottomLabels.get(i).setSelected(false);
        }
        switch (position) {
            case 0:
                bottomIcons.get(0).setSelected(true);
                bottomLabels.get(0).setSelected(true);
                viewPager.setCurrentItem(0);
                break;
            case 1:
                bottomIcons.get(1).setSelected(true);
                bottomLabels.get(1).setSelected(true);
                viewPager.setCurrentItem(1);
                break;
            case 2:
                bottomIcons.get(2).setSelected(true);
                bottomLabels.get(2).setSelected(true);
                viewPager.setCurrentItem(2);
                break;
            case 3:
                if (startLoginIfLoggedOut()) {
                    bottomIcons.get(currentIndex).setSelected(true);
                    bottomLabels.get(currentIndex).setSelected(true);
                    return;
                } else {
                    bottomIcons.get(3).setSelected(true);
                    bottomLabels.get(3).setSelected(true);
                    viewPager.setCurrentItem(3);
                }
                break;
            case 4:
                if (startLoginIfLoggedOut()) {
                    bottomIcons.get(currentIndex).setSelected(true);
                    bottomLabels.get(currentIndex).setSelected(true);
                    return;
                } else {
                    bottomIcons.get(4).setSelected(true);
                    bottomLabels.get(4).setSelected(true);
                    viewPager.setCurrentItem(4);
                }
                break;
        }
        // Read back from the pager rather than taken from position, so it always matches the page
        // on screen.
        currentIndex = viewPager.getCurrentItem();
    }

    protected String getStringRes(int res) {
        return getResources().getString(res);
    }

    @Subscribe
    public void clearCartData(ClearCart clearCart) {
        cartBadge.setBadgeNumber(0);
    }

    /**
     * Sets up the handler and presenter before anything uses them. If any of the three permission
     * checks returns true, it requests all three together with request code 1000 and defers
     * initData to onRequestPermissionsResult. Otherwise initData runs at once.
     */
    protected void initStartup() {
        String link = getIntent().getStringExtra("ad_link");
        handler = new Handler();
        mainPresenter = new MainPresenter(this);
        if (ToastUtil.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                || ToastUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || ToastUtil.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // 动态权限申请
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION}, 1000);
        } else {
            initData();
        }
        // Router data is stored in the session before the ad link is routed below.
        MobileBaseInfo mobileBaseInfo = new MobileBaseInfo();
        mobileBaseInfo.initRouterData();
        AppSession.getInstance().setMobileBaseInfo(mobileBaseInfo);

        // An "ad_link" extra from the launching intent is opened right after startup.
        if (!ToastUtil.isEmpty(link)) {
            NavigationHelper.routeUrl(this, link);
        }
    }

    @Subscribe
    public void loginSuccess(LoginSuccess success) {
        // A latest access time of 0 on the logged-in user triggers the new-user ad.
        if (SessionManager.getInstance().getUser().getLatestAccessTime() == 0) {
            showRegisterAd();
        }
        // Each login reloads coupons, rechecks for updates with the session token, and reports a
        // phone-type login with the user id to the analytics SDK.
        CouponManager.Companion.getInstance().loadCoupons();
        MallApi mallApi = new MallApi();
        mallApi.checkUpdate(AppSession.getInstance().getToken());
        // JPush 统计用户登录
        LoginEvent event = new LoginEvent("phone", true);
        event.addKeyValue("userId", SessionManager.getInstance().getUser().getUserId());
        JAnalyticsInterface.onEvent(this, event);
    }

    @Subscribe
    public void logoutSuccess(LogoutSuccess logoutSuccess) {
        cartBadge.setBadgeNumber(0);
    }

    /**
     * Handles bottom-bar taps with the same clear-then-mark scheme as selectTab. Here only the
     * cart tap area checks for a login; the user-centre area switches straight to page 4.
     */
    @Override
    public void onClick(View v) {
        for (int i = 0; i < bottomIcons.size(); i++) {
            bottomIcons.get(i).setSelected(false);
            bottomLabels.get(i).setSelected(false);
        }
        switch (v.getId()) {
            case R.id.layout_1:
                bottomIcons.get(0).setSelected(true);
                bottomLabels.get(0).setSelected(true);
                viewPager.setCurrentItem(0);
                break;
            case R.id.layout_2:
                bottomIcons.get(1).setSelected(true);
                bottomLabels.get(1).setSelected(true);
                viewPager.setCurrentItem(1);
                break;
            case R.id.layout_3:
                bottomIcons.get(2).setSelected(true);
                bottomLabels.get(2).setSelected(true);
                viewPager.setCurrentItem(2);
                break;
            case R.id.layout_4:
                if (startLoginIfLoggedOut()) {
                    bottomIcons.get(currentIndex).setSelected(true);
                    bottomLabels.get(currentIndex).setSelected(true);
                    return;
                } else {
                    bottomIcons.get(3).setSelected(true);
                    bottomLabels.get(3).setSelected(true);
                    viewPager.setCurrentItem(3);
                }
                break;
            case R.id.layout_5:
                bottomIcons.get(4).setSelected(true);
                bottomLabels.get(4).setSelected(true);
                viewPager.setCurrentItem(4);
                break;
        }
        currentIndex = viewPager.getCurrentItem();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Content transitions have to be requested before setContentView adds content to the
        // window, so this runs first.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registration comes before initStartup, so the subscriber methods are in place before any
        // data loading begins.
        EventBus.getDefault().register(this);
        initToolbar();
        initStartup();
        // The light status bar flag needs API 23. Together with the layout-fullscreen flag and a
        // transparent colour, content draws under the status bar with dark icons.
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving this activity also ends the whole process.
        System.exit(0);
    }

    /**
     * Back needs two presses within 2000 ms to close the screen. A press at 10000 ms shows the
     * toast and records the time; a second press at 11500 ms is 1500 ms later and finishes the
     * activity. Returning true consumes every back press, so the default back handling never runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Intercept the back key
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long current = System.currentTimeMillis();
            if (current - lastBackPressTime < 2000) {
                finish();
            } else {
                Toast.makeText(this, getStringRes(R.string.exit_app_tip),
                        Toast.LENGTH_SHORT).show();
                lastBackPressTime = current;
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows a top banner with no dim overlay 500 ms after a network error and dismisses it at 2000
     * ms, so it stays up about 1.5 seconds. Each event schedules its own show and dismiss pair on
     * the shared handler.
     */
    @Subscribe
    public void onNetworkError(NetworkError event) {
        if (networkErrorDialog == null) {
            ViewHolder networkError = new ViewHolder(R.layout.dialog_network_error);
            networkErrorDialog = DialogPlus.newDialog(this)
                    .setContentHolder(networkError)
                    .setGravity(Gravity.TOP)
                    .setOverlayBackgroundResource(0)
                    .setMargin(0, 0, 0, 0)
                    .setCancelable(true)
                    .create();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                networkErrorDialog.show();
            }
        }, 500);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the banner is already gone, for example dismissed by an outside tap, every
                // pending callback and message on the handler is dropped, including shows queued
                // by later events.
                if (networkErrorDialog == null || !networkErrorDialog.isShowing()) {
                    handler.removeCallbacksAndMessages(null);
                    return;
                }
                networkErrorDialog.dismiss();
            }
        }, 2000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        selectTab(intent.getIntExtra("page", 0));
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Request code 1000 is the startup request. If any permission is denied, a dialog that cannot
     * be cancelled offers to ask again with the same code or to exit the process. If all are
     * granted, the deferred initData runs. An empty result array, which Android delivers when the
     * request is interrupted, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1000:
                if (grantResults.length != 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult == PackageManager.PERMISSION_DENIED) {
                            new DialogBuilder(this).create()
                                    .setTitle(getStringRes(R.string.error))
                                    .setMessage(getStringRes(R.string.need_storage_permission_message))
                                    .setPositiveButton(getStringRes(R.string.open_permission), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ActivityCompat.requestPermissions(
                                                    MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                            Manifest.permission.ACCESS_COARSE_LOCATION}, 1000);
                                        }
                                    })
                                    .setNegativeButton(getStringRes(R.string.exit_app), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            finish();
                                            System.exit(0);
                                        }
                                    })
                                    .setPositiveButtonColor(R.color.colorPrimary)
                                    .setNegativeButtonColor(R.color.colorPrimary)
                                    .setCancelable(false)
                                    .show();
                            return;
                        }
                    }
                    initData();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * Shows the news list in a centred dialog. Each row shows its text, opens its URL as a deep
     * link when tapped, and shows its divider. The list adapter is built from the first event's
     * page content only; later events reopen that same dialog.
     */
    @Subscribe
    public void showNews(final ShowNewsEvent event) {
        if (newsDialog == null) {
            ViewHolder newsLayoutConfig = new ViewHolder(R.layout.dialog_news);
            newsDialog = DialogPlus.newDialog(this)
                    .setContentHolder(newsLayoutConfig)
                    .setGravity(Gravity.CENTER)
                    .setContentBackgroundResource(0)
                    .setMargin(0, 0, 0, 0)
                    .setCancelable(true)
                    .create();
            RecyclerView recyclerView = (RecyclerView) newsLayoutConfig.getInflatedView().findViewById(R.id.rv_news);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(new ItemAdapter<Content>(R.layout.layout_news, event.getPageContent().getTextItem(),
                    new Function2<View, Content, Unit>() {
                        @Override
                        public Unit invoke(View itemView, final Content content) {
                            TextView textView = (TextView) itemView.findViewById(R.id.tv_label);
                            textView.setText(content.getText());
                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    NavigationHelper.handleDeepLink(MainActivity.this, content.getUrl());
                                }
                            });
                            itemView.findViewById(R.id.line).setVisibility(View.VISIBLE);
                            // The row binder has a Kotlin Unit return type; null is returned and
                            // the value is not used here.
                            return null;
                        }
                    }, null));
            newsLayoutConfig.getInflatedView().findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    newsDialog.dismiss();
                }
            });
        }
        newsDialog.show();
    }

    /**
     * Runs only while a session exists. It clears the session, turns off auto-login in the
     * "solleza" preferences, empties the local cart, removes the stored WeChat account through
     * ShareSDK and opens the login screen.
     */
    @Subscribe
    public void tokenInvalid(TokenInvalid tokenInvalid) {
        if (SessionManager.getInstance().isLoggedIn()) {
            SessionManager.getInstance().clearSession();
            PreferenceHelper.put(this, "solleza", "isAuto", false);
            CartManager.CartHelperHolder.getInstance().clearCart();
            Platform weChat = ShareSDK.getPlatform(Wechat.NAME);
            weChat.removeAccount(true);
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    @Subscribe
    public void updateCartNum(RefreshGlobalCartData data) {
        cartBadge.setBadgeNumber(CartManager.CartHelperHolder.getInstance().getTotalCount());
    }

    @Subscribe
    public void updateUserSign(UpdateUserSignEvent data) {
        // The Hawk flag defaults to false, so the new-user mark is visible until that flag is
        // stored as true.
        if (Hawk.get("HAWK_KEY_HAS_LOOK_COUPON", false)) {
            findViewById(R.id.v_new_user_sign).setVisibility(View.GONE);
        } else {
            findViewById(R.id.v_new_user_sign).setVisibility(View.VISIBLE);
        }
    }
}
