/*
 * Stand-in/replacement for the RecyclerView adapter helper library: com.b.a.a.a.c is the short name of its
 * ViewHolder, which finds and caches the item's child views: c(int) = getView, a(int, String) = setText,
 * a(int, OnClickListener) = setOnClickListener.
 */
package com.b.a.a.a;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class c extends RecyclerView.ViewHolder {

	private final SparseArray<View> views = new SparseArray<View>();

	public c(View itemView) {
		super(itemView);
	}

	public static c createViewHolder(Context context, ViewGroup parent, int layoutId) {
		View itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		return new c(itemView);
	}

	/** getView(int viewId) */
	@SuppressWarnings("unchecked")
	public <V extends View> V c(int viewId) {
		View view = views.get(viewId);
		if (view == null) {
			view = itemView.findViewById(viewId);
			views.put(viewId, view);
		}
		return (V) view;
	}

	/** setText(int viewId, String text) */
	public c a(int viewId, String text) {
		TextView tv = c(viewId);
		tv.setText(text);
		return this;
	}

	/** setOnClickListener(int viewId, OnClickListener listener) */
	public c a(int viewId, View.OnClickListener listener) {
		View view = c(viewId);
		view.setOnClickListener(listener);
		return this;
	}
}
