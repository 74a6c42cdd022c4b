/*
 * Stand-in/replacement for the Android support library (android.support.v4.app.FragmentTransaction): a
 * wrapper handing on to the framework's android.app.FragmentTransaction, under the short names the project
 * calls (a(Fragment)=hide, a(int,Fragment)=add, b(Fragment)=show, c()=commit) and the readable ones the pager
 * adapter uses.
 */
package android.support.v4.app;

public class FragmentTransaction {

	private final android.app.FragmentTransaction transaction;

	FragmentTransaction(android.app.FragmentTransaction transaction) {
		this.transaction = transaction;
	}

	/** hide(Fragment) */
	public FragmentTransaction a(Fragment fragment) {
		transaction.hide(fragment);
		return this;
	}

	/** add(int containerViewId, Fragment) */
	public FragmentTransaction a(int containerViewId, Fragment fragment) {
		transaction.add(containerViewId, fragment);
		return this;
	}

	/** show(Fragment) */
	public FragmentTransaction b(Fragment fragment) {
		transaction.show(fragment);
		return this;
	}

	/** commit() */
	public int c() {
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

	public void commitNowAllowingStateLoss() {
		transaction.commitNowAllowingStateLoss();
	}
}
