/*
 * Stand-in/replacement for the RecyclerView adapter helper library: com.b.a.a.c.a is the short name of its
 * HeaderAndFooterWrapper, which shows header views before and footer views after the items of the wrapped
 * adapter, each over the full width of a grid: a(View) = addHeaderView, b(View) = addFootView,
 * c() = notifyDataSetChanged.
 */
package com.b.a.a.c;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps another adapter so that registered headers come before its items and footers after, each
 * keyed by a view type of its own. Its span lookup is installed only if a GridLayoutManager is
 * already set when setAdapter runs, and it makes fill in the RecyclerView stub give headers and
 * footers whole rows.
 */
public class a extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final int BASE_ITEM_TYPE_HEADER = 100000;
	private static final int BASE_ITEM_TYPE_FOOTER = 200000;

	private final SparseArray<View> headerViews = new SparseArray<View>();
	private final SparseArray<View> footViews = new SparseArray<View>();
	@SuppressWarnings("rawtypes")
	private final RecyclerView.Adapter innerAdapter;

	@SuppressWarnings("rawtypes")
	public a(RecyclerView.Adapter adapter) {
		innerAdapter = adapter;
	}

	private static class FixedViewHolder extends RecyclerView.ViewHolder {
		FixedViewHolder(View itemView) {
			super(itemView);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (headerViews.get(viewType) != null)
			return new FixedViewHolder(headerViews.get(viewType));
		if (footViews.get(viewType) != null)
			return new FixedViewHolder(footViews.get(viewType));
		return innerAdapter.onCreateViewHolder(parent, viewType);
	}

	@Override
	public int getItemViewType(int position) {
		if (isHeaderViewPos(position))
			return headerViews.keyAt(position);
		if (isFooterViewPos(position))
			return footViews.keyAt(position - getHeadersCount() - getRealItemCount());
		return innerAdapter.getItemViewType(position - getHeadersCount());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (isHeaderViewPos(position) || isFooterViewPos(position))
			return;
		innerAdapter.onBindViewHolder(holder, position - getHeadersCount());
	}

	@Override
	public int getItemCount() {
		return getHeadersCount() + getFootersCount() + getRealItemCount();
	}

	/** Headers and footers take the whole row of a grid. */
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		innerAdapter.onAttachedToRecyclerView(recyclerView);
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		if (layoutManager instanceof GridLayoutManager) {
			final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
			final GridLayoutManager.SpanSizeLookup spanSizeLookup = gridLayoutManager.getSpanSizeLookup();
			gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					int viewType = getItemViewType(position);
					if (headerViews.get(viewType) != null || footViews.get(viewType) != null)
						return gridLayoutManager.getSpanCount();
					return spanSizeLookup != null ? spanSizeLookup.getSpanSize(position - getHeadersCount()) : 1;
				}
			});
		}
	}

	/** addHeaderView(View) */
	public void a(View view) {
		headerViews.put(headerViews.size() + BASE_ITEM_TYPE_HEADER, view);
	}

	/** addFootView(View) */
	public void b(View view) {
		footViews.put(footViews.size() + BASE_ITEM_TYPE_FOOTER, view);
	}

	/** notifyDataSetChanged() */
	public void c() {
		notifyDataSetChanged();
	}

	private int getHeadersCount() {
		return headerViews.size();
	}

	private int getFootersCount() {
		return footViews.size();
	}

	private int getRealItemCount() {
		return innerAdapter.getItemCount();
	}

	private boolean isHeaderViewPos(int position) {
		return position < getHeadersCount();
	}

	private boolean isFooterViewPos(int position) {
		return position >= getHeadersCount() + getRealItemCount();
	}
}
