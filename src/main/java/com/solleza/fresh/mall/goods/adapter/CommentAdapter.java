/*
 * RecyclerView adapter for goods comments, with two modes: mode 0 shows the full list and mode 1
 * shows a filtered list. setComments and setFilteredComments each swap their list, switch the mode
 * and refresh. getItemCount and onBindViewHolder then read whichever list the mode selects. Each
 * row shows the rater's name (masked when anonymous), star, time, rating bar, content, avatar and
 * up to three pictures. A tap on a row reports its position to the OnCommentClickListener.
 */
package com.solleza.fresh.mall.goods.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solleza.common.utils.ToastUtil;
import com.solleza.common.widget.RatingBar;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.baen.Comment;
import com.solleza.fresh.mall.common.helper.ImageLoadUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * 用来显示评论的列表的文件
 */

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    private List<Comment> comments;
    /**
     * Read only while listMode is 1; the full list is kept alongside it.
     */
    private List<Comment> filteredComments;

    /**
     * 0 selects comments and 1 selects filteredComments; only the two list setters change it.
     */
    private int listMode = 0;
    private OnCommentClickListener clickListener;
    private Activity activity;
    private int allCommentCount, picCommentCount;

    public CommentAdapter(Activity activity, List<Comment> comments) {
        inflater = LayoutInflater.from(activity);
        // The caller's list is kept by reference, not copied.
        this.comments = comments;
        this.activity = activity;
    }

    public int getListMode() {
        return listMode;
    }

    public void setCommentCounts(int allCount, int picCount) {
        this.allCommentCount = allCount;
        this.picCommentCount = picCount;
    }

    public void setClickListener(OnCommentClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Always returns to mode 0, even if a filtered list was showing.
     */
    public void setComments(List<Comment> comments) {
        this.comments = comments;
        listMode = 0;
        notifyDataSetChanged();
    }

    /**
     * Switches to mode 1; calling setComments switches back to the full list.
     */
    public void setFilteredComments(List<Comment> comments) {
        this.filteredComments = comments;
        listMode = 1;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, and so does any mode other than 0 or 1.
        int size = 0;

        switch (listMode) {
            case 0:
                size = comments != null ? comments.size() : 0;
                break;
            case 1:
                size = filteredComments != null ? filteredComments.size() : 0;
                break;
        }
        return size;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TagViewHolder) {
            ((TagViewHolder) holder).tagView.setTag(position);
            ((TagViewHolder) holder).tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onItemClick((int) v.getTag());
                    }
                }
            });
        } else {
            Comment comment;

            switch (listMode) {
                case 0:
                    // A position past the end returns without binding, so the recycled row keeps
                    // whatever it showed before.
                    if (position < comments.size()) {
                        comment = comments.get(position);
                    } else {
                        return;
                    }
                    break;
                case 1:
                    if (position < filteredComments.size()) {
                        comment = filteredComments.get(position);
                    } else {
                        return;
                    }
                    break;
                default:
                    comment = comments.get(position);
                    break;
            }

            String name;
            // The mask keeps only the first and last characters, e.g. "Alice" becomes "A***e" and
            // "A" becomes "A***A". It is shown only when getAnonymous() is 1; any other value
            // shows the full name.
            if (!ToastUtil.isEmpty(comment.getRaterName())) {
                name = String.format("%s***%s",
                        comment.getRaterName().substring(0, 1), comment.getRaterName().substring(comment.getRaterName().length() - 1, comment.getRaterName().length()));
            } else {
                name = "";
            }
            // The pattern is formatted in the device's default locale, and a new formatter is made
            // on each bind.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

            ((CommentViewHolder) holder).nameView.setText(comment.getAnonymous() != 1 ? comment.getRaterName() : name);
            ((CommentViewHolder) holder).starView.setText(String.valueOf(comment.getRateStar()));
            ((CommentViewHolder) holder).timeView.setText(simpleDateFormat.format(comment.getRateTime()));
            ((CommentViewHolder) holder).ratingBar.setStar(comment.getRateStar());
            ((CommentViewHolder) holder).contentView.setText(comment.getRateContent());

            ImageLoadUtils.loadCornerImage(comment.getAvatar(), ((CommentViewHolder) holder).avatarView, activity);

            ((CommentViewHolder) holder).picView1.setVisibility(View.GONE);
            ((CommentViewHolder) holder).picView2.setVisibility(View.GONE);
            ((CommentViewHolder) holder).picView3.setVisibility(View.GONE);

            // All three picture views were just hidden because holders are reused. Each is shown
            // again only when its URL is non-empty, so a comment with pictures 1 and 3 leaves slot
            // 2 hidden.
            if (!ToastUtil.isEmpty(comment.getRatePic1())) {
                ((CommentViewHolder) holder).picView1.setVisibility(View.VISIBLE);
                ImageLoadUtils.loadImageCached(comment.getRatePic1(), ((CommentViewHolder) holder).picView1, activity);
            }

            if (!ToastUtil.isEmpty(comment.getRatePic2())) {
                ((CommentViewHolder) holder).picView2.setVisibility(View.VISIBLE);
                ImageLoadUtils.loadImageCached(comment.getRatePic2(), ((CommentViewHolder) holder).picView2, activity);
            }

            if (!ToastUtil.isEmpty(comment.getRatePic3())) {
                ((CommentViewHolder) holder).picView3.setVisibility(View.VISIBLE);
                ImageLoadUtils.loadImageCached(comment.getRatePic3(), ((CommentViewHolder) holder).picView3, activity);
            }

            ((CommentViewHolder) holder).rootView.setTag(position);
            ((CommentViewHolder) holder).rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read from the view's tag at click time. Each bind rewrites
                    // the tag, and the listener gets an index into whichever list the current mode
                    // selects.
                    if (clickListener != null) {
                        clickListener.onReplyClick((int) v.getTag());
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every row gets a CommentViewHolder built from
        // item_goods_comment.
        return new CommentViewHolder(inflater.inflate(R.layout.item_goods_comment, parent, false));
    }

    /**
     * Looks up each row's child views by id once, so binds only set their contents.
     */
    private class CommentViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private TextView nameView, starView, timeView, contentView;
        private ImageView avatarView, picView1, picView2, picView3;
        private RatingBar ratingBar;

        CommentViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.root);
            nameView = (TextView) itemView.findViewById(R.id.tv_comment_name);
            starView = (TextView) itemView.findViewById(R.id.tv_comment_rate_star);
            timeView = (TextView) itemView.findViewById(R.id.tv_comment_time);

            avatarView = (ImageView) itemView.findViewById(R.id.iv_avatar);
            ratingBar = (RatingBar) itemView.findViewById(R.id.comment_rating_bar);

            contentView = (TextView) itemView.findViewById(R.id.tv_comment_content);
            picView1 = (ImageView) itemView.findViewById(R.id.iv_comment_pic_1);
            picView2 = (ImageView) itemView.findViewById(R.id.iv_comment_pic_2);
            picView3 = (ImageView) itemView.findViewById(R.id.iv_comment_pic_3);
        }
    }

    private class TagViewHolder extends RecyclerView.ViewHolder {
        private View tagView;

        protected TagViewHolder() {
            super(null);
        }
    }

    /**
     * onItemClick is called from the tag-row branch and onReplyClick from comment rows, each with
     * the position stored in the clicked view's tag.
     */
    public interface OnCommentClickListener {
        void onItemClick(int position);

        void onReplyClick(int position);
    }
}
