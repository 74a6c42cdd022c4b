package com.calderio.bdyc.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.webkit.WebView;

import com.calderio.bdyc.R;
import com.calderio.bdyc.common.PrefHelper;

import testsupport.App;
import testsupport.Env;

/** The store tab: the shop's own page, its links in a page of their own. */
@RunWith(RobolectricTestRunner.class)
public class StoreFragmentTest {

	@Test
	public void theStoreTabLoadsTheShopsPage() throws Exception {
		MainActivity main = App.logIn();
		main.findViewById(R.id.bottommenu3_third_button).performClick();
		// The tab's web view exists only after the click, so it is waited for.
		Env.waitUntil("the store tab", () -> main.findViewById(R.id.my_webview) != null);
		WebView page = main.findViewById(R.id.my_webview);
		// The shop id is the profile's "8", and the session is appended.
		assertEquals("https://s.store.example/wap/tmpl/store.html?store_id=8&sessionid=" + PrefHelper.get(main, "sessionid", ""),
				shadowOf(page).getLastLoadedUrl());
		App.loaded(page);
		String goods = "https://s.store.example/wap/tmpl/product_detail.html?goods_id=1";
		// A link in the shop's page opens in a WebActivity of its own, not in the tab.
		App.client(page).shouldOverrideUrlLoading(page, goods);
		assertEquals(goods, App.started(WebActivity.class).getStringExtra("webview_url"));
	}
}
