/*
 * The leave-message screen shows the waiting and handled messages, each with its count on its tab.
 * Messages are seeded on the test backend before the seller logs in and opens the screen.
 */
package cn.xiaoneng.leavemsg;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.leavemsg.activity.LeaveMsgHandleActivity;
import standin.chat.ChatBackend;
import testsupport.App;
import testsupport.ChatCore;
import testsupport.Env;
import testsupport.LeaveMsgs;

/** The merchant's leave messages: the waiting and the handled ones, each list with its count on its tab. */
@RunWith(RobolectricTestRunner.class)
public class LeaveMsgListTest {

	@Test
	public void waitingAndHandledListsWithCounts() throws Exception {
		ChatBackend backend = Env.startServers();
		// Ann's message is addressed to the logged-in seller and Bob's to no one. Cat's is for
		// seller2, which is why the all tab counts only 2.
		backend.leaveMsg.visitorLeaves("kf_1000_ISME9754_guest7", "Ann", "13812345678", "", "请问什么时候发货", "", ChatCore.SELLER);
		String bob = backend.leaveMsg.visitorLeaves("kf_1000_ISME9754_guest8", "Bob", "", "bob@example.com", "能开发票吗", "", "");
		backend.leaveMsg.visitorLeaves("kf_1000_ISME9754_guest9", "Cat", "", "", "找小林", "", "kf_1000_ISME9754_T2D_seller2");
		// Answering Bob's message moves it to the handled tab, while Ann's stays waiting.
		backend.leaveMsg.merchantAnswers(bob, ChatCore.SELLER, "email", "可以开");
		LeaveMsgHandleActivity screen = LeaveMsgs.open(App.logIn());
		LeaveMsgs.waitForTabs(screen, "全部(2)", "待处理(1)", "已处理(1)");
		assertEquals(List.of("Ann"), LeaveMsgs.names(screen, IdRes.leavelist_wait));
		assertEquals(List.of("Bob"), LeaveMsgs.names(screen, IdRes.leavelist_over));
		// Bob, whose message was left after Ann's, comes first in the all list.
		assertEquals(List.of("Bob", "Ann"), LeaveMsgs.names(screen, IdRes.leavelist_all));
	}
}
