/*
 * Logs in, leaves one visitor's notification showing, then logs out through the settings tab's
 * confirm dialog. Afterwards no notification may remain, and the push service must be the next
 * stopped service. The backend must also report the merchant's status as zero.
 */
package cn.xiaoneng.xpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.calderio.bdyc.R;
import com.calderio.bdyc.ui.MainActivity;

import cn.xiaoneng.t2d.session.service.XNService;
import standin.chat.ChatBackend;
import testsupport.App;
import testsupport.ChatCore;
import testsupport.Env;
import testsupport.Push;

/** The merchant's logout clears the visitors' notifications and ends the push: its service stops, the merchant is offline. */
@RunWith(RobolectricTestRunner.class)
public class PushLogoutTest {

	@Test
	public void logoutClearsTheNotificationsAndUnregisters() throws Exception {
		ChatBackend backend = Env.startServers();
		Push.huaweiDevice();
		String cai = backend.t2d.visitorArrives("Cai", "北京");
		MainActivity main = App.logIn();
		Push.leaveChatForHome(main, Push.chat(main, cai));
		Push.says(cai, "好的，谢谢");
		Push.back(main);
		// The fourth bottom button opens the settings tab; its logout row is polled for until it
		// exists.
		main.findViewById(R.id.bottommenu3_fourth_button).performClick();
		Env.waitUntil("the settings tab", () -> main.findViewById(R.id.setting_layout_logout) != null);
		main.findViewById(R.id.setting_layout_logout).performClick();
		Env.waitUntil("the logout dialog", () -> ShadowAlertDialog.getLatestDialog() != null);
		// The confirm button is found by its text in the latest dialog's window.
		App.find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.confirm)).performClick();
		assertTrue(Push.shown().isEmpty());
		assertEquals(XNService.class.getName(), shadowOf(App.app()).getNextStoppedService().getComponent().getClassName());
		// The backend's status changes after the logout, so it is polled rather than read once.
		Env.waitUntil("the merchant offline", () -> backend.t2d.status(ChatCore.SELLER) == 0);
	}
}
