/*
 * Stand-in/replacement for the Android support library v7 (android.support.v7.widget.GridLayoutManager): the
 * span count and span size lookup that the RecyclerView replacement reads to place items in rows.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

	public static abstract class SpanSizeLookup {
		public abstract int getSpanSize(int position);
	}

	public static final class DefaultSpanSizeLookup extends SpanSizeLookup {
		@Override
		public int getSpanSize(int position) {
			return 1;
		}
	}

	private int spanCount;
	private SpanSizeLookup spanSizeLookup = new DefaultSpanSizeLookup();

	public GridLayoutManager(Context context, int spanCount) {
		setSpanCount(spanCount);
	}

	public int getSpanCount() {
		return spanCount;
	}

	public void setSpanCount(int spanCount) {
		if (spanCount < 1)
			throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
		this.spanCount = spanCount;
	}

	public SpanSizeLookup getSpanSizeLookup() {
		return spanSizeLookup;
	}

	public void setSpanSizeLookup(SpanSizeLookup lookup) {
		spanSizeLookup = lookup != null ? lookup : new DefaultSpanSizeLookup();
	}
}
