/*
 * Hosts a two-tab pager that switches between a guest's trail page and record page. onCreateView
 * inflates the layout, builds the two fragments, passes them with the value of i() to a
 * FragmentListAdapter, and opens page 0. A page-change listener passes each selected position to
 * updateTabColors, which keeps each tab's text and underline colors matched to the selection. The
 * overridden t() calls the superclass and then strips the pager's views.
 */
package cn.xiaoneng.tchatui.uiview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.tchatui.adapter.FragmentListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户轨迹与记录悬浮窗口
 */
public class GuestPopupFragmentWindow extends Fragment {

	private LinearLayout trailLayout = null;
	private LinearLayout recordLayout = null;
	private TextView trailText = null;
	private TextView recordText = null;
	private View trailUnderline = null;
	private View recordUnderline = null;

	private ViewPager viewPager = null;
	private FragmentListAdapter adapter = null;
	private List<Fragment> fragments = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(AppResources.LayoutRes.xn_guest_popup, container,
				false);

		trailLayout = (LinearLayout)rootView.findViewById(AppResources.IdRes.guest_trail_layout);
		recordLayout = (LinearLayout)rootView.findViewById(AppResources.IdRes.guest_record_layout);
		trailText = (TextView)rootView.findViewById(AppResources.IdRes.guest_trail_view);
		recordText = (TextView)rootView.findViewById(AppResources.IdRes.guest_record_view);
		trailUnderline = rootView.findViewById(AppResources.IdRes.guest_trail_underline);
		recordUnderline = rootView.findViewById(AppResources.IdRes.guest_record_underline);
		viewPager = (ViewPager)rootView.findViewById(AppResources.IdRes.guest_viewpager);

		// The list order fixes the page indices, trail at 0 and record at 1, and updateTabColors
		// depends on that order.
		fragments = createFragments();
		adapter = new FragmentListAdapter(i(), fragments);
		viewPager.setAdapter(adapter);

		//默认选中的标签为轨迹
		viewPager.setCurrentItem(0);
		// The page listener is registered only after this point, so the colors for the first page
		// have to be set by hand here.
		updateTabColors(0);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				updateTabColors(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		return rootView;
	}

	// 销毁时清理ViewPager中的视图
	@Override
	public void t() {
		super.t();
		viewPager.removeAllViews();
		viewPager.removeAllViewsInLayout();
		viewPager.destroyDrawingCache();
	}

	/**
	 * 创建两个fragment用来展示信息
	 */
	private List<Fragment> createFragments() {
		List<Fragment> fragments = new ArrayList<Fragment>();

		GuestTrailFragment trailFragment = new GuestTrailFragment();
		GuestRecordFragment recordFragment = new GuestRecordFragment();
		fragments.add(trailFragment);
		fragments.add(recordFragment);
		return fragments;
	}

	/**
	 * 页面切换时更新标签文字和下划线的颜色
	 */
	private void updateTabColors(int position) {

		// The colors are read through g() again on every page change rather than kept in fields.
		int selectedColor = g().getColor(AppResources.ColorRes.xn_guest_selected);
		int noSelectedColor = g().getColor(AppResources.ColorRes.xn_guest_no_selected);
		int underlineColor = g().getColor(AppResources.ColorRes.xn_white);

		// Each tab is checked on its own, so a position other than 0 or 1 leaves both tabs
		// unselected. For example, position 1 gives the trail tab noSelectedColor text with an
		// xn_white underline, and gives the record tab selectedColor for both text and underline.
		if (position == 0) {
			trailText.setTextColor(selectedColor);
			trailUnderline.setBackgroundColor(selectedColor);
		} else {
			trailText.setTextColor(noSelectedColor);
			trailUnderline.setBackgroundColor(underlineColor);
		}
		if (position == 1) {
			recordText.setTextColor(selectedColor);
			recordUnderline.setBackgroundColor(selectedColor);
		} else {
			recordText.setTextColor(noSelectedColor);
			recordUnderline.setBackgroundColor(underlineColor);
		}
	}
}
