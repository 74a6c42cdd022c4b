/*
 * Uses the same pager logic: each page key is the view itself, added to the ViewPager on
 * instantiate, removed on destroy, and matched by identity in isViewFromObject.
 */
package cn.xiaoneng.tchatui.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PageViewAdapter extends PagerAdapter {
	/**
	 * The empty list set here is always replaced by the list given to the constructor.
	 */
	List<View> pages = new ArrayList<View>();

	public PageViewAdapter(List<View> pages){
		this.pages = pages;
	 } 


	@Override
	public Object instantiateItem(View container, int position) {
		
		((ViewPager)container).addView(pages.get(position));
		return pages.get(position);
	}


	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager)container).removeView(pages.get(position));
		
	}


	@Override
	public int getCount() {
		return pages.size();
	}


	@Override
	public boolean isViewFromObject(View container, Object object) {
		return container == object;
	}
	
}
