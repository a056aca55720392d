/*
 * Shows a fixed list of four images in a RecyclerView. onCreateViewHolder and onBindViewHolder
 * only delegate to the typed createHolder and bindHolder, which inflate the gallery item layout
 * and set the picture for each position.
 */
package com.solleza.fresh.mall.member.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solleza.fresh.mall.R;

/**
 * @describe 会员特权Adapter
 */
public class PrivilegeAdapter extends RecyclerView.Adapter {

    /**
     * Holds the single image view of an item, looked up once when the holder is made.
     */
    public static class PrivilegeViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;

        public PrivilegeViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image);
        }
    }

    private Activity activity;

    public PrivilegeAdapter(Activity activity) {
        this.activity = activity;
    }

    public PrivilegeViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_privilege, parent, false);
        return new PrivilegeViewHolder(view);
    }

    public void bindHolder(PrivilegeViewHolder holder, int position) {
        // Position 0, and any position outside 1 to 3, keeps the first image; positions 1, 2 and 3
        // map to the second, third and fourth images.
        int resId = R.mipmap.privilege_1;
        switch (position) {
            case 1:
                resId = R.mipmap.privilege_2;
                break;
            case 2:
                resId = R.mipmap.privilege_3;
                break;
            case 3:
                resId = R.mipmap.privilege_4;
                break;
        }
        holder.imageView.setImageResource(resId);
    }

    @Override
    public int getItemCount() {
        // Fixed at four to match the images that bindHolder chooses from.
        return 4;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only returns PrivilegeViewHolder.
        bindHolder((PrivilegeViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
