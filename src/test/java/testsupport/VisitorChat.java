package testsupport;

import java.util.ArrayList;
import java.util.List;

import android.widget.ListView;

import com.calderio.bdyc.ui.MainActivity;

import cn.xiaoneng.core.message.LeaveWord;
import cn.xiaoneng.tchatui.activity.ChatActivity;
import cn.xiaoneng.tchatui.chatlistener.ChatListener;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;
import standin.chat.ChatBackend;
import standin.chat.Json;

/**
 * A visitor's chat as the merchant opens it, for the screens over it, with only the backend's router on the chat
 * service's side: the consultation tab, a tap on the first visitor, the chat screen once its connection is routed.
 */
public class VisitorChat {

	public static ChatActivity open(MainActivity main) throws Exception {
		ChatBackend backend = Env.startServers();
		Chat.wifi();
		ListView list = Consultation.open(main);
		Env.waitUntil("the visitor in the list", () -> list.getAdapter().getCount() > list.getHeaderViewsCount());
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		ChatActivity chat = App.next(ChatActivity.class);
		Env.waitUntil("the chat's connection", () -> !backend.peers("tchat").isEmpty());
		return chat;
	}

	/** The visitor says a text on the chat's connection, as the chat service hands it on (remoteSendMessage). */
	public static void says(String visitorId, String name, String text) throws Exception {
		for (ChatBackend.Peer peer : Env.startServers().peers("tchat")) {
			peer.send("remoteSendMessage", System.currentTimeMillis(), visitorId,
					Json.write(Json.obj("userid", visitorId, "username", name)), "<msg type=\"1\" msgid=\"v" + System.nanoTime() + "\">" + text + "</msg>");
		}
	}

	/**
	 * The open chat's leave-message settings as the core hands them to the UI (notifyMenu): pairs of a field's
	 * title (留言, 姓名, 电话, 邮箱) and 1 required (shown) or 0 shown only.
	 */
	public static void leaveWords(Object... titlesAndRequired) {
		List<LeaveWord> words = new ArrayList<LeaveWord>();
		for (int i = 0; i + 1 < titlesAndRequired.length; i += 2) {
			LeaveWord word = new LeaveWord();
			word.title = (String) titlesAndRequired[i];
			word.required = (Integer) titlesAndRequired[i + 1];
			word.show = 1;
			words.add(word);
		}
		ChatListener.getInstance().notifyMenu(ChatManager.getInstance().getCurrentSessionId(), 0, "", words);
	}
}
