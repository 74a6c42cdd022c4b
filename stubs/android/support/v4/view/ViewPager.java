/*
 * Stand-in/replacement for the Android support library (android.support.v4.view.ViewPager): a plain ViewGroup
 * that shows the adapter's current page full size. Pages within one of the current one are kept (instantiated
 * through the adapter) and laid out beside it, out of sight; a horizontal swipe moves one page. The page change
 * listener is told of every change of the current page. ViewPager.e is the short name of OnPageChangeListener.
 */
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Shows the adapter's current page across the whole pager and keeps the pages one either side of
 * it made through the adapter. Unlike the library's ViewPager, it has no scroll animation and
 * reports no settling state, so each page change is a jump and onPageScrolled only ever gets
 * offset 0.
 */
public class ViewPager extends ViewGroup {

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	/** OnPageChangeListener under its short name. */
	public interface e extends OnPageChangeListener {
	}

	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;

	private static class ItemInfo {
		Object object;
		int position;

		ItemInfo(Object object, int position) {
			this.object = object;
			this.position = position;
		}
	}

	private final ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
	private PagerAdapter adapter;
	private int curItem;
	/**
	 * Fixed at one, the library's default; the library lets setOffscreenPageLimit change it.
	 */
	private static final int offscreenPageLimit = 1;
	private boolean firstLayout = true;
	private boolean needPopulate = false;
	private boolean populating = false;
	private OnPageChangeListener listener;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataSetChanged();
		}
	};

	private final int touchSlop;
	private float downX, downY;
	private boolean dragging;

	public ViewPager(Context context) {
		this(context, null);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(PagerAdapter newAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
			adapter.startUpdate(this);
			for (ItemInfo ii : items)
				adapter.destroyItem(this, ii.position, ii.object);
			adapter.finishUpdate(this);
			items.clear();
			removeAllViews();
			curItem = 0;
		}
		adapter = newAdapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
			update();
		}
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.listener = listener;
	}

	public void setCurrentItem(int item) {
		setCurrentItem(item, true);
	}

	/**
	 * smoothScroll is ignored here: the page changes at once, where the library animates the move
	 * when it is true.
	 */
	public void setCurrentItem(int item, boolean smoothScroll) {
		if (adapter == null || adapter.getCount() <= 0)
			return;
		if (item < 0)
			item = 0;
		else if (item >= adapter.getCount())
			item = adapter.getCount() - 1;
		if (item == curItem && !items.isEmpty())
			return;
		boolean changed = item != curItem;
		curItem = item;
		update();
		if (changed && listener != null) {
			listener.onPageSelected(item);
			listener.onPageScrolled(item, 0f, 0);
		}
	}

	/** Pages are made at once when the pager has been laid out, else at its first measure. */
	private void update() {
		if (firstLayout) {
			needPopulate = true;
			requestLayout();
		} else {
			populate();
		}
	}

	private void dataSetChanged() {
		if (adapter == null)
			return;
		int count = adapter.getCount();
		boolean updating = false;
		for (int i = items.size() - 1; i >= 0; i--) {
			ItemInfo ii = items.get(i);
			int newPos = adapter.getItemPosition(ii.object);
			if (newPos == PagerAdapter.POSITION_UNCHANGED)
				continue;
			if (!updating) {
				adapter.startUpdate(this);
				updating = true;
			}
			if (newPos == PagerAdapter.POSITION_NONE) {
				items.remove(i);
				adapter.destroyItem(this, ii.position, ii.object);
				if (curItem == ii.position)
					curItem = Math.max(0, Math.min(curItem, count - 1));
			} else if (ii.position != newPos) {
				if (ii.position == curItem)
					curItem = newPos;
				ii.position = newPos;
			}
		}
		if (updating)
			adapter.finishUpdate(this);
		if (curItem >= count)
			curItem = Math.max(0, count - 1);
		update();
	}

	private void populate() {
		needPopulate = false;
		if (adapter == null || populating)
			return;
		populating = true;
		try {
			int count = adapter.getCount();
			adapter.startUpdate(this);
			int start = Math.max(0, curItem - offscreenPageLimit);
			int end = Math.min(count - 1, curItem + offscreenPageLimit);
			for (int i = items.size() - 1; i >= 0; i--) {
				ItemInfo ii = items.get(i);
				if (ii.position < start || ii.position > end) {
					items.remove(i);
					adapter.destroyItem(this, ii.position, ii.object);
				}
			}
			for (int pos = start; pos <= end; pos++) {
				if (infoForPosition(pos) == null)
					items.add(new ItemInfo(adapter.instantiateItem(this, pos), pos));
			}
			Collections.sort(items, new Comparator<ItemInfo>() {
				@Override
				public int compare(ItemInfo a, ItemInfo b) {
					return a.position - b.position;
				}
			});
			ItemInfo cur = infoForPosition(curItem);
			adapter.setPrimaryItem(this, curItem, cur != null ? cur.object : null);
			adapter.finishUpdate(this);
		} finally {
			populating = false;
		}
		requestLayout();
		invalidate();
	}

	private ItemInfo infoForPosition(int position) {
		for (ItemInfo ii : items)
			if (ii.position == position)
				return ii;
		return null;
	}

	private ItemInfo infoForChild(View child) {
		for (ItemInfo ii : items)
			if (adapter.isViewFromObject(child, ii.object))
				return ii;
		return null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		firstLayout = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		if (needPopulate)
			populate();
		int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		int ws = MeasureSpec.makeMeasureSpec(Math.max(0, w), MeasureSpec.EXACTLY);
		int hs = MeasureSpec.makeMeasureSpec(Math.max(0, h), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE)
				child.measure(ws, hs);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l - getPaddingLeft() - getPaddingRight();
		int h = b - t - getPaddingTop() - getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			ItemInfo ii = adapter != null ? infoForChild(child) : null;
			int offset = ii != null ? (ii.position - curItem) * w : 0;
			int left = getPaddingLeft() + offset;
			child.layout(left, getPaddingTop(), left + w, getPaddingTop() + h);
		}
		firstLayout = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
				dragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
				if (listener != null)
					listener.onPageScrollStateChanged(SCROLL_STATE_DRAGGING);
			}
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (adapter == null || adapter.getCount() == 0)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(ev.getX() - downX) > touchSlop)
				dragging = true;
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float dx = ev.getX() - downX;
			boolean wasDragging = dragging;
			dragging = false;
			// Unlike the library, the pages do not follow the finger during a drag, and the choice
			// is made only on release. A move wider than both the touch slop and a fifth of the
			// width turns one page; on a 1080 px pager with a smaller slop, that means more than
			// 216 px. Fling speed is not counted.
			if (wasDragging && ev.getActionMasked() == MotionEvent.ACTION_UP
					&& Math.abs(dx) > Math.max(touchSlop, getWidth() / 5)) {
				setCurrentItem(dx < 0 ? curItem + 1 : curItem - 1);
			}
			if (wasDragging && listener != null)
				listener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
			return true;
		}
		return true;
	}
}
