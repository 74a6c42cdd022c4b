/*
 * Stand-in/replacement for the Android support library: android.support.v4.app.k is the short name of
 * FragmentPagerAdapter. Pages are fragments added to the pager (by its id) through the given FragmentManager,
 * detached when they leave the pager's range and attached again when they come back. Subclasses override
 * either the readable getItem(int)/getCount() or the short a(int)/b(); both work.
 */
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class k extends PagerAdapter {

	private final h fragmentManager;
	private FragmentTransaction curTransaction = null;
	private Fragment currentPrimaryItem = null;

	public k(h fm) {
		this.fragmentManager = fm;
	}

	/** The fragment of a page; the readable name of a(int). */
	public Fragment getItem(int position) {
		return a(position);
	}

	/** getItem(int) */
	public Fragment a(int position) {
		throw new UnsupportedOperationException("getItem(int) or a(int) must be overridden");
	}

	@Override
	public int getCount() {
		return b();
	}

	/** getCount() */
	public int b() {
		throw new UnsupportedOperationException("getCount() or b() must be overridden");
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public void startUpdate(ViewGroup container) {
		if (container.getId() == View.NO_ID)
			throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (curTransaction == null)
			curTransaction = fragmentManager.beginTransaction();

		String name = makeFragmentName(container.getId(), getItemId(position));
		Fragment fragment = fragmentManager.findFragmentByTag(name);
		if (fragment != null) {
			curTransaction.attach(fragment);
		} else {
			fragment = getItem(position);
			curTransaction.add(container.getId(), fragment, name);
		}
		if (fragment != currentPrimaryItem) {
			fragment.setMenuVisibility(false);
			fragment.setUserVisibleHint(false);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (curTransaction == null)
			curTransaction = fragmentManager.beginTransaction();
		curTransaction.detach((Fragment) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != currentPrimaryItem) {
			if (currentPrimaryItem != null) {
				currentPrimaryItem.setMenuVisibility(false);
				currentPrimaryItem.setUserVisibleHint(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			currentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (curTransaction != null) {
			curTransaction.commitNowAllowingStateLoss();
			curTransaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	private static String makeFragmentName(int viewId, long id) {
		return "android:switcher:" + viewId + ":" + id;
	}
}
