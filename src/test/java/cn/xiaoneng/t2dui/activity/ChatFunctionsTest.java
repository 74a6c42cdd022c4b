/*
 * Drives the merchant UI, logged in through MainActivity, against servers started before each
 * test. A test makes a visitor arrive at the backend, opens that visitor's chat and then one
 * function screen. It checks what the screen lists and what the backend desk records after the
 * merchant acts. Env.waitUntil covers lists and backend state that change after the action. tap
 * climbs from a found text to its list row before clicking it. The SDK is logged out after every
 * test. One test builds a ChildListAdapter straight from parsed XML and needs no chat.
 */
package cn.xiaoneng.t2dui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.calderio.bdyc.ui.MainActivity;

import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.AppResources.StringRes;
import cn.xiaoneng.c.util.XmlListParser;
import cn.xiaoneng.model.ConsultTypeGroup;
import cn.xiaoneng.t2d.config.GlobalParams;
import cn.xiaoneng.t2d.parse.JsonParser;
import cn.xiaoneng.t2dui.adapter.ChildListAdapter;
import cn.xiaoneng.t2dui.connect.MessageHandler;
import cn.xiaoneng.t2dui.init.SdkHelper;
import cn.xiaoneng.tchatui.activity.ChatActivity;
import standin.chat.ChatBackend;
import standin.chat.T2dService;
import testsupport.App;
import testsupport.Chat;
import testsupport.ChatCore;
import testsupport.Consultation;
import testsupport.Env;

