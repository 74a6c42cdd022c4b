/*
 * Serves a list of Fragment objects by position: a(int) returns the fragment at that index and b()
 * returns the list size, with a null list giving null and zero.
 */
package cn.xiaoneng.t2dui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.h;
import android.support.v4.app.k;

import java.util.ArrayList;

public class FragmentListPagerAdapter extends k {

	
	private ArrayList<Fragment> fragments = null;
	
	public FragmentListPagerAdapter(h fm,ArrayList<Fragment> fragmentList) {
		super(fm);
		this.fragments =  fragmentList;
	}

    @Override
    public Fragment a(int arg0) {
    	if(this.fragments != null) {
    		return this.fragments.get(arg0);	
    	} else {
    		return null;
    	}
    }

    @Override
    public int b() {
    	return (this.fragments != null) ? this.fragments.size() : 0;
    }
}
