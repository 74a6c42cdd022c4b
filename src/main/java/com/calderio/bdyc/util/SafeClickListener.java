/*
 * Click listener that passes a tap to onSafeClick only when at least 1000 ms have passed since the
 * last tap it accepted.
 */
package com.calderio.bdyc.util;

import android.view.View;

/**
 * 防止连续点击：两次点击间隔不足1秒时忽略后一次
 */
public abstract class SafeClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 1000L;

    /**
     * Starts at 0, so the first tap always passes. Each listener instance keeps its own time.
     */
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        // Measured from the last accepted tap. Example: taps at t, t+400 and t+1000 run at t and
        // t+1000.
        if (currentTime - lastClickTime >= MIN_CLICK_INTERVAL) {
            lastClickTime = currentTime;
            onSafeClick(v);
        }
    }

    protected abstract void onSafeClick(View v);

}
