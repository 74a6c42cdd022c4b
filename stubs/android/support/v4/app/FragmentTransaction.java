/*
 * Stand-in/replacement for the Android support library (android.support.v4.app.FragmentTransaction): a
 * wrapper handing on to the framework's android.app.FragmentTransaction, under the support library's
 * names (hide, add, show, commit, attach, detach, commitNowAllowingStateLoss).
 */
package android.support.v4.app;

public class FragmentTransaction {

	private final android.app.FragmentTransaction transaction;

	FragmentTransaction(android.app.FragmentTransaction transaction) {
		this.transaction = transaction;
	}

	public FragmentTransaction hide(Fragment fragment) {
		transaction.hide(fragment);
		return this;
	}

	public FragmentTransaction add(int containerViewId, Fragment fragment) {
		transaction.add(containerViewId, fragment);
		return this;
	}

	public FragmentTransaction show(Fragment fragment) {
		transaction.show(fragment);
		return this;
	}

	public int commit() {
		return transaction.commit();
	}

	public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
		transaction.add(containerViewId, fragment, tag);
		return this;
	}

	public FragmentTransaction attach(Fragment fragment) {
		transaction.attach(fragment);
		return this;
	}

	public FragmentTransaction detach(Fragment fragment) {
		transaction.detach(fragment);
		return this;
	}

	/**
	 * Needs API 24 here; the library's version works on older levels.
	 */
	public void commitNowAllowingStateLoss() {
		transaction.commitNowAllowingStateLoss();
	}
}
