package com.calderio.bdyc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.calderio.bdyc.R;
import com.calderio.bdyc.util.UrlUtils;

import standin.mall.MallServer;
import testsupport.App;
import testsupport.ChatCore;
import testsupport.Env;

/** The settings tab: the profile, the rows' pages, the version check, and the logout back to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

	private static MainActivity settings() throws Exception {
		MainActivity main = App.logIn();
		main.findViewById(R.id.bottommenu3_fourth_button).performClick();
		Env.waitUntil("the settings tab", () -> main.findViewById(R.id.setting_tv_name) != null);
		return main;
	}

	/** Presses the button of the dialog that shows the message. */
	private static void confirm(String message, String button) {
		// The wait is for a dialog holding this message, not just any latest dialog, since an
		// earlier one may still be the latest.
		Env.waitUntil("the dialog", () -> ShadowAlertDialog.getLatestDialog() != null
				&& App.find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), message) != null);
		Dialog dialog = ShadowAlertDialog.getLatestDialog();
		App.find(dialog.getWindow().getDecorView(), button).performClick();
	}

	@Test
	public void settingsShowTheProfileAndTheRowsOpenTheirPages() throws Exception {
		MainActivity main = settings();
		assertEquals("卡德里奥旗舰店", ((TextView) main.findViewById(R.id.setting_tv_name)).getText().toString());
		assertEquals("1.0", ((TextView) main.findViewById(R.id.setting_tv_version)).getText().toString());
		int[][] rows = { { R.id.setting_layout_message, R.string.setting_message }, { R.id.setting_layout_password, R.string.setting_password },
				{ R.id.setting_layout_suggest, R.string.setting_suggest }, { R.id.setting_layout_about, R.string.setting_about },
				{ R.id.setting_layout_help, R.string.setting_help }, { R.id.setting_layout_other, R.string.setting_other } };
		// It keeps the last row's intent, the "other" row, which is started at 703.
		Intent page = null;
		for (int[] row : rows) {
			main.findViewById(row[0]).performClick();
			page = App.started(FormWebActivity.class);
			assertEquals(main.getString(row[1]), page.getStringExtra("webview_title"));
			// the mall serves the page to the session (no login redirect)
			assertNull(App.redirect(UrlUtils.appendSessionId(page.getStringExtra("webview_url"))));
		}
		// The started page shows its row's title and loads its URL with the session appended.
		Activity other = App.start(page);
		assertTrue(App.texts(other).contains(main.getString(R.string.setting_other)));
		assertEquals(UrlUtils.appendSessionId(page.getStringExtra("webview_url")),
				shadowOf((WebView) other.findViewById(R.id.my_webview)).getLastLoadedUrl());
	}

	@Test
	public void theVersionCheckOffersTheNewerApk() throws Exception {
		MainActivity main = settings();
		main.findViewById(R.id.setting_layout_version).performClick();
		// Confirming the newer version opens the APK's URL in a VIEW intent.
		confirm("有新版本，确认要更新吗?", main.getString(R.string.confirm));
		Intent download = shadowOf(App.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("https://api.store.example/download/bdyc-1.1.apk", download.getDataString());
	}

	@Test
	public void logoutLeadsBackToTheLoginScreenWithTheLoginNameKept() throws Exception {
		MainActivity main = settings();
		main.findViewById(R.id.setting_layout_logout).performClick();
		confirm(main.getString(R.string.setting_logout_prompt), main.getString(R.string.confirm));
		// The main screen finishes at once, and the mall's and SDK's logouts are waited for after.
		assertTrue(main.isFinishing());
		Env.waitUntil("the mall's logout", () -> !MallServer.loggedIn(App.USER));
		standin.chat.ChatBackend backend = Env.startServers();
		Env.waitUntil("the SDK's logout", () -> backend.t2d.status(ChatCore.SELLER) == 0);
		Activity logout = App.next(LogoutActivity.class);
		WebView page = logout.findViewById(R.id.my_webview);
		// The logout page redirects to the mall's login. Following that link in the page ends
		// LogoutActivity and opens the login screen.
		String login = App.redirect(shadowOf(page).getLastLoadedUrl());
		assertTrue(login, login.contains("op=login"));
		App.client(page).shouldOverrideUrlLoading(page, login);
		assertTrue(logout.isFinishing());
		Activity again = App.next(LoginActivity.class);
		// The kept login name fills the username field.
		assertEquals(App.USER, ((TextView) again.findViewById(R.id.login_username)).getText().toString());
	}
}
