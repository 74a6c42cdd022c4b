package cn.xiaoneng.t2dui.consultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.PowerManager;
import android.widget.TextView;

import com.calderio.bdyc.R;
import com.calderio.bdyc.ui.MainActivity;

import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.t2dui.activity.ScreenNotificationActivity;
import standin.chat.ChatBackend;
import testsupport.App;
import testsupport.Env;

/**
 * The screen notice is for a program out of sight with the screen off (AppHelper.isScreenOn): a visitor who writes
 * then brings it up with their message; with the screen on nothing comes up.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenNoticeTest {

	@Test
	public void visitorWritingWhileTheScreenIsOffBringsTheNotice() throws Exception {
		MainActivity main = App.logIn();
		ChatBackend backend = Env.startServers();
		TextView badge = main.findViewById(R.id.bottommenu3_second_hint);
		backend.t2d.visitorAsks(backend.t2d.visitorArrives("Ann", "杭州"), "在吗");
		// A badge of 1 shows that Ann's message was handled while the screen was on.
		Env.waitUntil("Ann's message in", () -> "1".equals(badge.getText().toString()));
		// With the screen on, no notice is started.
		assertNull(shadowOf(App.app()).getNextStartedActivity());
		// The screen is turned off through the power manager, which AppHelper.isScreenOn reads.
		shadowOf(App.app().getSystemService(PowerManager.class)).setIsInteractive(false);
		backend.t2d.visitorAsks(backend.t2d.visitorArrives("Bob", "上海"), "有货吗");
		App.waitForStart("the screen notice");
		ScreenNotificationActivity notice = App.next(ScreenNotificationActivity.class);
		// The notice carries the message of the visitor who wrote while the screen was off.
		assertEquals("有货吗", ((TextView) notice.findViewById(IdRes.notification_content)).getText().toString());
	}
}
