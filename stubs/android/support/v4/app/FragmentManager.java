/*
 * Stand-in/replacement for the Android support library (android.support.v4.app.FragmentManager): a wrapper
 * handing on to the framework's android.app.FragmentManager (of an activity, or a fragment's child manager).
 */
package android.support.v4.app;

public class FragmentManager extends h {

	private final android.app.FragmentManager manager;

	public FragmentManager(android.app.FragmentManager manager) {
		this.manager = manager;
	}

	@Override
	public FragmentTransaction beginTransaction() {
		return new FragmentTransaction(manager.beginTransaction());
	}

	@Override
	public Fragment findFragmentByTag(String tag) {
		android.app.Fragment fragment = manager.findFragmentByTag(tag);
		return fragment instanceof Fragment ? (Fragment) fragment : null;
	}
}
