/*
 * Shows the invite-rules layout with an empty title and loads no data. It also keeps a lazily
 * filled cache from view id to view, which is emptied in onDestroyView so that views from a
 * destroyed hierarchy are not handed out later.
 */
package com.solleza.fresh.mall.main.ui.fragment;

import android.view.View;

import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.common.ui.BaseFragment;

import java.util.HashMap;

/**
 * @describe 邀请好友规则
 */
public final class InviteRuleFragment extends BaseFragment {

    private HashMap viewCache;

    @Override
    protected String getTitle() {
        return "";
    }

    @Override
    protected void initData() {

    }

    @Override
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(id);
        if (view == null) {
            View fragmentView = getView();
            // Before the view exists, or after it is gone, null is returned and nothing is cached.
            if (fragmentView == null) {
                return null;
            }
            view = fragmentView.findViewById(id);
            viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_invite_rule;
    }

    @Override
    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }
}
