package cn.xiaoneng.t2dui.init;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.t2d.config.GlobalParams;
import cn.xiaoneng.t2d.session.connection.T2DConnectionManager;
import cn.xiaoneng.t2d.user.model.VisitorUserInfo;
import cn.xiaoneng.t2dui.connect.MessageHandler;
import standin.chat.ChatBackend;
import standin.chat.T2dService;
import testsupport.Env;

/**
 * The merchant's chat login through SdkHelper, as BaseApplication calls it, with the broker and the chat backend;
 * then what the logged-in connection carries. Each test logs in itself and out after.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkLoginTest {

	/**
	 * The user id a successful login reports: site, mark and user name joined with nothing between
	 * them.
	 */
	private static final String MERCHANT = T2dService.SITE + T2dService.MARK + "seller1";

	private ChatBackend backend;
	/**
	 * Taken before any login, so a test can expect exactly one more connection while logged in and
	 * the same count after logout.
	 */
	private int connections;
	private final List<Object> result = new ArrayList<Object>();

	@Before
	public void servers() throws Exception {
		backend = Env.startServers();
		connections = Env.brokerConnections();
	}

	@After
	public void logout() {
		SdkHelper.getInstance().logout();
	}

	/** Logs in and waits for the LoginCallback; returns the SDK's T2D listener. */
	private MessageHandler login(String site, String password) {
		// Cleared so that a second login in one test waits for its own callback, not the earlier
		// one.
		result.clear();
		SdkHelper.getInstance().login(site, "seller1", password, (success, userId, msg) -> {
			result.add(success);
			result.add(userId);
			result.add(msg);
		});
		Env.waitUntil("the login result", () -> !result.isEmpty());
		return MessageHandler.getInstance();
	}

	private MessageHandler loggedIn() {
		MessageHandler handler = login(T2dService.SITE, "pass123");
		assertEquals(List.of(true, MERCHANT, ""), result);
		Env.waitUntil("the connection up", () -> handler.networkStatus == 2);
		return handler;
	}

	@Test
	public void goodPasswordLogsInAndConnects() throws Exception {
		loggedIn();
		assertEquals(1, backend.t2d.status(MERCHANT));
		assertEquals(connections + 1, Env.brokerConnections());
	}

	@Test
	public void wrongPasswordFailsWithTheServersMessageAndTheRightOneThenWorks() {
		login(T2dService.SITE, "pass124");
		// With a wrong password, both the user id and the message slot hold the server's text. The
		// backend status stays 0, and the right password works afterwards.
		assertEquals(List.of(false, T2dService.WRONG_PASSWORD, T2dService.WRONG_PASSWORD), result);
		assertEquals(0, backend.t2d.status(MERCHANT));
		loggedIn();
	}

	@Test
	public void logoutClosesTheConnection() {
		loggedIn();
		SdkHelper.getInstance().logout();
		Env.waitUntil("the backend told of the logout", () -> backend.t2d.status(MERCHANT) == 0);
		Env.waitUntil("the connection closed", () -> brokerConnections() == connections);
	}

	@Test
	public void connectionComesBackAfterTheBrokerRestarts() throws Exception {
		MessageHandler handler = loggedIn();
		Env.restartBroker();
		// Waiting for the status to leave 2 first proves the drop was seen, so the later 2 comes
		// from a new connection.
		Env.waitUntil("the connection lost", () -> handler.networkStatus != 2);
		// The app's own checks find the link gone and route again after 10 s without it.
		Env.waitUntil("the connection back", 40000, () -> handler.networkStatus == 2);
		String visitor = backend.t2d.visitorArrives("Ann", "杭州");
		// A visitor arriving after the reconnect must reach recentUserList with status 1, so the
		// new connection carries events.
		Env.waitUntil("the visitor in the list", () -> status(handler, visitor) == 1);
	}

	/** The connection's request to the backend's router, lost while the router was down, is sent again once it is back. */
	@Test
	public void loginGoesThroughOnceTheRouterIsBack() {
		// While this flag is set the router's answers are lost. Three seconds idle lets the
		// login's request go out during that time. finally clears the flag even if login throws.
		backend.routerDown = true;
		try {
			SdkHelper.getInstance().login(T2dService.SITE, "seller1", "pass123", (success, userId, msg) -> result.add(success));
			Env.idleFor(3000);
		} finally {
			backend.routerDown = false;
		}
		Env.waitUntil("the connection up", 30000, () -> MessageHandler.getInstance().networkStatus == 2);
		assertEquals(1, backend.t2d.status(MERCHANT));
	}

	@Test
	public void siteWithoutServersFailsWithTheServerInfoError() {
		// The backend has no servers for kf_2000, so the callback gives false, the code "100079"
		// in the user id slot, and the app's text for that code.
		login("kf_2000", "pass123");
		String text = RuntimeEnvironment.getApplication().getString(AppResources.string.xnutil_error_100079);
		assertEquals(List.of(false, "100079", text), result);
	}

	@Test
	public void visitorsArriveAndLeaveInTheRecentList() {
		MessageHandler handler = loggedIn();
		String ann = backend.t2d.visitorArrives("Ann", "杭州");
		Env.waitUntil("Ann in the list", () -> status(handler, ann) == 1);
		backend.t2d.visitorLeaves(ann);
		Env.waitUntil("Ann shown as gone", () -> status(handler, ann) == 0);
	}

	@Test
	public void statusChangeIsAnsweredAndKept() {
		loggedIn();
		// Sent as raw JSON. The test waits for GlobalParams.loginUser to take the answered status,
		// then checks the backend stored the same 3.
		T2DConnectionManager.getInstance().requestUpdateUserInfo("{\"status\":3}");
		Env.waitUntil("the busy status kept", () -> GlobalParams.loginUser.loginStatus == 3);
		assertEquals(3, backend.t2d.status(MERCHANT));
	}

	/** A visitor's status in the SDK's recent list, -1 while not in it. */
	private static int status(MessageHandler handler, String visitorId) {
		for (VisitorUserInfo visitor : handler.recentUserList) {
			if (visitorId.equals(visitor.getUserID())) {
				return visitor.getStatus();
			}
		}
		return -1;
	}

	/**
	 * Env.brokerConnections throws a checked exception, which the waitUntil lambda cannot throw.
	 * It is rethrown as AssertionError so the test fails.
	 */
	private static int brokerConnections() {
		try {
			return Env.brokerConnections();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
