/*
 * Stand-in/replacement for the Android support library (android.support.v4.app.Fragment), written on the
 * framework's android.app.Fragment. Keeps the short (obfuscated) names the project calls, and calls the
 * short-named lifecycle hooks the project overrides from the framework's own callbacks, so both the short
 * and the readable overrides run.
 */
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

public class Fragment extends android.app.Fragment {

	private FragmentManager childManager;

	public Fragment() {
	}

	// ---- calls under short names ----

	/** getActivity(), as the support library's FragmentActivity. */
	public final FragmentActivity f() {
		return (FragmentActivity) getActivity();
	}

	/** getArguments() */
	public final Bundle b() {
		return getArguments();
	}

	/** setArguments(Bundle) */
	public void b(Bundle args) {
		setArguments(args);
	}

	/** startActivity(Intent) */
	public void a(Intent intent) {
		startActivity(intent);
	}

	/** getString(int) */
	public final String a(int resId) {
		return getString(resId);
	}

	/** getContext() */
	public Context d() {
		return getContext();
	}

	/** getResources() */
	public final Resources g() {
		return getResources();
	}

	/** getChildFragmentManager(), wrapped */
	public final FragmentManager i() {
		if (childManager == null)
			childManager = new FragmentManager(getChildFragmentManager());
		return childManager;
	}

	/** isAdded() */
	public final boolean k() {
		return isAdded();
	}

	/** isHidden() */
	public final boolean m() {
		return isHidden();
	}

	/** getView() */
	public View n() {
		return getView();
	}

	// ---- lifecycle: the framework callbacks hand on to the short-named hooks ----

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		f(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		h(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		o();
	}

	@Override
	public void onResume() {
		super.onResume();
		p();
	}

	@Override
	public void onPause() {
		super.onPause();
		q();
	}

	@Override
	public void onStop() {
		super.onStop();
		r();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		s();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		t();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		v();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		a(isVisibleToUser);
	}

	/** Fragments switched with hide/show get this one; it reaches the short-named hook a(boolean). */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		a(hidden);
	}

	/** onCreate(Bundle) */
	public void f(Bundle savedInstanceState) {
	}

	/** onActivityCreated(Bundle) */
	public void h(Bundle savedInstanceState) {
	}

	/** onStart() */
	public void o() {
	}

	/** onResume() */
	public void p() {
	}

	/** onPause() */
	public void q() {
	}

	/** onStop() */
	public void r() {
	}

	/** onDestroyView() */
	public void s() {
	}

	/** onDestroy() */
	public void t() {
	}

	/** onDetach() */
	public void v() {
	}

	/** onHiddenChanged(boolean hidden) */
	public void a(boolean isVisibleToUser) {
	}
}
