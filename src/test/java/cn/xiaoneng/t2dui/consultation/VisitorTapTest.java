/*
 * Two visitors arrive and Bob writes once. The test waits for his badge of "1", then taps his row
 * by its position in the list. The started intent's chatSessionId is looked up in ChatManager's
 * sessions, and Bob's badge must then return to empty.
 */
package cn.xiaoneng.t2dui.consultation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.widget.ListView;

import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.tchatui.activity.ChatActivity;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;
import standin.chat.ChatBackend;
import testsupport.App;
import testsupport.Consultation;
import testsupport.Env;

/** A tap on a visitor in the consultation tab starts the chat screen with that visitor's chat, and their unread messages count as read. */
@RunWith(RobolectricTestRunner.class)
public class VisitorTapTest {

	@Test
	public void tapOpensTheChatWithThatVisitor() throws Exception {
		ListView list = Consultation.open(App.logIn());
		ChatBackend backend = Env.startServers();
		backend.t2d.visitorArrives("Ann", "杭州");
		String bob = backend.t2d.visitorArrives("Bob", "上海");
		backend.t2d.visitorAsks(bob, "在吗");
		Env.waitUntil("Bob's message", () -> "1".equals(Consultation.text(Consultation.row(list, "(上海)Bob"), IdRes.n_text1_total)));
		Consultation.row(list, "(杭州)Ann");
		list.performItemClick(null, Consultation.position(list, "(上海)Bob"), 0);
		Intent chat = App.started(ChatActivity.class);
		// The chat's settingId is compared with Bob's visitor id, so the session must have been
		// started for the row that was tapped.
		assertEquals(bob, ChatManager.getInstance().sessions.get(chat.getStringExtra("chatSessionId")).settingId);
		Env.waitUntil("Bob's messages read", () -> "".equals(Consultation.text(Consultation.row(list, "(上海)Bob"), IdRes.n_text1_total)));
	}
}
