package com.solleza.fresh.mall.main.ui.fragment;

import android.view.View;

import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.common.ui.BaseFragment;

import java.util.HashMap;

/**
 * @describe 邀请好友规则
 */
public final class InviteRuleFragment extends BaseFragment {

    private HashMap viewCache6;

    @Override
    protected String getTitle() {
        return "";
    }

    @Override
    protected void initData() {

    }

    /**
     * Finds a view by id once and caches it. Returns null, caching nothing, while the fragment has
     * no view.
     */
    @Override
    public View findCachedView(int id) {
        if (viewCache6 == null) {
            viewCache6 = new HashMap();
        }
        View view = (View) viewCache6.get(id);
        if (view == null) {
            View view2 = getView();
            if (view2 == null) {
                return null;
            }
            view = view2.findViewById(id);
            viewCache6.put(Integer.valueOf(id), view);
        }
        return view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_invite_rule;
    }

    @Override
    public void clearViewCache() {
        if (viewCache6 != null) {
            viewCache6.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached views belong to the destroyed view hierarchy, so they are dropped before a new
        // view is created.
        clearViewCache();
    }
}
