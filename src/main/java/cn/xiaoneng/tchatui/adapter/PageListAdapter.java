/*
 * Pages a fixed list of views in a ViewPager. instantiateItem adds the view at the position to the
 * container and returns the view itself as the page key, so isViewFromObject compares the two by
 * identity. destroyItem removes that same view again.
 */
package cn.xiaoneng.tchatui.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class PageListAdapter extends PagerAdapter {
	private List<View> pages;
	
	public PageListAdapter(List<View> pages){
		this.pages = pages;
	 } 
	
	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager)container).removeView(pages.get(position));
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager)container).addView(pages.get(position));
		return pages.get(position);
	}

	@Override
	public boolean isViewFromObject(View container, Object object) {
		return container == object;
	}
}
