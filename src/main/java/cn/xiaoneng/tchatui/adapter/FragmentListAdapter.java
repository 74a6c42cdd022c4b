/*
 * Serves fragments by index from the list given to the constructor. A null list counts as zero
 * fragments and makes every lookup return null.
 */
package cn.xiaoneng.tchatui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.k;

import java.util.List;

public class FragmentListAdapter extends k {
	
	private List<Fragment> fragments = null;
	
	public FragmentListAdapter(FragmentManager fragmentManager, List<Fragment> fragments){
		super(fragmentManager);
		this.fragments = fragments;
	}

	@Override
	public Fragment a(int position) {
		if (fragments == null) {
			return null;
		}
		// An index outside the list throws from List.get.
		return fragments.get(position);
	}

	@Override
	public int b() {
		if (fragments == null) {
			return 0;
		}
		return fragments.size();
	}

}
