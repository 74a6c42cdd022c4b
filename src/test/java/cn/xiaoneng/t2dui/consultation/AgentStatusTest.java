package cn.xiaoneng.t2dui.consultation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.widget.Button;

import com.calderio.bdyc.ui.MainActivity;

import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.AppResources.StringRes;
import standin.chat.ChatBackend;
import testsupport.App;
import testsupport.ChatCore;
import testsupport.Consultation;
import testsupport.Env;

/** The merchant sets their status from the consultation tab's status menu: the backend sees it, the button shows it. */
@RunWith(RobolectricTestRunner.class)
public class AgentStatusTest {

	@Test
	public void busyFromTheStatusMenuReachesTheBackend() throws Exception {
		MainActivity main = App.logIn();
		ChatBackend backend = Env.startServers();
		Consultation.open(main);
		Button status = main.findViewById(IdRes.user_status);
		assertEquals(main.getString(StringRes.xncustomerui_customer_online), status.getText().toString());
		status.performClick();
		// The menu is a PopupWindow rather than part of the activity's views, so it is reached
		// through the application shadow.
		shadowOf(App.app()).getLatestPopupWindow().getContentView().findViewById(IdRes.ll_busy).performClick();
		ShadowDialog.getLatestDialog().findViewById(IdRes.tv_toconfirm).performClick();
		Env.waitUntil("the backend's busy status", () -> backend.t2d.status(ChatCore.SELLER) == 3);
		assertEquals(main.getString(StringRes.xncustomerui_customer_busy), status.getText().toString());
	}
}
