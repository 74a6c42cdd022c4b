package com.calderio.bdyc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.view.KeyEvent;

import com.calderio.bdyc.R;

import testsupport.App;
import testsupport.ChatCore;
import testsupport.Env;

/** The main screen's back key: a first press warns, a second one logs the SDK out and ends the program. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Turns System.exit into an exception carrying its status, so the test's JVM lives on. */
	static class Exit extends SecurityException {
		final int status;

		Exit(int status) {
			this.status = status;
		}
	}

	@Test
	@SuppressWarnings("removal")
	public void backTwiceLeavesTheMainScreen() throws Exception {
		MainActivity main = App.logIn();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.press_back_twice), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// The manager is installed only after the first press, so only the second press's exit is
		// trapped. The empty permission check lets every other check pass.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new Exit(status);
			}
		});
		try {
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// Reaching this line means the second press returned without calling System.exit.
			throw new AssertionError("System.exit was not called");
		} catch (Exit exit) {
			assertEquals(0, exit.status);
		} finally {
			// It is removed in finally so that later tests run without it.
			System.setSecurityManager(null);
		}
		assertTrue(main.isFinishing());
		// The backend is fetched after the exit to watch the SDK's logout reach it.
		standin.chat.ChatBackend backend = Env.startServers();
		Env.waitUntil("the SDK's logout", () -> backend.t2d.status(ChatCore.SELLER) == 0);
	}
}
