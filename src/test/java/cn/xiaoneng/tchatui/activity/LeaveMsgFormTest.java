/*
 * Checks the leave-message form's validation order with all four fields flagged required; each
 * case fills the whole form and clicks send once. The first test walks cases where a fault in an
 * earlier field must hide the later ones, then ends with one valid fill that opens the loading
 * dialog. The second test shows looser inputs that still pass.
 */
package cn.xiaoneng.tchatui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.TextView;

import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;
import testsupport.App;
import testsupport.Chat;

/** The leave-message form's checks with every field required: first the empty ones in form order, then the formats. */
@RunWith(RobolectricTestRunner.class)
public class LeaveMsgFormTest {

	@Test
	public void emptyRequiredFieldsFirstThenFormats() {
		ChatManager.getInstance().init(App.app(), "kf_1000", "AndroidAPP", 1, 0);
		ChatManager.getInstance().startChatSession(App.app(), true, false, null, "kf_1000_ISME9754_guest1", "Ann", null, null, null);
		Chat.leaveWords("留言", 1, "姓名", 1, "电话", 1, "邮箱", 1);
		LeaveMsgActivity form = App.start(new Intent(App.app(), LeaveMsgActivity.class));
		// Each row is message, name, phone, email and the expected toast. Row four has the short
		// phone 123 but gets the email prompt, so emptiness is checked on every field before any
		// format. The 128 prefix fails the phone format while 138 passes, which leaves the dotless
		// email to fail.
		String[][] cases = { { "", "", "", "", "请填写留言内容" }, { "想要42码", "", "", "", "请填写姓名" },
				{ "想要42码", "Ann", "", "", "请填写电话" }, { "想要42码", "Ann", "123", "", "请填写邮箱" },
				{ "想要42码", "Ann", "12812345678", "ann@example.com", "请填写正确的手机号码" },
				{ "想要42码", "Ann", "13812345678", "ann.example.com", "请填写正确的邮箱地址" } };
		for (String[] c : cases) {
			fill(form, c[0], c[1], c[2], c[3]);
			assertEquals(c[0] + "/" + c[1] + "/" + c[2] + "/" + c[3], c[4], ShadowToast.getTextOfLatestToast());
			// The static dialog stays null after every refused case, so only the final fill sends.
			assertNull(LeaveMsgActivity.createLoadingDialog);
		}
		fill(form, "想要42码", "Ann", "13812345678", "ann@example.com");
		assertNotNull("sent", LeaveMsgActivity.createLoadingDialog);
	}

	@Test
	public void phoneWithAnyMobilePrefixAndSpacesAndEmailWithDots() {
		ChatManager.getInstance().init(App.app(), "kf_1000", "AndroidAPP", 1, 0);
		ChatManager.getInstance().startChatSession(App.app(), true, false, null, "kf_1000_ISME9754_guest1", "Ann", null, null, null);
		Chat.leaveWords("留言", 1, "姓名", 1, "电话", 1, "邮箱", 1);
		LeaveMsgActivity form = App.start(new Intent(App.app(), LeaveMsgActivity.class));
		// The dialog field is static and may hold a value from an earlier test, so it is cleared
		// before the send this test checks.
		LeaveMsgActivity.createLoadingDialog = null;
		// Spaces around the phone, a 146 prefix and several dots in the email all pass, since no
		// toast appears.
		fill(form, "想要42码", "Ann", " 14612345678 ", "ann.lee@mail.example.com");
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNotNull("sent", LeaveMsgActivity.createLoadingDialog);
	}

	/**
	 * Resets the toast record first, so a case that raises no toast reads as null rather than as
	 * the previous case's text.
	 */
	private static void fill(LeaveMsgActivity form, String message, String name, String phone, String email) {
		ShadowToast.reset();
		((TextView) form.findViewById(IdRes.tv_leavemsg)).setText(message);
		((TextView) form.findViewById(IdRes.tv_name)).setText(name);
		((TextView) form.findViewById(IdRes.tv_phone)).setText(phone);
		((TextView) form.findViewById(IdRes.tv_email)).setText(email);
		form.findViewById(IdRes.sdk_leave_finish).performClick();
	}
}
