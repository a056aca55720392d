// Stand-in for CountdownView: shows the time left as HH:MM:SS, counts it down each second and calls its end listener at 0.
package cn.iwgang.countdownview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

public class CountdownView extends TextView {
    public interface OnCountdownEndListener {
        void onEnd(CountdownView cv);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = endAt - SystemClock.elapsedRealtime();
            updateShow(Math.max(left, 0));
            if (left > 0) {
                handler.postDelayed(this, Math.min(left, 1000));
            } else if (endListener != null) {
                endListener.onEnd(CountdownView.this);
            }
        }
    };
    private OnCountdownEndListener endListener;
    private long remainTime;
    private long endAt;

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateShow(0);
    }

    /** Counts down from millisecond; a time already run out only shows 0. */
    public void start(long millisecond) {
        stop();
        if (millisecond <= 0) {
            updateShow(0);
            return;
        }
        endAt = SystemClock.elapsedRealtime() + millisecond;
        tick.run();
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }

    /** Counts on from the time left when it was stopped. */
    public void restart() {
        start(remainTime);
    }

    public void updateShow(long ms) {
        remainTime = ms;
        long s = Math.max(ms, 0) / 1000;
        setText(String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
    }

    public long getRemainTime() {
        return remainTime;
    }

    public void setOnCountdownEndListener(OnCountdownEndListener onCountdownEndListener) {
        endListener = onCountdownEndListener;
    }
}
