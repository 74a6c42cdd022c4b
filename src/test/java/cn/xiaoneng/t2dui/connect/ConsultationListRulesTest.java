/*
 * Drives UIDispatcher directly with hand-built android.os.Message objects and no server, to pin
 * down how the consultation screens order, merge and count visitors. serverSends replaces the
 * MessageHandler singleton's recentUserList outright and sends 110, after which the dispatcher's
 * recentUserList holds those visitors in screen order. handle packs the Bundle fields the
 * dispatcher reads. Replacing the list wholesale, rather than adding to it, keeps visitors from
 * earlier tests out of each test.
 */
package cn.xiaoneng.t2dui.connect;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Bundle;
import android.os.Message;
import android.widget.TextView;

import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.t2d.user.model.BaseUserInfo;
import cn.xiaoneng.t2d.user.model.VisitorUserInfo;
import cn.xiaoneng.t2dui.adapter.ConsultationAdapter;
import testsupport.Consultation;

/**
 * The rules of the visitor list the consultation screens show (UIDispatcher over MessageHandler's visitors, in
 * SessionOrderComparator's order, drawn by ConsultationAdapter).
 */
@RunWith(RobolectricTestRunner.class)
public class ConsultationListRulesTest {

	/**
	 * Built fresh per test. Its recentUserList and pendingUserList are the lists that rows() and
	 * the assertions read.
	 */
	private UIDispatcher dispatcher;

	@Before
	public void screen() {
		dispatcher = new UIDispatcher(RuntimeEnvironment.getApplication());
	}

	@Test
	public void newestFirstAndOnEqualTimesTheVisitorsStillThere() {
		// Time 200 puts "new" first. "here" and "gone" tie at 100, and status 1 ranks above status
		// 0, giving new, here, gone.
		serverSends(visitor("gone", 100, 0), visitor("new", 200, 1), visitor("here", 100, 1));
		assertEquals(Arrays.asList("new", "here", "gone"), rows());
	}

	@Test
	public void visitorsSentAgainKeepWhatTheScreenKnowsButTakeTheServersStatus() {
		serverSends(visitor("ann", 100, 1), visitor("bob", 200, 1));
		// The screen records Ann's latest text with message time 300, then an unread count of 2,
		// before the server sends its list again.
		handle(101, "ann", "在吗", 300);
		handle(102, "ann", null, 2);
		// The server now says Ann is at 150 with status 0. She still sorts above Bob's 200,
		// because the screen keeps the 300 it recorded. She takes the server's status 0 but keeps
		// count 2 and the text.
		serverSends(visitor("ann", 150, 0), visitor("bob", 200, 1));
		VisitorUserInfo ann = (VisitorUserInfo) dispatcher.recentUserList.get(0);
		assertEquals(Arrays.asList("ann", "bob"), rows());
		assertEquals(Arrays.asList(0, 2, "在吗"), Arrays.asList(ann.getStatus(), ann.getUnreadMsgCount(), ann.getLatestMessage()));
	}

	@Test
	public void unreadBadgeCountsUpToNinetyNinePlusAndOpeningClearsIt() {
		serverSends(visitor("ann", 100, 1));
		ConsultationAdapter adapter = new ConsultationAdapter(RuntimeEnvironment.getApplication(), dispatcher.recentUserList);
		// 99 is drawn as is; 100 is the first count drawn as "99+".
		handle(102, "ann", null, 99);
		assertEquals("99", Consultation.text(adapter.getView(0, null, null), IdRes.n_text1_total));
		handle(102, "ann", null, 100);
		assertEquals("99+", Consultation.text(adapter.getView(0, null, null), IdRes.n_text1_total));
		// 117 carries the visitor id as obj. It leaves the badge as an empty string, not "0".
		dispatcher.handleMessage(Message.obtain(dispatcher, 117, "ann"));
		assertEquals("", Consultation.text(adapter.getView(0, null, null), IdRes.n_text1_total));
	}

	@Test
	public void dealtPendingVisitorLeavesThePendingListAndItsTitleCount() {
		TextView title = new TextView(RuntimeEnvironment.getApplication());
		title.setText("待接会话");
		dispatcher.setTitleView(title);
		// Pending visitors go straight into the dispatcher's list; the 110 that follows writes
		// their count into the title set above.
		dispatcher.pendingUserList.addAll(Arrays.asList(visitor("p1", 100, 1), visitor("p2", 100, 1)));
		handle(110, null, null, 0);
		assertEquals("待接会话(2)", title.getText().toString());
		// 118 carries a new visitor object whose id matches p1 but whose time and status are 0. p1
		// is still removed, so the match is not by object identity.
		dispatcher.handleMessage(Message.obtain(dispatcher, 118, visitor("p1", 0, 0)));
		assertEquals("待接会话(1)", title.getText().toString());
		assertEquals("p2", dispatcher.pendingUserList.get(0).getUserID());
	}

	/** The server's visitor list reaches MessageHandler, and the screen redraws (110). */
	private void serverSends(VisitorUserInfo... visitors) {
		MessageHandler.getInstance().recentUserList = new ArrayList<VisitorUserInfo>(Arrays.asList(visitors));
		handle(110, null, null, 0);
	}

	/** A message to the screen: 101 with the message and its time, 102 with the unread count. */
	private void handle(int what, String visitorId, String text, long number) {
		// The message targets the dispatcher, but handleMessage is called directly, so it runs at
		// once rather than through the looper.
		Message msg = Message.obtain(dispatcher, what);
		Bundle data = new Bundle();
		data.putString("guestuserid", visitorId);
		data.putString("latestmessage", text);
		// One number fills both keys, so callers pass the message time for 101 and the unread
		// count for 102 in the same argument.
		data.putLong("msgtime", number);
		data.putInt("msgcount", (int) number);
		msg.setData(data);
		dispatcher.handleMessage(msg);
	}

	private List<String> rows() {
		List<String> ids = new ArrayList<String>();
		for (BaseUserInfo user : dispatcher.recentUserList) {
			ids.add(user.getUserID());
		}
		return ids;
	}

	private static VisitorUserInfo visitor(String id, long time, int status) {
		VisitorUserInfo visitor = new VisitorUserInfo();
		visitor.setUserID(id);
		visitor.setUserName(id);
		visitor.setUpdateRecentTime(time);
		visitor.setStatus(status);
		return visitor;
	}
}
