package com.solleza.fresh.mall.main.presenter;

import com.solleza.fresh.mall.common.adapter.StringCallback;
import com.solleza.fresh.mall.common.adapter.ValueHolder;

import java.util.List;

public class SearchHistoryPresenter extends ValueHolder<SearchHistoryPresenter.SearchHistoryView> {
    public SearchHistoryPresenter(SearchHistoryView value) {
        super(value);
    }

    public void showHistory(List<String> value) {
    }

    public interface SearchHistoryView extends StringCallback {
    }
}
