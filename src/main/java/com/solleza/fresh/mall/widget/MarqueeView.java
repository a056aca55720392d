/*
 * ViewFlipper that builds one single-line TextView per Content and cycles through them every 3
 * seconds with fade animations. Each view captures its own Content, so a tap reports the url of
 * the text shown. The listener is read at tap time, so it can be set before or after the list.
 */
package com.solleza.fresh.mall.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solleza.fresh.mall.baen.page.Content;

import java.util.List;

/**
 * Shows the texts of a list of contents one after another; a tap hands over the shown one's url.
 */
public class MarqueeView extends ViewFlipper {

    public interface OnItemClickListener {
        void onItemClick(String url);
    }

    private OnItemClickListener onItemClickListener;

    public MarqueeView(Context context) {
        this(context, null);
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlipInterval(3000);
        setInAnimation(context, android.R.anim.fade_in);
        setOutAnimation(context, android.R.anim.fade_out);
    }

    public void setTextList(List<Content> contents) {
        // Stops and clears first, so a new list replaces the old one rather than adding to it.
        stopFlipping();
        removeAllViews();
        for (final Content content : contents) {
            TextView textView = new TextView(getContext());
            textView.setSingleLine(true);
            textView.setText(content.getText());
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(content.getUrl());
                    }
                }
            });
            addView(textView);
        }
        // With zero or one content there is nothing to cycle, so flipping stays stopped; an empty
        // list leaves the view blank.
        if (contents.size() > 1) {
            startFlipping();
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
