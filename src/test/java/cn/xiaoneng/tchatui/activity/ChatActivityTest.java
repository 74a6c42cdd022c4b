package cn.xiaoneng.tchatui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.calderio.bdyc.ui.MainActivity;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.t2dui.init.SdkHelper;
import cn.xiaoneng.tchatui.adapter.ChatMsgAdapter;
import standin.chat.ChatBackend;
import testsupport.App;
import testsupport.Chat;
import testsupport.Env;

/**
 * The merchant's chat with a visitor, from the logged-in program: the consultation tab, the visitor's row,
 * the chat screen, with the chat backend playing the visitor. Each test opens its own visitor's chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	private ChatBackend backend;

	@Before
	public void servers() throws Exception {
		backend = Env.startServers();
	}

	/** The SDK's logout ends the chats and its connections, so that the next test's login starts afresh. */
	@After
	public void logout() {
		SdkHelper.getInstance().logout();
	}

	@Test
	public void merchantOpensAVisitorsChat() throws Exception {
		String ann = backend.t2d.visitorArrives("Ann", "杭州");
		ChatActivity chat = Chat.open(App.logIn(), ann);
		// Once connected, the screen shows the name with the full-width online suffix, and the
		// backend must list the chat as open.
		Env.waitUntil("the visitor shown online", () -> Chat.shows(chat, "Ann（在线）"));
		assertTrue(backend.tchat.isOpen(ann));
	}

	/** The server's history of the chat has what the visitor asked before it: the chat shows it, once, and the answer reaches the visitor. */
	@Test
	public void questionAskedBeforeTheChatIsShownAndAnswered() throws Exception {
		String yan = backend.t2d.visitorArrives("Yan", "大连");
		MainActivity main = App.logIn();
		// The question is asked before the chat opens, so it reaches the screen only through the
		// server's history, and it must appear exactly once.
		backend.t2d.visitorAsks(yan, "你们几点发货");
		ChatActivity chat = Chat.open(main, yan);
		Env.waitUntil("the question in the chat", () -> Chat.shows(chat, "你们几点发货"));
		Chat.send(chat, "下午四点前下单当天发");
		Env.waitUntil("the answer at the visitor", () -> backend.tchat.texts(yan).contains("下午四点前下单当天发"));
		assertEquals(1, java.util.Collections.frequency(App.texts(chat), "你们几点发货"));
	}

	/** A room login whose answer never comes is tried again, until the chat connects. */
	@Test
	public void anUnansweredRoomLoginIsTriedAgain() throws Exception {
		String dan = backend.t2d.visitorArrives("Dan", "南京");
		backend.tchat.unanswered = 1;
		Chat.open(App.logIn(), dan);
		assertEquals(0, backend.tchat.unanswered);
	}

	@Test
	public void visitorsTextAppears() throws Exception {
		String bob = backend.t2d.visitorArrives("Bob", "上海");
		ChatActivity chat = Chat.open(App.logIn(), bob);
		// The text holds <, > and &, which must show exactly as sent.
		backend.tchat.visitorSays(bob, "有货吗 <5kg> & 包邮?");
		Env.waitUntil("the visitor's text in the chat", () -> Chat.shows(chat, "有货吗 <5kg> & 包邮?"));
	}

	@Test
	public void merchantsTextAndEmojiReachTheVisitor() throws Exception {
		String cat = backend.t2d.visitorArrives("Cat", "北京");
		ChatActivity chat = Chat.open(App.logIn(), cat);
		Chat.send(chat, "您好，有货 <现货>");
		// After a short wait for the panel, face 0 is tapped and sent as its own message. The
		// visitor receives it as "[smile] " with a trailing space.
		chat.findViewById(AppResources.IdRes.btn_face).performClick();
		Chat.later(200);
		GridView faces = (GridView) Chat.shown(chat.findViewById(AppResources.IdRes.ll_facechoose), GridView.class);
		faces.performItemClick(faces.getChildAt(0), 0, 0);
		chat.findViewById(AppResources.IdRes.btn_send).performClick();
		Env.waitUntil("both at the visitor", () -> backend.tchat.texts(cat).size() == 2);
		assertEquals(List.of("您好，有货 <现货>", "[smile] "), backend.tchat.texts(cat));
		assertTrue(Chat.shows(chat, "您好，有货 <现货>"));
	}

	/** The face panel's delete key takes trailing spaces one at a time, and a face with its space in one tap. */
	@Test
	public void faceDeleteKeyTakesASpaceOrAWholeFace() throws Exception {
		String fay = backend.t2d.visitorArrives("Fay", "成都");
		ChatActivity chat = Chat.open(App.logIn(), fay);
		EditText input = chat.findViewById(AppResources.IdRes.et_sendmessage);
		input.setText("好的   ");
		input.setSelection(input.length());
		chat.findViewById(AppResources.IdRes.btn_face).performClick();
		Chat.later(200);
		GridView faces = (GridView) Chat.shown(chat.findViewById(AppResources.IdRes.ll_facechoose), GridView.class);
		// Item 20 is the delete key. On "好的   " one press removes a single trailing space, leaving
		// two. After face 0 is added to an empty box, one press removes the face and its space
		// together.
		faces.performItemClick(faces.getChildAt(20), 20, 20);
		assertEquals("好的  ", input.getText().toString());
		input.setText("");
		faces.performItemClick(faces.getChildAt(0), 0, 0);
		faces.performItemClick(faces.getChildAt(20), 20, 20);
		assertEquals("", input.getText().toString());
	}

	@Test
	public void blankMessageIsNotSent() throws Exception {
		String dan = backend.t2d.visitorArrives("Dan", "广州");
		ChatActivity chat = Chat.open(App.logIn(), dan);
		// Spaces and a newline alone count as blank: a toast shows and nothing is sent. So "在吗"
		// must be the only text the visitor receives.
		Chat.send(chat, "  \n ");
		assertEquals(chat.getString(AppResources.StringRes.xn_toast_errorinput), ShadowToast.getTextOfLatestToast());
		Chat.send(chat, "在吗");
		Env.waitUntil("the next text at the visitor", () -> !backend.tchat.texts(dan).isEmpty());
		assertEquals(List.of("在吗"), backend.tchat.texts(dan));
	}

	@Test
	public void visitorsTypingShows() throws Exception {
		String eve = backend.t2d.visitorArrives("Eve", "深圳");
		ChatActivity chat = Chat.open(App.logIn(), eve);
		Env.waitUntil("the visitor shown online", () -> Chat.shows(chat, "Eve（在线）"));
		backend.tchat.visitorTyping(eve);
		Env.waitUntil("the typing tip", () -> Chat.shows(chat, "Eve 正在输入…"));
	}

	@Test
	public void reopenedChatShowsTheHistoryAndPullingShowsOlder() throws Exception {
		String fay = backend.t2d.visitorArrives("Fay", "成都");
		MainActivity main = App.logIn();
		ChatActivity chat = Chat.open(main, fay);
		// After 25 texts, the reopened chat first lists 第6条 to 第25条, twenty messages. Pulling at
		// the top brings 第1条 to 第5条 above them.
		for (int i = 1; i <= 25; i++) {
			backend.tchat.visitorSays(fay, "第" + i + "条");
		}
		Env.waitUntil("the last text in the chat", () -> Chat.shows(chat, "第25条"));
		Chat.end(chat);
		Env.waitUntil("the chat ended", () -> !backend.tchat.isOpen(fay));
		ChatActivity again = Chat.open(main, fay);
		ListView list = again.findViewById(AppResources.IdRes.xn_chat_list);
		Env.waitUntil("the history from the database", () -> Chat.shows(again, "第25条"));
		assertEquals("第6条", texts(list).get(0));
		// One scroll may not reach the top within one layout pass. It is repeated until the first
		// visible position is 0 and no layout is pending, so the pull starts at the top.
		Env.waitUntil("the list scrolled to its top", () -> {
			list.scrollListBy(-100000);
			return list.getFirstVisiblePosition() == 0 && !list.isLayoutRequested();
		});
		App.pull(list);
		Env.waitUntil("the older messages", () -> "第1条".equals(texts(list).get(0)));
	}

	@Test
	public void failedMessageIsSentAgain() throws Exception {
		String gus = backend.t2d.visitorArrives("Gus", "武汉");
		ChatActivity chat = Chat.open(App.logIn(), gus);
		String lost = chat.getString(AppResources.StringRes.xnutil_error_10009);
		// Offline, the chat shows the lost-network text, and a send gets the failed mark. The mark
		// is tapped only after that text is gone again.
		Chat.offline();
		Env.waitUntil("the chat shown offline", () -> Chat.shows(chat, lost));
		Chat.send(chat, "断网时写的");
		Env.waitUntil("the text shown failed", 40000, () -> failedIcon(chat) != null);
		Chat.wifi();
		Env.waitUntil("the chat back online", 30000, () -> !Chat.shows(chat, lost));
		failedIcon(chat).performClick();
		Env.waitUntil("the text at the visitor", () -> backend.tchat.texts(gus).contains("断网时写的"));
		// The mark must also disappear once the resent text has been delivered.
		Env.waitUntil("the text shown sent", () -> failedIcon(chat) == null);
	}

	@Test
	public void merchantAsksForAnEvaluationAndTheVisitorsShows() throws Exception {
		String hal = backend.t2d.visitorArrives("Hal", "南京");
		ChatActivity chat = Chat.open(App.logIn(), hal);
		chat.findViewById(AppResources.IdRes.btn_plus).performClick();
		Chat.later(200);
		// The function is found by its label in the plus panel. Its button is a sibling under the
		// same parent, so the click goes to the parent's messageFunctionBtn.
		View invite = App.find(chat.findViewById(AppResources.IdRes.ll_facechoose), chat.getString(AppResources.StringRes.xnchatui_function_name_invite_evaluation));
		((View) invite.getParent()).findViewById(AppResources.IdRes.messageFunctionBtn).performClick();
		Env.waitUntil("the visitor asked", () -> backend.tchat.evaluationRequested(hal));
		Env.waitUntil("the request shown", () -> Chat.shows(chat, chat.getString(AppResources.StringRes.xnchatcore_systemmsg_request_evaluate)));
		backend.tchat.visitorEvaluates(hal, 4, 30, "回复很快");
		Env.waitUntil("the evaluation shown", () -> Chat.shows(chat, "访客评价：满意;已解决;建议：回复很快"));
		Env.waitUntil("the function shown evaluated", () -> Chat.shows(chat, chat.getString(AppResources.StringRes.xn_sdk_havevaluation)));
	}

	@Test
	public void endingTheChatEndsItAtTheBackend() throws Exception {
		String ivy = backend.t2d.visitorArrives("Ivy", "西安");
		ChatActivity chat = Chat.open(App.logIn(), ivy);
		Chat.end(chat);
		Env.waitUntil("the chat ended at the backend", () -> !backend.tchat.isOpen(ivy));
		assertEquals(false, backend.tchat.visitorSays(ivy, "还在吗"));
	}

	/** The rules the jobs rest on: each chat's events reach its own screen only, and a live chat reopened keeps what came meanwhile. */
	@Test
	public void anotherVisitorsTextStaysInTheirChatUntilItIsReopened() throws Exception {
		String jay = backend.t2d.visitorArrives("Jay", "苏州");
		String kim = backend.t2d.visitorArrives("Kim", "厦门");
		MainActivity main = App.logIn();
		ChatActivity jays = Chat.open(main, jay);
		backend.tchat.visitorSays(jay, "我先问");
		Env.waitUntil("Jay's first text", () -> Chat.shows(jays, "我先问"));
		// Back, not end, keeps Jay's chat live while Kim's screen is in front and Jay writes
		// again.
		Chat.back(jays);
		ChatActivity kims = Chat.open(main, kim);
		backend.tchat.visitorSays(jay, "还在吗");
		backend.tchat.visitorSays(kim, "轮到我");
		Env.waitUntil("Kim's text in Kim's chat", () -> Chat.shows(kims, "轮到我"));
		// Gives a misrouted text time to show before checking that it is absent from Kim's screen.
		Env.idleFor(500);
		assertTrue(!Chat.shows(kims, "还在吗"));
		Chat.back(kims);
		ChatActivity again = Chat.open(main, jay);
		Env.waitUntil("Jay's texts in Jay's chat", () -> Chat.shows(again, "还在吗"));
		assertEquals(List.of("我先问", "还在吗"), texts(again.findViewById(AppResources.IdRes.xn_chat_list)));
	}

	/** The failed mark of the merchant's text, while it is shown. */
	private static View failedIcon(ChatActivity chat) {
		View icon = chat.findViewById(AppResources.IdRes.iv_rt_false);
		// isShown also needs every ancestor to be visible, so a mark inside a hidden row or panel
		// counts as absent.
		return null != icon && icon.isShown() ? icon : null;
	}

	/** The texts of the messages the chat's list shows, in order. */
	private static List<String> texts(ListView list) {
		// The list's adapter is a HeaderViewListAdapter, so the wrapped ChatMsgAdapter is read to
		// get only message items, without header rows.
		ChatMsgAdapter adapter = (ChatMsgAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			texts.add(((BaseMessage) adapter.getItem(i)).text);
		}
		return texts;
	}
}
