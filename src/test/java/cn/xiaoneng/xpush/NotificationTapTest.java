/*
 * Raises a visitor's notification and sends its tap intent. The chat with that visitor must open
 * and show the message, and the notification list must then be empty. The backend must record a
 * badge clear for that one visitor.
 */
package cn.xiaoneng.xpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Notification;

import com.calderio.bdyc.ui.MainActivity;

import cn.xiaoneng.tchatui.activity.ChatActivity;
import standin.chat.ChatBackend;
import testsupport.App;
import testsupport.Chat;
import testsupport.ChatCore;
import testsupport.Env;
import testsupport.Push;

/** Tapping a visitor's notification opens the app's chat with that visitor (and clears the visitor's badge). */
@RunWith(RobolectricTestRunner.class)
public class NotificationTapTest {

	@Test
	public void tappingTheNotificationOpensTheVisitorsChat() throws Exception {
		ChatBackend backend = Env.startServers();
		Push.huaweiDevice();
		String bob = backend.t2d.visitorArrives("Bob", "上海");
		MainActivity main = App.logIn();
		Push.leaveChatForHome(main, Push.chat(main, bob));
		Notification notification = Push.says(bob, "能便宜点吗");
		// Sending the content intent acts as the user's tap; the chat starts asynchronously, hence
		// the wait for it.
		notification.contentIntent.send();
		App.waitForStart("the chat");
		ChatActivity chat = App.next(ChatActivity.class);
		Env.waitUntil("the visitor's message in the chat", () -> Chat.shows(chat, "能便宜点吗"));
		assertTrue(Push.shown().isEmpty());
		Env.waitUntil("the badge cleared", () -> !backend.push.badgesCleared(ChatCore.SELLER).isEmpty());
		// Compared as a whole list, so a second clear, or a clear for another visitor, fails.
		assertEquals(List.of(bob), backend.push.badgesCleared(ChatCore.SELLER));
	}
}
