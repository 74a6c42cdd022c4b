package cn.xiaoneng.leavemsg;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.TextView;

import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.leavemsg.activity.LeaveMsgHandleActivity;
import cn.xiaoneng.leavemsg.activity.LeaveMsgOverActivity;
import cn.xiaoneng.leavemsg.activity.LeaveMsgWaitActivity;
import standin.chat.ChatBackend;
import testsupport.App;
import testsupport.Chat;
import testsupport.ChatCore;
import testsupport.Env;
import testsupport.LeaveMsgs;

/** The merchant answers a waiting message: the visitor's phone gets the answer, and the message moves to the handled ones. */
@RunWith(RobolectricTestRunner.class)
public class LeaveMsgReplyTest {

	@Test
	public void answerMovesTheMessageToHandled() throws Exception {
		ChatBackend backend = Env.startServers();
		backend.leaveMsg.visitorLeaves("kf_1000_ISME9754_guest7", "Ann", "13812345678", "", "请问什么时候发货", "", ChatCore.SELLER);
		// The reply screen refuses to send without a network, so the network is up before the
		// screen opens.
		Chat.wifi();
		LeaveMsgHandleActivity screen = LeaveMsgs.open(App.logIn());
		LeaveMsgs.waitForTabs(screen, "全部(1)", "待处理(1)", "已处理(0)");
		// Opens the first waiting message.
		LeaveMsgs.tap(screen, IdRes.leavelist_wait, 0);
		LeaveMsgWaitActivity waiting = App.next(LeaveMsgWaitActivity.class);
		((TextView) waiting.findViewById(IdRes.et_dealcontent)).setText("明天发货");
		// The screen refuses to send until its first look at the network, a second after it shows.
		Env.waitUntil("the answer sent", () -> waiting.findViewById(IdRes.leave_submit).performClick() && waiting.isFinishing());
		// Sending moves the message from the waiting tab to the handled one.
		LeaveMsgs.waitForTabs(screen, "全部(1)", "待处理(0)", "已处理(1)");
		// The backend stores the answer as the message's deal.
		assertEquals("明天发货", backend.leaveMsg.messages().get(0).get("deal"));
		assertEquals(List.of("Ann"), LeaveMsgs.names(screen, IdRes.leavelist_over));
		LeaveMsgs.tap(screen, IdRes.leavelist_over, 0);
		LeaveMsgOverActivity handled = App.next(LeaveMsgOverActivity.class);
		// The handled screen shows the answer in tv_content.
		assertEquals("明天发货", ((TextView) handled.findViewById(IdRes.tv_content)).getText().toString());
	}
}
