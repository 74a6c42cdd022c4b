/*
 * A SwipeRefreshLayout that gives up a gesture once the finger has moved far sideways, so
 * horizontally scrolling children keep it instead of it turning into a pull-to-refresh.
 */
package com.calderio.bdyc.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class VerticalSwipeRefreshLayout extends SwipeRefreshLayout {
    private float  lastX;
    private int    touchSlop;

    public VerticalSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // The threshold is the scaled touch slop plus 60 raw pixels, measured from the
                // down point. With a slop of 24 px, a move more than 84 px sideways is not
                // intercepted.
                if (Math.abs(ev.getX() - lastX) > touchSlop + 60)
                    return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
