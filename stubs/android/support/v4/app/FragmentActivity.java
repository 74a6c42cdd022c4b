/*
 * Stand-in/replacement for the Android support library (android.support.v4.app.FragmentActivity), written on
 * the framework's android.app.Activity: getSupportFragmentManager() wraps the framework FragmentManager, and
 * the short-named hook a() (onResumeFragments) is called from onPostResume.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

	private FragmentManager supportManager;

	public FragmentManager getSupportFragmentManager() {
		if (supportManager == null)
			supportManager = new FragmentManager(getFragmentManager());
		return supportManager;
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		a();
	}

	/** onResumeFragments(): runs once the activity and its fragments are resumed. */
	protected void a() {
	}
}
