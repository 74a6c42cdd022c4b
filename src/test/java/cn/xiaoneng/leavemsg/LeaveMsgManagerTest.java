/*
 * Checks LeaveMsgManager.sendReply against the test backend. Setup logs in a seller for kf_1000
 * and stores the backend's leave-message address under untreatedleavemsgnum in that site's
 * preference store. One test sends an answer for each way and waits until the backend holds all
 * three texts in order. The other answers an id the backend does not know and waits for the
 * failure toast.
 */
package cn.xiaoneng.leavemsg;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.xiaoneng.c.util.PreferenceStore;
import cn.xiaoneng.leavemsg.data.LeaveMsgManager;
import cn.xiaoneng.t2d.config.GlobalParams;
import cn.xiaoneng.t2d.user.LoginUser;
import standin.chat.ChatBackend;
import testsupport.App;
import testsupport.ChatCore;
import testsupport.Env;

/**
 * The merchant's answer as LeaveMsgManager sends it, to the address the login keeps: every way (0 a text to the
 * phone, 1 an email, 2 another way) sends the merchant's text, and a refused answer shows the failure.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveMsgManagerTest {

	private ChatBackend backend;

	/**
	 * Runs before each test with a fresh backend. GlobalParams.loginUser is replaced here, so no
	 * state from an earlier login carries over.
	 */
	@Before
	public void loggedIn() throws Exception {
		backend = Env.startServers();
		GlobalParams.loginUser = new LoginUser();
		GlobalParams.loginUser.siteId = "kf_1000";
		GlobalParams.loginUser.currentUserInfo = ChatCore.SELLER;
		new PreferenceStore(App.app(), GlobalParams.currentSiteKey).putString("untreatedleavemsgnum",
				ChatBackend.HTTP + "/leavemsg/index.php?siteid=kf_1000&userid=" + ChatCore.SELLER);
	}

	@Test
	public void everyWaySendsTheMerchantsText() {
		// Ways 0, 1 and 2; each round leaves a new message and answers it with "回答" plus the way
		// number.
		for (int way = 0; way < 3; way++) {
			String id = backend.leaveMsg.visitorLeaves("kf_1000_ISME9754_guest1", "Ann", "13812345678", "ann@example.com", "问题" + way, "", "");
			LeaveMsgInfo info = new LeaveMsgInfo(id, "13812345678", "问题" + way, "Ann", "ann@example.com", "0", "", "", "", "", "", "", "", "");
			info.setDealContent("回答" + way);
			LeaveMsgManager.sendReply(App.app(), info, way);
		}
		// Waiting is needed because the reply reaches the backend only after sendReply returns.
		// The backend keeps the messages in the order they were left.
		Env.waitUntil("the three answers", () -> deals().equals(List.of("回答0", "回答1", "回答2")));
	}

	@Test
	public void aRefusedAnswerShowsTheFailure() {
		// Id 99 was never left on this backend, so the answer is refused.
		LeaveMsgInfo unknown = new LeaveMsgInfo("99", "", "问题", "Ann", "", "0", "", "", "", "", "", "", "", "");
		unknown.setDealContent("回答");
		LeaveMsgManager.sendReply(App.app(), unknown, 2);
		// The check polls the latest toast until it reads 回复留言失败.
		Env.waitUntil("the failure shown", () -> "回复留言失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Collects each stored message's "deal" value in the backend's order. It is null for a message
	 * that has not been answered.
	 */
	private List<Object> deals() {
		List<Object> deals = new ArrayList<>();
		for (Map<String, Object> message : backend.leaveMsg.messages()) {
			deals.add(message.get("deal"));
		}
		return deals;
	}
}
