/*
 * Opens a chat with Push.chat from the main activity, acts in or on that chat, then backs out to
 * the consultation list and reads that visitor's row. Each check shows that the list learned of
 * the event while the chat screen was in front. Rows are found by their shown name, which puts the
 * visitor's city in parentheses before the name.
 */
package cn.xiaoneng.t2dui.consultation;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.view.View;
import android.widget.ListView;

import com.calderio.bdyc.ui.MainActivity;

import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.AppResources.StringRes;
import cn.xiaoneng.t2dui.init.SdkHelper;
import cn.xiaoneng.tchatui.activity.ChatActivity;
import standin.chat.ChatBackend;
import testsupport.App;
import testsupport.Chat;
import testsupport.ChatCore;
import testsupport.Consultation;
import testsupport.Env;
import testsupport.Push;

/** While a chat opened from the consultation tab is open, its events reach the tab's visitor list. */
@RunWith(RobolectricTestRunner.class)
public class OpenChatEventsTest {

	/** The SDK's logout ends the chats and its connections, so that the next test's login starts afresh. */
	@After
	public void logout() {
		SdkHelper.getInstance().logout();
	}

	@Test
	public void blacklistFromTheChatMarksTheRowAndReachesTheBackend() throws Exception {
		MainActivity main = App.logIn();
		ChatBackend backend = Env.startServers();
		String zoe = backend.t2d.visitorArrives("Zoe", "青岛");
		ChatActivity chat = Push.chat(main, zoe);
		Chat.tapFunction(chat, StringRes.xnchatui_function_name_blacklist);
		ShadowDialog.getLatestDialog().findViewById(IdRes.tv_toconfirm).performClick();
		// The backend keeps blacklist marks per visitor, keyed by seller.
		// Integer.valueOf(1).equals avoids unboxing a null while the seller has no entry yet.
		Env.waitUntil("the backend's blacklist", () -> Integer.valueOf(1).equals(backend.t2d.blacklist(zoe).get(ChatCore.SELLER)));
		Chat.back(chat);
		Push.back(main);
		View row = Consultation.row(main.findViewById(IdRes.msglist2), "(青岛)Zoe");
		assertEquals(View.VISIBLE, row.findViewById(IdRes.iv_black).getVisibility());
	}

	@Test
	public void visitorsTextInTheOpenChatShowsOnTheRowBackOnTheList() throws Exception {
		MainActivity main = App.logIn();
		ChatBackend backend = Env.startServers();
		String tao = backend.t2d.visitorArrives("Tao", "厦门");
		ChatActivity chat = Push.chat(main, tao);
		backend.tchat.visitorSays(tao, "第一句");
		// Waiting for the text inside the chat makes sure the event has arrived before going back,
		// so the row check does not race it.
		Env.waitUntil("the text in the chat", () -> Chat.shows(chat, "第一句"));
		Chat.back(chat);
		Push.back(main);
		ListView list = main.findViewById(IdRes.msglist2);
		assertEquals("第一句", Consultation.text(Consultation.row(list, "(厦门)Tao"), IdRes.ncontent));
	}
}
