/*
 * Counts down and shows the remaining whole seconds in a TextView between a prefix and suffix,
 * then calls an optional callback when time runs out.
 */
package cn.xiaoneng.c.util;

import android.os.CountDownTimer;
import android.widget.TextView;

import java.io.Serializable;

//TextView倒计时

public class TextCountDownTimer extends CountDownTimer implements Serializable {

    private long secondsRemaining = 0;
    private TextView textView = null;
    /**
     * -1 means leave the color unchanged; as an ARGB int it is also opaque white, which therefore
     * cannot be applied.
     */
    private int textColor = -1;
    private String prefix = null;
    private String suffix = null;
    private FinishCallback finishCallback = null;

    public TextCountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }


    @Override
    public void onTick(long millisUntilFinished) {
        // Ticks that arrive before configure draw nothing.
        if (textView == null)
            return;

        if (textColor != -1) {
            textView.setTextColor(textColor);
        }

        // Integer division truncates, so 4999 ms shows 4.
        secondsRemaining = millisUntilFinished / 1000;
        textView.setText(prefix + secondsRemaining + suffix);
    }

    @Override
    public void onFinish() {
        // With no callback set, finishing has no effect beyond the last tick's text.
        if (finishCallback != null)
            finishCallback.onFinished();
    }

    public void configure(TextView textView, int newTextColor, String prefix, String suffix) {
        this.textView = textView;
        this.textColor = newTextColor;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    public void setFinishCallback(FinishCallback finishCallback) {
        this.finishCallback = finishCallback;
    }

    public interface FinishCallback {
        void onFinished();
    }
}
