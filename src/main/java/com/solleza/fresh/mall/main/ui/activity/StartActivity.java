/*
 * Shows a full-screen pager of guide images, one page per resource id in the static array, and
 * opens the main screen when the last page is tapped. initGuidePager builds every image view up
 * front into guideViews, and the inner adapter adds and removes those same views as pages scroll,
 * so the list must be filled before the adapter is set.
 */
package com.solleza.fresh.mall.main.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solleza.fresh.mall.R;

import java.util.ArrayList;

public class StartActivity extends AppCompatActivity {

    // 引导图ID集合
    private static final int[] guideImageIds = {};
    // 引导图视图集合
    private ArrayList<View> guideViews;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initGuidePager();
    }

    /**
     * 初始化引导页
     */
    private void initGuidePager() {
        ViewPager vpGuide = (ViewPager) findViewById(R.id.guide_container);
        guideViews = new ArrayList<>();
        // 添加引导图
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Each id becomes one center-cropped image view; list order is page order, so index 0 is
        // shown first.
        for (int imageId : guideImageIds) {
            ImageView ivGuide = new ImageView(this);
            ivGuide.setLayoutParams(llParams);
            ivGuide.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ivGuide.setImageResource(imageId);
            guideViews.add(ivGuide);
        }
        // 绑定适配器
        vpGuide.setAdapter(new GuidePagerAdapter());
        vpGuide.setCurrentItem(0);
    }


    /**
     * 引导图页面管理者
     */
    private class GuidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The page count equals the number of ids, so adding an id to the array adds a page
            // with no other change.
            return guideViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view stays in guideViews after removal and is re-added when its page returns, so
            // each view is built only once.
            container.removeView(guideViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(guideViews.get(position));
            // Only the last page gets a click listener: with three ids, tapping page 2 (0-based)
            // opens the main screen, while taps on pages 0 and 1 do nothing.
            if (position == guideViews.size() - 1) {
                guideViews.get(position).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToMain();
                    }
                });
            }
            return guideViews.get(position);
        }

    }


    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // The fade applies to this switch, and finish drops the guide so back from the main screen
        // doesn't return here.
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        finish();
    }

}
