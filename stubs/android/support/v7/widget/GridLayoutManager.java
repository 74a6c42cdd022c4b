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

	private final int spanCount;
	private SpanSizeLookup spanSizeLookup;

	public GridLayoutManager(Context context, int spanCount) {
		// The library throws for spanCount below 1.
		this.spanCount = spanCount;
	}

	public int getSpanCount() {
		return spanCount;
	}

	public SpanSizeLookup getSpanSizeLookup() {
		return spanSizeLookup;
	}

	public void setSpanSizeLookup(SpanSizeLookup lookup) {
		spanSizeLookup = lookup;
	}
}
