package com.calderio.bdyc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;

import com.calderio.bdyc.R;
import com.calderio.bdyc.common.PrefHelper;

import cn.xiaoneng.t2d.config.GlobalParams;
import standin.mall.MallServer;
import testsupport.App;
import testsupport.ChatCore;
import testsupport.Env;

/** The launcher's login: the form's checks, the mall's refusal, and a good login through to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void anEmptyUserOrPasswordIsRefusedWithItsHint() {
		Activity login = App.launch();
		App.submit(login, "", App.PASSWORD);
		assertEquals(login.getString(R.string.hint_input_username), ShadowToast.getTextOfLatestToast());
		App.submit(login, App.USER, "");
		assertEquals(login.getString(R.string.hint_input_password), ShadowToast.getTextOfLatestToast());
		// Idling lets any delayed navigation run first, so the null check below doesn't pass
		// merely by being early.
		Env.idleFor(300);
		assertNull(shadowOf(App.app()).getNextStartedActivity());
	}

	@Test
	public void aWrongPasswordShowsTheMallsMessage() throws Exception {
		Env.startServers();
		Activity login = App.launch();
		App.submit(login, App.USER, "pass124");
		// The mall's answer returns through OkHttp and is posted to the main thread, so the toast
		// only appears after a wait.
		Env.waitUntil("the mall's answer", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(App.app()).getNextStartedActivity());
		// A refused login stores no session id, so the read falls back to the empty default.
		assertEquals("", PrefHelper.get(login, "sessionid", ""));
	}

	@Test
	public void goodCredentialsSaveTheProfileLogInToTheSdkAndOpenMain() throws Exception {
		MainActivity main = App.logIn();
		assertEquals(App.USER, PrefHelper.get(main, "loginname", ""));
		// The password is not kept in preferences after a good login.
		assertEquals("", PrefHelper.get(main, "password", ""));
		// These ids come from the mall's login answer: userid 1001, shopid 8, and siteid kf_1000
		// from store_robot.
		assertEquals("1001", PrefHelper.get(main, "userid", ""));
		assertEquals("8", PrefHelper.get(main, "shopid", ""));
		assertEquals("kf_1000", PrefHelper.get(main, "siteid", ""));
		// This is true only while the mall holds a session for this seller: op=login issued one
		// and no logout has removed it.
		assertTrue(MallServer.loggedIn(App.USER));
		assertEquals(ChatCore.SELLER, GlobalParams.loginUser.currentUserInfo);
	}
}
