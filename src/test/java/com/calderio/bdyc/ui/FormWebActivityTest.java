/*
 * Opens the seller-entry form page from the login screen's toolbar button and tests how its web
 * client routes each address. It also tests how a plain page appends the session and how the
 * mall's login redirect passes through the login screen and back. sellerEntry is shared setup and
 * also checks that the form got the join address. The session id is empty until a login stores
 * one.
 */
package com.calderio.bdyc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calderio.bdyc.R;
import com.calderio.bdyc.common.PrefHelper;

import testsupport.App;
import testsupport.Env;

/** A form page (the login screen's seller entry): its whitelist, and the mall's login redirect and back. */
@RunWith(RobolectricTestRunner.class)
public class FormWebActivityTest {

	/**
	 * The address the toolbar button must hand to the form page.
	 */
	private static final String JOIN = "https://s.shop.example/mobile/index.php?act=sellerwap_join&op=join";

	private static Activity sellerEntry() {
		Activity login = App.launch();
		login.findViewById(R.id.common_toolbar_right).performClick();
		Activity form = App.next(FormWebActivity.class);
		assertEquals(JOIN, form.getIntent().getStringExtra("webview_url"));
		return form;
	}

	@Test
	public void aPageFollowsItsWhitelist() {
		Activity form = sellerEntry();
		WebView page = form.findViewById(R.id.my_webview);
		WebViewClient client = App.client(page);
		String step = "https://s.shop.example/wap/tmpl/member/login.html?store_join";
		// A login-page step loads in place with the session id appended after an ampersand, and no
		// activity starts.
		client.shouldOverrideUrlLoading(page, step);
		assertEquals(step + "&sessionid=", shadowOf(page).getLastLoadedUrl());
		assertNull(shadowOf(App.app()).getNextStartedActivity());
		String goods = "https://s.shop.example/mobile/index.php?act=seller_center&op=seller_goods&state=online";
		// A seller-center address opens a further form page carrying it.
		client.shouldOverrideUrlLoading(page, goods);
		assertEquals(goods, App.started(FormWebActivity.class).getStringExtra("webview_url"));
		String other = "https://s.store.example/wap/tmpl/product_detail.html?goods_id=1";
		// Another site's product page opens in the plain web activity instead.
		client.shouldOverrideUrlLoading(page, other);
		assertEquals(other, App.started(WebActivity.class).getStringExtra("webview_url"));
		// A tel address starts a dial intent, while the page's last load stays the login step.
		client.shouldOverrideUrlLoading(page, "tel:13800000001");
		Intent dial = shadowOf(App.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(step + "&sessionid=", shadowOf(page).getLastLoadedUrl());
	}

	/** A plain page hands the session id to the mall's own sites only. */
	@Test
	public void aPlainPageSendsTheSessionOnlyToTheMall() {
		String help = "https://www.example.org/help";
		Activity web = App.start(new Intent(App.app(), WebActivity.class).putExtra("webview_url", help));
		WebView page = web.findViewById(R.id.my_webview);
		assertEquals(help, shadowOf(page).getLastLoadedUrl());
		String store = "https://s.store.example/wap/tmpl/store.html?store_id=8";
		App.client(page).shouldOverrideUrlLoading(page, store);
		// A mall store address gets the empty session appended; the outside address below loads
		// unchanged.
		assertEquals(store + "&sessionid=", shadowOf(page).getLastLoadedUrl());
		String about = "https://www.example.org/about?x=1";
		App.client(page).shouldOverrideUrlLoading(page, about);
		assertEquals(about, shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void theLoginRedirectLogsInAndReturnsToThePage() throws Exception {
		Env.startServers();
		Activity form = sellerEntry();
		WebView page = form.findViewById(R.id.my_webview);
		// the mall sends the page without a session to its login
		String login = App.redirect(shadowOf(page).getLastLoadedUrl());
		App.client(page).shouldOverrideUrlLoading(page, login);
		Activity loginScreen = App.next(LoginActivity.class);
		// The form started the login screen for a result; the test matches that request to the
		// screen that opened.
		ShadowActivity.IntentForResult forLogin = shadowOf(form).getNextStartedActivityForResult();
		assertTrue(forLogin.intent.filterEquals(loginScreen.getIntent()));
		App.submit(loginScreen, App.USER, App.PASSWORD);
		Env.waitUntil("the login", loginScreen::isFinishing);
		// Logging in from here must only finish the login screen, not open the main screen.
		assertNull("no second main screen", shadowOf(App.app()).getNextStartedActivity());
		assertEquals(Activity.RESULT_OK, shadowOf(loginScreen).getResultCode());
		// The login's result is delivered to the form by hand, after which the form reloads the
		// join page with the new session.
		shadowOf(form).receiveResult(forLogin.intent, Activity.RESULT_OK, shadowOf(loginScreen).getResultIntent());
		String back = shadowOf(page).getLastLoadedUrl();
		assertTrue(back, back.startsWith("https://s.mall.example/mobile/index.php?act=sellerwap_join&op=join&sessionid="));
		// The appended id must equal the session id stored by the login.
		assertEquals(PrefHelper.get(form, "sessionid", ""), back.substring(back.indexOf("sessionid=") + 10));
		// A null redirect means the server serves the page instead of sending it to login.
		assertNull("the mall serves the page", App.redirect(back));
	}
}
