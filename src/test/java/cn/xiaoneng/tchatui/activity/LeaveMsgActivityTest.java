/*
 * Drives a chat's leave-message form through one refused click and one send. After each click it
 * checks the toast, and at the end it checks the message the backend recorded. The fields are
 * configured before the form is started.
 */
package cn.xiaoneng.tchatui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.TextView;

import cn.xiaoneng.AppResources.IdRes;
import standin.chat.ChatBackend;
import testsupport.App;
import testsupport.Chat;
import testsupport.Env;

/**
 * The visitor's leave-message form over a chat: it refuses a message without a required field and sends one with
 * them to the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveMsgActivityTest {

	@Test
	public void formSendsAMessageWithTheRequiredFields() throws Exception {
		ChatBackend backend = Env.startServers();
		String ann = backend.t2d.visitorArrives("Ann", "杭州");
		ChatActivity chat = Chat.open(App.logIn(), ann);
		// Message and name carry flag 1 and phone carries flag 0. The first click is refused for
		// the empty name, while the empty phone is later accepted and sent as an empty string.
		Chat.leaveWords("留言", 1, "姓名", 1, "电话", 0);
		LeaveMsgActivity form = App.start(new Intent(chat, LeaveMsgActivity.class));
		((TextView) form.findViewById(IdRes.tv_leavemsg)).setText("想要42码");
		form.findViewById(IdRes.sdk_leave_finish).performClick();
		assertEquals("请填写姓名", ShadowToast.getTextOfLatestToast());
		// A null static loading dialog is this test's sign that the refused click sent nothing.
		assertNull(LeaveMsgActivity.createLoadingDialog);
		((TextView) form.findViewById(IdRes.tv_name)).setText("Ann");
		form.findViewById(IdRes.sdk_leave_finish).performClick();
		// Sending does not finish within the click, so the test waits for the form to close before
		// reading the toast and the backend.
		Env.waitUntil("the form closed", form::isFinishing);
		assertEquals("留言成功", ShadowToast.getTextOfLatestToast());
		Map<String, Object> left = backend.leaveMsg.messages().get(0);
		assertEquals(List.of("Ann", "想要42码", "", ""), List.of(left.get("username"), left.get("message"), left.get("phone"), left.get("kfid")));
	}
}
