/*
 * Stand-in/replacement for the Android support library: android.support.v4.app.h is the short name of the
 * support FragmentManager. It is the base of FragmentManager here, so a constructor taking h (the pager
 * adapter k, FragmentListPagerAdapter) accepts every FragmentManager.
 */
package android.support.v4.app;

public abstract class h {

	public abstract FragmentTransaction beginTransaction();

	public abstract Fragment findFragmentByTag(String tag);
}
