/*
 * Fetches a commodity's comments one page at a time through GoodsApi and hands each result to the
 * view kept in the inherited `value` field. A list goes to showComments or showPhotoComments, and
 * an error message goes to onResult. Both loaders make the same API call. They differ only in the
 * filter argument they pass (0 or 1) and in which view method receives the list.
 */
package com.solleza.fresh.mall.goods.presenter;

import com.solleza.common.callback.ModelCallback;
import com.solleza.fresh.mall.baen.Comment;
import com.solleza.fresh.mall.common.adapter.StringCallback;
import com.solleza.fresh.mall.common.adapter.ValueHolder;
import com.solleza.fresh.mall.goods.GoodsApi;

import java.util.List;

public class CommentPresenter extends ValueHolder<CommentPresenter.CommentView> {

    public CommentPresenter(CommentView commentView) {
        super(commentView);
    }

    public void loadComments(int commodityNo, int pageNo) {
        // A new GoodsApi is created per request, so calls for several pages can be in flight at
        // once and may return in any order.
        new GoodsApi().getComments(commodityNo, 0, pageNo, new ModelCallback<List<Comment>>() {
            @Override
            public void onFailure(String message) {
                value.onResult(message);
            }

            @Override
            public void onSuccess(List<Comment> model) {
                value.showComments(model);
            }
        });
    }

    public void loadPhotoComments(int commodityNo, int pageNo) {
        // Filter 1 here instead of 0. Failures still go to the same onResult as the plain list, so
        // the view cannot tell which load failed.
        new GoodsApi().getComments(commodityNo, 1, pageNo, new ModelCallback<List<Comment>>() {
            @Override
            public void onFailure(String message) {
                value.onResult(message);
            }

            @Override
            public void onSuccess(List<Comment> model) {
                value.showPhotoComments(model);
            }
        });
    }


    public interface CommentView extends StringCallback {

        void showComments(List<Comment> model);

        void showPhotoComments(List<Comment> model);

    }
}
