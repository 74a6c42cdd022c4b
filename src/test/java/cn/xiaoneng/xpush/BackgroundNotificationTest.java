/*
 * Contrasts two visitor messages. One arrives while the chat is open: it shows in the chat and
 * raises no notification. The other arrives after the merchant leaves for the home screen: it
 * raises a notification whose title is the app name and whose text is the visitor's name and
 * message.
 */
package cn.xiaoneng.xpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Notification;

import com.calderio.bdyc.ui.MainActivity;

import cn.xiaoneng.tchatui.activity.ChatActivity;
import standin.chat.ChatBackend;
import testsupport.App;
import testsupport.Chat;
import testsupport.Env;
import testsupport.Push;

/** A visitor's message while the app is in the background shows a notification with the visitor's name and text. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundNotificationTest {

	@Test
	public void aVisitorsMessageInTheBackgroundIsNotifiedOneInTheAppIsNot() throws Exception {
		ChatBackend backend = Env.startServers();
		String ann = backend.t2d.visitorArrives("Ann", "杭州");
		MainActivity main = App.logIn();
		ChatActivity chat = Push.chat(main, ann);
		backend.tchat.visitorSays(ann, "在吗");
		Env.waitUntil("the message in the chat", () -> Chat.shows(chat, "在吗"));
		// Read only once the message is visible in the chat, so it has been handled before the
		// absence of notifications is checked.
		assertTrue(Push.shown().isEmpty());
		Push.leaveChatForHome(main, chat);
		Notification notification = Push.says(ann, "什么时候发货");
		assertEquals("bdyc", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Ann: 什么时候发货", notification.extras.getString(Notification.EXTRA_TEXT));
	}
}
