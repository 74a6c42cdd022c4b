/*
 * Stand-in/replacement for the Android support library (android.support.v4.widget.SwipeRefreshLayout): a
 * FrameLayout-like ViewGroup around one scrolling child. Pulling down while the child is at its top (and the
 * layout is enabled) sets the refreshing flag and tells the listener; while refreshing, a small spinner shows
 * at the top. setRefreshing(...) from code only sets the flag, as in the library. Colours are accepted and
 * ignored. SwipeRefreshLayout.b (method b_()) is the short name of OnRefreshListener (onRefresh()); b() is
 * isRefreshing().
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/** OnRefreshListener under its short name: b_() = onRefresh(). */
	public interface b extends OnRefreshListener {
		void b_();

		@Override
		default void onRefresh() {
			b_();
		}
	}

	private OnRefreshListener listener;
	private boolean refreshing = false;
	private ProgressBar spinner;
	private final int touchSlop;
	private final float triggerDistance;
	private float downY;
	private boolean beingDragged;

	public SwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		triggerDistance = 64 * context.getResources().getDisplayMetrics().density;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		if (this.refreshing == refreshing)
			return;
		this.refreshing = refreshing;
		if (refreshing) {
			if (spinner == null) {
				spinner = new ProgressBar(getContext());
				int size = (int) (40 * getResources().getDisplayMetrics().density);
				LayoutParams lp = new LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				lp.topMargin = size / 2;
				addView(spinner, lp);
			}
			spinner.setVisibility(VISIBLE);
			spinner.bringToFront();
		} else if (spinner != null) {
			spinner.setVisibility(GONE);
		}
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	/** isRefreshing() */
	public boolean b() {
		return isRefreshing();
	}

	public void setColorSchemeResources(int... colorResIds) {
	}

	private View getTarget() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != spinner)
				return child;
		}
		return null;
	}

	/** True when the child can still scroll up, so a pull belongs to it. */
	private boolean canChildScrollUp() {
		View target = getTarget();
		return target != null && target.canScrollVertically(-1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled() || refreshing || canChildScrollUp())
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			beingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (ev.getY() - downY > touchSlop)
				beingDragged = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			beingDragged = false;
			break;
		}
		return beingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled() || refreshing || canChildScrollUp())
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			beingDragged = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (ev.getY() - downY > touchSlop)
				beingDragged = true;
			return true;
		case MotionEvent.ACTION_UP:
			// Nothing moves while pulling; the library drags its indicator down with the finger.
			if (beingDragged && ev.getY() - downY > triggerDistance) {
				setRefreshing(true);
				if (listener != null)
					listener.onRefresh();
			}
			beingDragged = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			beingDragged = false;
			return false;
		}
		return true;
	}
}
