/*
 * Stand-in/replacement for the RecyclerView adapter helper library: com.b.a.a.a_2 is the short name of its
 * CommonAdapter<T>: one item layout for every element of a list; the subclass fills each holder in the
 * callback a(holder, item, position) (convert), called from onBindViewHolder.
 */
package com.b.a.a;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.b.a.a.a.c;

import java.util.List;

public abstract class a_2<T> extends RecyclerView.Adapter<c> {

	protected Context mContext;
	protected int mLayoutId;
	protected List<T> mDatas;

	public a_2(Context context, int layoutId, List<T> datas) {
		mContext = context;
		mLayoutId = layoutId;
		mDatas = datas;
	}

	@Override
	public c onCreateViewHolder(ViewGroup parent, int viewType) {
		return c.createViewHolder(mContext, parent, mLayoutId);
	}

	@Override
	public void onBindViewHolder(c holder, int position) {
		a(holder, mDatas.get(position), position);
	}

	@Override
	public int getItemCount() {
		return mDatas == null ? 0 : mDatas.size();
	}

	/** convert(holder, item, position): fills the item's views. */
	protected abstract void a(c holder, T t, int position);
}
