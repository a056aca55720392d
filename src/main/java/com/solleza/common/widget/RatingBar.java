/*
 * All of the state is rating, which setStar holds to whole or half steps in the range 0 to 5. A
 * touch converts x into a star count and passes it through setStar. onDraw paints five grey stars
 * and overlays the filled colour, clipped to each star's share of the rating. The colours are
 * fixed in the constructor, and nothing in attrs is read.
 */
package com.solleza.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Five stars, filled up to the rating (in half steps when half stars are enabled). When
 * clickable, a touch sets the rating and tells the listener.
 */
public class RatingBar extends View {

    public interface OnRatingChangeListener {
        void onRatingChanged(float rating);
    }

    private static final int STARS = 5;
    private final Paint empty = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint filled = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private float rating;
    private boolean halfStarEnabled;
    /**
     * This flag is separate from View's own clickable flag, and only onTouchEvent reads it.
     */
    private boolean mClickable = true;
    private OnRatingChangeListener listener;

    public RatingBar(Context context) {
        this(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        empty.setColor(Color.LTGRAY);
        filled.setColor(0xFFFF8000);
    }

    public float getStar() {
        return rating;
    }

    public void setStar(float star) {
        float step = halfStarEnabled ? 0.5f : 1f;
        // Rounds to the nearest step and then clamps. With half stars, 3.3 is 6.6 half steps,
        // which rounds to 7 and gives 3.5. Without half stars 3.3 gives 3, while 7 gives 5 and -1
        // gives 0.
        rating = Math.max(0, Math.min(STARS, Math.round(star / step) * step));
        invalidate();
    }

    public void setStar(double star) {
        setStar((float) star);
    }

    public void setHalfStarEnabled(boolean enabled) {
        // Only later setStar calls and touches use the new step; the current rating is not rounded
        // again.
        halfStarEnabled = enabled;
    }

    public void setmClickable(boolean clickable) {
        mClickable = clickable;
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 20dp per star, which at density 2 is 200×40 px; resolveSize then fits this to
        // the parent's specs.
        int size = Math.round(20 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size * STARS, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A zero width would break the division below, so such touches, like all touches when not
        // clickable, go to View's default handling.
        if (!mClickable || getWidth() == 0) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            // Maps x to 0 to 5 stars. On a 500 px view, x = 230 gives 2.3, which rounds up to 3,
            // or with half stars to ceil(4.6)/2 = 2.5.
            float touched = event.getX() * STARS / getWidth();
            float old = rating;
            // setStar rounds and clamps again, so touches past either edge stay within 0 to 5.
            setStar(halfStarEnabled ? (float) Math.ceil(touched * 2) / 2 : (float) Math.ceil(touched));
            // A drag within one step fires nothing, so the listener hears only actual changes.
            if (rating != old && listener != null) {
                listener.onRatingChanged(rating);
            }
        }
        // Consuming the down event is what keeps the MOVE events arriving.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = (float) getWidth() / STARS;
        // The radius fits the smaller of the cell width and the view height, at 90% to leave a
        // margin.
        float r = Math.min(cell, getHeight()) / 2 * 0.9f;
        for (int i = 0; i < STARS; i++) {
            float cx = cell * i + cell / 2;
            float cy = getHeight() / 2f;
            starPath(cx, cy, r);
            canvas.drawPath(star, empty);
            // The share of star i to fill: a rating of 2.5 gives 1 for stars 0 and 1, 0.5 for star
            // 2 and 0 for the rest.
            float fill = Math.max(0, Math.min(1, rating - i));
            if (fill > 0) {
                canvas.save();
                // Clips to the left part of the star's 2r-wide box, so a half star shows its left
                // half filled over the grey star.
                canvas.clipRect(cx - r, 0, cx - r + 2 * r * fill, getHeight());
                canvas.drawPath(star, filled);
                canvas.restore();
            }
        }
    }

    private void starPath(float cx, float cy, float r) {
        star.reset();
        for (int p = 0; p < 10; p++) {
            // Ten points 36° apart, starting straight up at -90°, alternate between the outer
            // radius and 0.4 of it for the inner corners.
            double angle = Math.PI / 5 * p - Math.PI / 2;
            float radius = p % 2 == 0 ? r : r * 0.4f;
            float x = cx + (float) (radius * Math.cos(angle));
            float y = cy + (float) (radius * Math.sin(angle));
            if (p == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();
    }
}