/**
 * The merchant's tools in a chat, opened from the chat's function icons: transfer to a colleague, the phrase
 * book and the consultation summary, with the chat backend's service desk behind them. Each test opens its own
 * visitor's chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFunctionsTest {

	/**
	 * Joins SITE, MARK and "seller2"; the transfer tests expect the backend desk to report this id
	 * as the visitor's agent afterwards.
	 */
	private static final String SELLER2 = T2dService.SITE + T2dService.MARK + "seller2";

	private ChatBackend backend;

	@Before
	public void servers() throws Exception {
		backend = Env.startServers();
	}

	@After
	public void logout() {
		SdkHelper.getInstance().logout();
	}

	@Test
	public void transferListsTheGroupsAndAgentsAndTheChatGoesToTheColleague() throws Exception {
		// Ann arrives and is never touched, so the end of the test can check that the transfer
		// took only Bob off the list.
		backend.t2d.visitorArrives("Ann", "杭州");
		String bob = backend.t2d.visitorArrives("Bob", "上海");
		MainActivity main = App.logIn();
		ChatActivity chat = Chat.open(main, bob);
		TransferListActivity transfer = Chat.function(chat, StringRes.xnchatui_function_name_transfer, TransferListActivity.class);
		View reception = transfer.findViewById(IdRes.reception_list_view);
		// The reception tab must hold exactly these four texts in this order: the site, its group,
		// the group's reception count and the agent row; any extra or missing row fails the check.
		Env.waitUntil("the reception groups", () -> App.texts(reception).equals(List.of("示例商城", "售前组", "接待量：0", "客服")));
		// Switches to the administration tab, whose list holds only the site and its group.
		transfer.findViewById(IdRes.administration_group_text).performClick();
		ExpandableListView administration = transfer.findViewById(IdRes.administration_list_view);
		Env.waitUntil("the administration groups", () -> App.texts(administration).equals(List.of("示例商城", "售前组")));
		tap(administration, "售前组");
		// Tapping a group opens its agent screen; its texts are the back button, the group title,
		// the search, and the single agent with that agent's count.
		TransferUserActivity agents = App.next(TransferUserActivity.class);
		assertEquals(List.of("返回", "售前组", "搜索", "seller2", "接待量：0"), App.texts(agents));
		tap(agents.getListView(), "seller2");
		// The transfer waits for a confirmation dialog; clicking its confirm view sends the
		// transfer.
		ShadowDialog.getLatestDialog().findViewById(IdRes.tv_toconfirm).performClick();
		App.started(ChatActivity.class);
		Env.waitUntil("the chat at the colleague", () -> SELLER2.equals(backend.desk.agent(bob)));
		ListView list = Consultation.open(main);
		// After the transfer the visitor leaves the merchant's consultation list; a negative
		// position means the row is absent.
		Env.waitUntil("Bob gone from the merchant's list", () -> Consultation.position(list, "(上海)Bob") < 0);
		assertTrue(Consultation.position(list, "(杭州)Ann") >= 0);
	}

	/** A site without groups in the transfer list: the search goes over it and finds the other site's group. */
	@Test
	public void transferSearchGoesOverASiteWithoutGroups() throws Exception {
		String dee = backend.t2d.visitorArrives("Dee", "重庆");
		ChatActivity chat = Chat.open(App.logIn(), dee);
		TransferListActivity transfer = Chat.function(chat, StringRes.xnchatui_function_name_transfer, TransferListActivity.class);
		ExpandableListView reception = transfer.findViewById(IdRes.reception_list_view);
		Env.waitUntil("the reception groups", () -> App.find(reception, "售前组") != null);
		// Pushes a transfer list straight into the message handler: the own site with one group
		// that has no agents, and a second site whose groups array is empty.
		MessageHandler.getInstance().onNotifyTransferUserList(1, JsonParser.parseTransferPlatforms(0, "[{\"siteid\":\"" + T2dService.SITE
				+ "\",\"sitename\":\"示例商城\",\"groups\":[{\"groupid\":\"g1\",\"groupname\":\"售前组\",\"userlist\":[]}]},"
				+ "{\"siteid\":\"kf_2000\",\"sitename\":\"分店\",\"groups\":[]}]"));
		Env.waitUntil("the site without groups", () -> App.find(reception, "分店") != null);
		((SearchView) transfer.findViewById(IdRes.transfer_reception_search_view)).setQuery("售前", false);
		Env.waitUntil("only the group found", () -> App.find(reception, "分店") == null && App.find(reception, "售前组") != null);
	}

	/** The reception tab's own way: a group picked, its button, confirmed: the chat goes to an agent of that group. */
	@Test
	public void transferToAGroupGoesToItsAgent() throws Exception {
		String cid = backend.t2d.visitorArrives("Cid", "天津");
		ChatActivity chat = Chat.open(App.logIn(), cid);
		TransferListActivity transfer = Chat.function(chat, StringRes.xnchatui_function_name_transfer, TransferListActivity.class);
		ExpandableListView reception = transfer.findViewById(IdRes.reception_list_view);
		Env.waitUntil("the reception groups", () -> App.find(reception, "售前组") != null);
		// Remembers the latest dialog, so the click below can be shown to open none.
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		transfer.findViewById(IdRes.transfer_reception_group_btn).performClick();
		// With no group picked, the group button opens nothing: the latest dialog is still the one
		// from before.
		assertTrue("no dialog before a group is picked", ShadowDialog.getLatestDialog() == before);
		tap(reception, "售前组");
		transfer.findViewById(IdRes.transfer_reception_group_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(IdRes.tv_toconfirm).performClick();
		// The desk is expected to place the visitor with SELLER2, the agent listed under that
		// group.
		Env.waitUntil("the chat at the group's agent", () -> SELLER2.equals(backend.desk.agent(cid)));
	}

	/** The other side of a transfer: a colleague's transfer reaches the merchant, and the visitor's row shows it. */
	@Test
	public void colleaguesTransferShowsOnTheVisitorsRow() throws Exception {
		String eve = backend.t2d.visitorArrives("Eve", "深圳");
		ListView list = Consultation.open(App.logIn());
		// The transfer mark starts hidden, so only the transfer below can make it visible.
		assertEquals(View.GONE, Consultation.row(list, "(深圳)Eve").findViewById(IdRes.iv_switch).getVisibility());
		// The backend pushes a transfer of Eve's chat that involves SELLER2 and the logged-in
		// seller, with a chat id and a note.
		backend.t2d.transfer(eve, SELLER2, 0, ChatCore.SELLER, "chat_eve", "请您接待");
		Env.waitUntil("the transfer mark on Eve's row", () -> Consultation.row(list, "(深圳)Eve").findViewById(IdRes.iv_switch).getVisibility() == View.VISIBLE);
	}

	@Test
	public void chosenPhraseLandsInTheInput() throws Exception {
		String cat = backend.t2d.visitorArrives("Cat", "北京");
		ChatActivity chat = Chat.open(App.logIn(), cat);
		// The book is opened only after the login has downloaded the phrase file, because the
		// assertion that follows reads the list at once.
		kept("fastreply/");
		PhraseBookActivity book = Chat.function(chat, StringRes.xnchatui_function_name_phrase, PhraseBookActivity.class);
		ExpandableListView list = book.findViewById(IdRes.phasebook_list);
		// Collapsed, each group shows its name and the number of its items.
		assertEquals(List.of("问候", "(2)", "售后", "(2)"), App.texts(list));
		tap(list, "售后");
		Env.waitUntil("售后 open", () -> App.texts(list).contains("【发货】下单后48小时内发货"));
		tap(list, "问候");
		// Opening one group closes the other: after the second tap, only 问候's two phrases lie
		// between the two group headers.
		Env.waitUntil("问候 open, 售后 closed", () -> App.texts(list).equals(List.of("问候", "(2)",
				"【欢迎】您好，欢迎光临，请问有什么可以帮您？", "【稍等】请稍等，我帮您查一下", "售后", "(2)")));
		tap(list, "【稍等】请稍等，我帮您查一下");
		App.finished(book);
		// Choosing a phrase finishes the book and puts only the text after the bracketed title
		// into the input.
		assertEquals("请稍等，我帮您查一下", ((TextView) chat.findViewById(IdRes.et_sendmessage)).getText().toString());
	}

	@Test
	public void chosenConsultationTypeIsFiledForTheChat() throws Exception {
		String dan = backend.t2d.visitorArrives("Dan", "广州");
		ChatActivity chat = Chat.open(App.logIn(), dan);
		kept("consulttype/");
		ConsultationSumActivity sum = Chat.function(chat, StringRes.xnchatui_function_name_consultation_sum, ConsultationSumActivity.class);
		ExpandableListView list = sum.findViewById(IdRes.consum_list);
		assertEquals(List.of("售前", "(3)", "售后", "(2)"), App.texts(list));
		tap(list, "售后");
		Env.waitUntil("售后 open", () -> App.texts(list).contains("退换货"));
		tap(list, "售前");
		// Sub-groups show their own counts, while a plain label such as 其他 shows none.
		Env.waitUntil("售前 open, 售后 closed", () -> App.texts(list).equals(List.of("售前", "(3)", "价格", "(2)", "物流", "(2)", "其他", "售后", "(2)")));
		// Sub-group rows sit in a nested ExpandableListView; two getParent calls climb from the
		// found text to that list.
		ExpandableListView logistics = (ExpandableListView) App.find(list, "物流").getParent().getParent();
		tap(logistics, "物流");
		Env.waitUntil("物流 open", () -> App.texts(logistics).equals(List.of("物流", "(2)", "运费", "时效")));
		tap(logistics, "时效");
		App.finished(sum);
		// Only the chosen label is filed for the visitor; the list comparison rejects any extra
		// entry.
		Env.waitUntil("the summary at the backend", () -> backend.desk.summary(dan).equals(List.of("时效")));
	}

	/** A consultation-type row that showed a label and is reused for a sub-group shows the sub-group's count. */
	@Test
	public void reusedConsultationTypeRowShowsTheSubGroupsCount() {
		// The tree is group 1, which holds sub-group 11 (with one label) and then label 12
		// directly.
		ArrayList<ConsultTypeGroup> tree = XmlListParser.parseGroupTree(new ByteArrayInputStream(("<consulttype><group id=\"1\" name=\"物流\">"
				+ "<group id=\"11\" name=\"国内\"><label id=\"111\">运费</label></group><label id=\"12\">时效</label></group></consulttype>")
				.getBytes(StandardCharsets.UTF_8)), "consulttype");
		ChildListAdapter adapter = new ChildListAdapter(App.app(), new ArrayList<Object>(tree));
		FrameLayout parent = new FrameLayout(App.app());
		// Child 1 of group 0 is the label 12, whose row hides the count view.
		View row = adapter.getChildView(0, 1, true, null, parent);
		assertEquals(View.GONE, row.findViewById(IdRes.cc_group).getVisibility());
		// Passing the label's row back as convertView for child 0, the sub-group, must return that
		// same view object.
		assertEquals(row, adapter.getChildView(0, 0, false, row, parent));
		TextView count = row.findViewById(IdRes.cc_group);
		// The reused row must show the sub-group's count "(1)" and be visible again, not stay
		// hidden as it was for the label.
		assertEquals("(1) " + View.VISIBLE, count.getText() + " " + count.getVisibility());
	}

	/** Waits until the file the login downloads into that folder of the SDK's storage is there. */
	private static void kept(String folder) {
		// The file is named after the logged-in seller and sits in the folder under the SDK's
		// storage root.
		File file = new File(GlobalParams.storageRoot + folder, ChatCore.SELLER + ".xml");
		Env.waitUntil(file + " downloaded", file::exists);
	}

	/** Taps the row of the list that shows the text. */
	private static void tap(AbsListView list, String text) {
		View row = App.find(list, text);
		// App.find can return a view nested inside the row; climbing until the parent is the list
		// gives the row itself, which getPositionForView needs.
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		int position = list.getPositionForView(row);
		// Goes through the list's item click listener, as a real tap does, with the row's position
		// and id.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}
}
