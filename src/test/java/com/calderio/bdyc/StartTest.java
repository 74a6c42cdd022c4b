package com.calderio.bdyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;

import com.calderio.bdyc.ui.LoginActivity;

import testsupport.App;
import testsupport.Env;

/**
 * The program's start in its host (README): the stand-ins running, the manifest's launcher in the real
 * BaseApplication; prints the screen's visible texts and saves it as target/start.png. With
 * -Dstart.user=... -Dstart.password=... the user's own steps log in first and the screen shown is the next one.
 * Without them it is also the test that the start shows the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

	@Test
	public void theStartShowsTheLoginScreen() throws Exception {
		Env.startServers();
		Activity screen = App.launch();
		String user = System.getProperty("start.user");
		if (user != null) {
			App.submit(screen, user, System.getProperty("start.password", ""));
			// A toast means the login was refused. A started activity means it went through.
			Env.waitUntil("the login's answer", () -> ShadowToast.getTextOfLatestToast() != null
					|| org.robolectric.Shadows.shadowOf(App.app()).peekNextStartedActivity() != null);
			if (ShadowToast.getTextOfLatestToast() != null) {
				System.out.println("start: toast: " + ShadowToast.getTextOfLatestToast());
			} else {
				screen = App.start(org.robolectric.Shadows.shadowOf(App.app()).getNextStartedActivity());
			}
		}
		// Two seconds let the screen's loading settle before it is drawn.
		Env.idleFor(2000);
		File png = new File(standin.Listener.dir().getParentFile(), "start.png");
		// the pictures fade in from their first drawing, on a clock that runs only when told
		App.png(screen, png);
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		App.png(screen, png);
		List<String> texts = App.texts(screen);
		System.out.println("start: " + screen.getClass().getName() + ", saved as " + png);
		for (String text : texts) {
			System.out.println("start:   " + text);
		}
		// The login-screen checks hold only when no user's steps ran.
		if (user == null) {
			assertEquals(LoginActivity.class, screen.getClass());
			assertTrue(texts.containsAll(List.of(screen.getString(R.string.login), screen.getString(R.string.hint_input_username),
					screen.getString(R.string.hint_input_password))));
		}
	}
}
