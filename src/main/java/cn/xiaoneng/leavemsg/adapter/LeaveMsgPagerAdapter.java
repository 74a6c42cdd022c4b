/*
 * Pager adapter that serves a fixed list of fragments by index; its page count is the list size,
 * or zero when the list is null.
 */
package cn.xiaoneng.leavemsg.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.k;

import java.util.ArrayList;

/**
 * 留言界面Fragment（AllLeaveMsg, WaitForHandleLM, OverHandleLM）的数据适配器
 *
 */
public class LeaveMsgPagerAdapter extends k {

	private ArrayList<Fragment> fragments = null;

	public LeaveMsgPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int arg0) {
		if(fragments != null){
			// The index maps straight to the list position, so the order in which the caller adds
			// fragments decides the page order.
			return fragments.get(arg0);
		}else{
			return null;
		}
	}

	@Override
	public int getCount() {
		if(fragments != null){
			return fragments.size();
		}else{
			return 0;
		}
	}

}
