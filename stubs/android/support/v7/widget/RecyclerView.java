/*
 * Stand-in/replacement for the Android support library v7 (android.support.v7.widget.RecyclerView): a plain
 * vertically scrolling ViewGroup (a ScrollView holding one vertical LinearLayout). On setAdapter, on
 * setLayoutManager and on every notifyDataSetChanged it builds a view holder for each adapter item and places
 * the item views as the layout manager says (GridLayoutManager: rows of spanCount cells, items whose span size
 * is the span count take a whole row). No recycling.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends ScrollView around one vertical LinearLayout, while the library's RecyclerView is its own
 * ViewGroup.
 */
public class RecyclerView extends ScrollView {

	private final LinearLayout content;
	private LayoutManager layoutManager;
	private Adapter<?> adapter;

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		super.addView(content, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setLayoutManager(LayoutManager layout) {
		layoutManager = layout;
		rebuild();
	}

	public LayoutManager getLayoutManager() {
		return layoutManager;
	}

	public void setAdapter(Adapter<?> newAdapter) {
		if (adapter != null)
			adapter.attached.remove(this);
		adapter = newAdapter;
		if (adapter != null) {
			adapter.attached.add(this);
			adapter.onAttachedToRecyclerView(this);
		}
		rebuild();
	}

	void rebuild() {
		content.removeAllViews();
		if (adapter == null)
			return;
		fill(adapter);
		requestLayout();
		invalidate();
	}

	private <VH extends ViewHolder> void fill(Adapter<VH> a) {
		// With no layout manager, items still show one per row, while the library's RecyclerView
		// lays out nothing.
		int spanCount = layoutManager instanceof GridLayoutManager ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
		GridLayoutManager.SpanSizeLookup lookup = layoutManager instanceof GridLayoutManager
				? ((GridLayoutManager) layoutManager).getSpanSizeLookup() : null;
		LinearLayout row = null;
		int used = 0;
		int count = a.getItemCount();
		for (int position = 0; position < count; position++) {
			VH holder = a.createViewHolder(content, a.getItemViewType(position));
			a.onBindViewHolder(holder, position);
			View item = holder.itemView;
			// A view that already has a parent is detached here, while the library throws
			// IllegalStateException for a holder view attached when created.
			if (item.getParent() instanceof ViewGroup)
				((ViewGroup) item.getParent()).removeView(item);
			ViewGroup.LayoutParams own = item.getLayoutParams();
			int height = own != null ? own.height : ViewGroup.LayoutParams.WRAP_CONTENT;

			// Span sizes are clamped to 1..spanCount, while the library's GridLayoutManager throws
			// when an item needs more spans than the grid has.
			int span = lookup != null ? Math.max(1, Math.min(spanCount, lookup.getSpanSize(position))) : 1;
			if (spanCount <= 1 || span >= spanCount) {
				row = null;
				used = 0;
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
				copyMargins(own, lp);
				content.addView(item, lp);
				continue;
			}
			if (row == null || used + span > spanCount) {
				row = new LinearLayout(getContext());
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setWeightSum(spanCount);
				content.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				used = 0;
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, height, span);
			copyMargins(own, lp);
			row.addView(item, lp);
			used += span;
		}
	}

	private static void copyMargins(ViewGroup.LayoutParams from, LinearLayout.LayoutParams to) {
		if (from instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) from;
			to.setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
		}
	}

	public static abstract class LayoutManager {
	}

	public static abstract class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	public static abstract class Adapter<VH extends ViewHolder> {
		final List<RecyclerView> attached = new ArrayList<RecyclerView>();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public int getItemViewType(int position) {
			return 0;
		}

		public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		}

		public final VH createViewHolder(ViewGroup parent, int viewType) {
			return onCreateViewHolder(parent, viewType);
		}

		/** Every RecyclerView showing this adapter builds its item views again. */
		public final void notifyDataSetChanged() {
			for (RecyclerView rv : new ArrayList<RecyclerView>(attached))
				rv.rebuild();
		}
	}
}
