// Stand-in for QBadgeView: a round count badge drawn over the top-right corner of its target view, hidden at 0.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class QBadgeView extends TextView {
    private final GradientDrawable background = new GradientDrawable();
    private View target;
    /**
     * The badge starts in exact mode, so numbers above 99 show in full until setExactMode(false)
     * is called; QBadgeView itself starts non-exact and shows 99+.
     */
    private boolean exactMode = true;
    private int number;
    private float offsetX;
    private float offsetY;

    public QBadgeView(Context context) {
        this(context, null);
    }

    public QBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        background.setCornerRadius(dp(10, true));
        background.setColor(0xFFE84E40);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setGravity(Gravity.CENTER);
        setMinWidth((int) dp(16, true));
        setMinHeight((int) dp(16, true));
        int pad = (int) dp(4, true);
        setPadding(pad, 0, pad, 0);
        setVisibility(GONE);
    }

    /** Draws this badge in the overlay of the target's parent and keeps it on the target's corner. */
    public QBadgeView bindTarget(View targetView) {
        target = targetView;
        ((ViewGroup) target.getParent()).getOverlay().add(this);
        target.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> place());
        place();
        return this;
    }

    public QBadgeView setBadgeNumber(int badgeNumber) {
        number = badgeNumber;
        // A negative number shows as its digits here, whereas QBadgeView draws a plain dot for it;
        // only 0 hides the badge.
        setText(!exactMode && number > 99 ? "99+" : String.valueOf(number));
        setVisibility(number == 0 ? GONE : VISIBLE);
        place();
        return this;
    }

    public QBadgeView setExactMode(boolean isExactMode) {
        exactMode = isExactMode;
        return setBadgeNumber(number);
    }

    public QBadgeView setBadgeBackgroundColor(int color) {
        background.setColor(color);
        return this;
    }

    public QBadgeView setBadgeTextColor(int color) {
        setTextColor(color);
        return this;
    }

    public QBadgeView stroke(int color, float width, boolean isDpValue) {
        background.setStroke((int) dp(width, isDpValue), color);
        return this;
    }

    public QBadgeView setGravityOffset(float x, float y, boolean isDpValue) {
        offsetX = dp(x, isDpValue);
        offsetY = dp(y, isDpValue);
        place();
        return this;
    }

    public QBadgeView setShowShadow(boolean showShadow) {
        setShadowLayer(showShadow ? dp(1, true) : 0, 0, showShadow ? dp(1, true) : 0, 0x66000000);
        return this;
    }

    private float dp(float value, boolean isDp) {
        return isDp ? value * getResources().getDisplayMetrics().density : value;
    }

    private void place() {
        if (target == null) return;
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int left = (int) (target.getRight() - getMeasuredWidth() - offsetX);
        int top = (int) (target.getTop() + offsetY);
        layout(left, top, left + getMeasuredWidth(), top + getMeasuredHeight());
    }
}
