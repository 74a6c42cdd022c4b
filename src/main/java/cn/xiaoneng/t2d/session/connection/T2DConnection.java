package cn.xiaoneng.t2d.session.connection;

import cn.xiaoneng.app.api.SocketConnectionFactory;
import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.t2d.callback.ConnectionInterface;
import cn.xiaoneng.t2d.callback.ConnectionListener;
import cn.xiaoneng.t2d.parse.JsonParser;
import cn.xiaoneng.t2d.user.LoginUser;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 商家端T2D连接：经 AppConnection（MQTT，地址 loginUser.t2dServer，如 tcp://host:1883/t2d）
 * 以 JSON-RPC {"method":..,"params":[..]} 收发消息。
 *
 * 发往服务器（params 均为字符串）：
 * remoteLogin [siteid, userid, credential, machineid, version, status]，
 * remoteKeepAlive [siteid, userid]（每30秒），remoteLogout [siteid, userid]，
 * remoteUpdateUserInfo [siteid, userid, userinfo]，remoteUserManager [siteid, userid, action, visitorid]，
 * remoteRequestTransferUserList [siteid, userid, type]，remoteUserRegain [siteid, userid]。
 *
 * 服务器发来：
 * remoteLoginResult [success, userinfo, reason]，remoteRegainResult [success, status, userinfo]，
 * remoteUserCode [code, servertime]，remoteNotifyUserList [usertype, users, updatetype, sendkey, total]，
 * remoteNotifyUserChat [userid, username, chatsessionid, msg]，remoteNotifyUserChanged [userid, userinfo]，
 * remoteNotifyTransferSession [sessionid, srcid, users, type, reason, param]，
 * remoteNotifyMessageChannel [type, value, siteid]，remoteNotifyTransferUserList [type, platforms]，
 * remoteNotifyTransferGroup [type]。JSON 对象或数组形式的参数按其文本交给 listener。
 */
public class T2DConnection extends SessionBase implements ConnectionInterface {

	/**
	 * Keep-alives go out at most once per 30,000 ms, and keepAlive ignores calls that come sooner.
	 */
	private static final long KEEP_ALIVE_INTERVAL = 30 * 1000L;

	private ConnectionListener listener = null;

	private String appId = null;

	/** 登录已发起、结果（成功、失败或超时）尚未交给 listener */
	private boolean loginPending = false;

	/** 最近一次报告给 listener 的网络状态：0 断开，1 连接中，2 已登录 */
	private int networkStatus = -1;

	/**
	 * Starting at 0 lets the first keepAlive after login send at once.
	 */
	private long lastKeepAliveTime = 0L;

	public T2DConnection(ConnectionListener listener) {
		super();
		this.listener = listener;
		// appId carries connectId, so each T2D connection object gets its own id at the factory.
		this.appId = "T2D_" + connectId;
	}

	public static void setLoginUser(LoginUser loginUser) {
		// The user is static and shared by every connection object, so it must be set before
		// requestLogin.
		sessionUser = loginUser;
	}

	///////////////////////////////////////// ConnectionInterface /////////////////////////////////////////
	@Override
	public boolean requestLogin() {
		Logger.debug("T2DConnection # requestLogin # appConnection: " + appConnection + "; connectionStatus: " + connectionStatus);
		try {
			// Without a user or a T2D server address, the login fails at once with reason "10000".
			if (null == sessionUser || null == sessionUser.t2dServer || sessionUser.t2dServer.trim().length() <= 0) {
				listener.onConnectResult(false, "10000");
				return false;
			}
			// This clears the stop left by an earlier logout or end, so startRetry may create a
			// connection again.
			stopped = false;
			// Set before any send or connect, so a timeout (10083) can still report the failed
			// login once.
			loginPending = true;
			synchronized (this) {
				// A connection that is up gets the login at once; otherwise run() sends it when the
				// connection reports ready (status 11).
				if (null != appConnection && (connectionStatus == 11 || connectionStatus == 2
						|| connectionStatus == 7 || connectionStatus == 8)) {
					roomConnect();
				}
			}
			// startRetry creates and connects a connection only when appConnection is null and not
			// stopped.
			startRetry();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean requestLogout() {
		Logger.debug("T2DConnection # requestLogout # loggedIn: " + loggedIn);
		// With stopped set, startRetry makes no new connection after the logout.
		stopped = true;
		loginPending = false;
		loggedIn = false;
		if (null == sessionUser) {
			return false;
		}
		// currentUserInfo fills the userid slot of every request to the server.
		return publishMessage("remoteLogout", new String[] { sessionUser.siteId, sessionUser.currentUserInfo }, true);
	}

	@Override
	public boolean requestEndConnection() {
		Logger.debug("T2DConnection # requestEndConnection # appConnection: " + appConnection);
		stopped = true;
		loginPending = false;
		loggedIn = false;
		stop();
		resetConnection();
		return true;
	}

	@Override
	public boolean requestUserRegain() {
		Logger.debug("T2DConnection # requestUserRegain # appConnection: " + appConnection);
		if (null == sessionUser) {
			return false;
		}
		if (null == appConnection) {
			// Nothing left to regain on: connect again, and the login follows.
			return requestLogin();
		}
		return publishMessage("remoteUserRegain", new String[] { sessionUser.siteId, sessionUser.currentUserInfo }, true);
	}

	@Override
	public boolean requestUpdateUserInfo(String userInfo) {
		if (null == sessionUser) {
			return false;
		}
		return publishMessage("remoteUpdateUserInfo", new String[] { sessionUser.siteId, sessionUser.currentUserInfo, userInfo }, true);
	}

	@Override
	public boolean requestUserManager(int action, String userId) {
		if (null == sessionUser) {
			return false;
		}
		return publishMessage("remoteUserManager", new String[] { sessionUser.siteId, sessionUser.currentUserInfo, String.valueOf(action), userId }, true);
	}

	@Override
	public boolean requestTransferUserList(int transferType) {
		if (null == sessionUser) {
			return false;
		}
		return publishMessage("remoteRequestTransferUserList", new String[] { sessionUser.siteId, sessionUser.currentUserInfo, String.valueOf(transferType) }, true);
	}

	@Override
	public void requestDestroy() {
		Logger.debug("T2DConnection # requestDestroy # appConnection: " + appConnection);
		stopped = true;
		loginPending = false;
		loggedIn = false;
		stop();
		// The lock keeps startRetry from creating a connection while this one is dropped, and
		// stopped stops it from making one afterwards.
		synchronized (this) {
			if (null != appConnection) {
				appConnection.disconnect();
				appConnection = null;
			}
		}
	}

	///////////////////////////////////////// SessionBase /////////////////////////////////////////
	@Override
	protected void startRetry() {
		super.startRetry();
		synchronized (this) {
			// No new connection is made while stopped, while one exists, or without a user.
			if (stopped || null != appConnection || null == sessionUser) {
				return;
			}
			// serverUrl follows the current user's t2dServer each time a connection is created.
			serverUrl = sessionUser.t2dServer;
			// One client id for the whole app: T2D and tchat share the MQTT connection of a host, which
			// only listens on C/<the first client id>.
			String clientId = AppConfig.getClientId(AppConfig.application, null, 1);
			Logger.debug("T2DConnection # startRetry # create connection, appId: " + appId + "; server: " + serverUrl + "; clientId: " + clientId);
			appConnection = SocketConnectionFactory.createConnection(appId, sessionUser.currentUserInfo, clientId, serverUrl, "", "", this);
			if (null != appConnection) {
				appConnection.connect();
			}
		}
	}

	@Override
	protected void roomConnect() {
		super.roomConnect();
		if (null == sessionUser) {
			return;
		}
		// A new login clears the logged-in flag and the count of unconfirmed keep-alives before
		// sending.
		loggedIn = false;
		unconfirmKeepAliveCount = 0;
		// The order must match remoteLogin: siteid, userid, credential, machineid, version,
		// status. sessionUser.email fills the credential slot.
		String[] params = new String[] { sessionUser.siteId, sessionUser.currentUserInfo, sessionUser.email,
				sessionUser.machineId, sessionUser.version, String.valueOf(sessionUser.loginStatus) };
		if (publishMessage("remoteLogin", params, true)) {
			// Status 4 is set only if the login was published. Otherwise the status stays as it
			// was.
			updateStatus(4);
		}
	}

	/**
	 * Synchronized like startRetry(): a new connection reports its first state on the thread that makes it,
	 * inside startRetry(), and later ones on the MQTT thread, which must not overtake it.
	 */
	@Override
	public synchronized void onStateChanged(int status) {
		super.onStateChanged(status);
		// Status 0 means the connection dropped, so loggedIn is cleared and the listener hears 0.
		if (status == 0) {
			loggedIn = false;
			reportNetworkStatus(0);
		}
	}

	@Override
	protected void notifyState(int status) {
		Logger.debug("T2DConnection # notifyState # status: " + status + "; connectionStatus: " + connectionStatus);
		try {
			switch (status) {
				case 2: // logged in; run() repeats this on every check
					reportNetworkStatus(2);
					keepAlive();
					break;
				case 10081: // connecting
				case 10082: // connected again, the login follows
					reportNetworkStatus(1);
					break;
				case 10083: // the connection or the login timed out
					reportNetworkStatus(0);
					// Only the first timeout after requestLogin reports the failed login. Later
					// timeouts only update the network status.
					if (loginPending) {
						loginPending = false;
						listener.onConnectResult(false, "10000");
					}
					// With connectionStatus 7, the login is sent again on the same connection
					// after a timeout.
					if (connectionStatus == 7) {
						roomConnect();
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void dispatchMethod(String method, JSONArray params) {
		super.dispatchMethod(method, params);
		try {
			if ("remoteLoginResult".equals(method)) {
				handleLoginResult(params);
			} else if ("remoteRegainResult".equals(method)) {
				// A failed regain leaves loggedIn and the status unchanged, but the listener still
				// gets the result.
				boolean success = params.optBoolean(0, false);
				if (success) {
					loggedIn = true;
					updateStatus(2);
				}
				listener.onRegainResult(success, params.optInt(1, 0), params.optString(2, null));
			} else if ("remoteUserCode".equals(method)) {
				listener.onUserCode(params.optString(0, null), params.optLong(1, 0L));
			} else if ("remoteNotifyUserList".equals(method)) {
				// users may arrive as a JSON array or as its text. The text is parsed, and a
				// missing value gives an empty list.
				JSONArray array = params.optJSONArray(1);
				if (null == array) {
					array = new JSONArray(params.optString(1, "[]"));
				}
				ArrayList<String> users = new ArrayList<String>();
				for (int i = 0; i < array.length(); i++) {
					users.add(array.optString(i, null));
				}
				// updatetype defaults to true, sendkey to 0 and total to the number of users
				// received.
				listener.onUserList(params.optString(0, ""), users, params.optBoolean(2, true),
						params.optInt(3, 0), params.optInt(4, users.size()));
			} else if ("remoteNotifyUserChat".equals(method)) {
				listener.onUserChat(params.optString(0, null), params.optString(1, null),
						params.optString(2, null), params.optString(3, null));
			} else if ("remoteNotifyUserChanged".equals(method)) {
				listener.onUserChanged(params.optString(0, null), params.optString(1, null));
			} else if ("remoteNotifyTransferSession".equals(method)) {
				listener.onNotifyTransferSession(params.optString(0, null), params.optString(1, null),
						params.optString(2, null), params.optInt(3, 0), params.optString(4, null),
						params.optString(5, null));
			} else if ("remoteNotifyMessageChannel".equals(method)) {
				listener.onNotifyMessageChannel(params.optInt(0, 0), params.optString(1, null), params.optString(2, null));
			} else if ("remoteNotifyTransferUserList".equals(method)) {
				// The parser gets 0 as its first argument, not the type from params[0].
				listener.onNotifyTransferUserList(params.optInt(0, 0),
						JsonParser.parseTransferPlatforms(0, params.optString(1, null)));
			} else if ("remoteNotifyTransferGroup".equals(method)) {
				listener.onNotifyTransferGroup(params.optInt(0, 0));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("T2DConnection # dispatchMethod # method: " + method + "; exception: " + e.toString());
		}
	}

	private void handleLoginResult(JSONArray params) {
		boolean success = params.optBoolean(0, false);
		String userInfo = params.optString(1, null);
		String failedReasonId = params.optString(2, "");
		Logger.debug("T2DConnection # handleLoginResult # success: " + success + "; reason: " + failedReasonId);
		// Any login result ends the pending state, so a later timeout does not report this login
		// again.
		loginPending = false;
		if (success) {
			loggedIn = true;
			updateStatus(2);
			reportNetworkStatus(2);
		} else {
			// A refused login is not retried: the checks stop and the connection is closed until
			// the next requestLogin.
			loggedIn = false;
			stop();
			resetConnection();
			reportNetworkStatus(0);
		}
		// The listener hears the result only after the flags, the status and the connection are
		// settled.
		listener.onLoginResult(success, userInfo, failedReasonId);
	}

	private void keepAlive() {
		long now = System.currentTimeMillis();
		// Called on every status-2 check. Calls at 0 s, 10 s and 31 s send only at 0 s and 31 s.
		if (now - lastKeepAliveTime < KEEP_ALIVE_INTERVAL) {
			return;
		}
		lastKeepAliveTime = now;
		sendKeepAlive();
		if (connectionStatus == 8) {
			// The previous keep-alive was never confirmed: drop the connection; run() makes a new
			// one through startRetry().
			loggedIn = false;
			reportNetworkStatus(0);
			resetConnection();
			return;
		}
		// Reached only from notifyState(2), that is, after a login.
		publishMessage("remoteKeepAlive", new String[] { sessionUser.siteId, sessionUser.currentUserInfo }, true);
	}

	private void reportNetworkStatus(int status) {
		// Repeated states are dropped, so the listener hears each change once.
		if (networkStatus == status) {
			return;
		}
		networkStatus = status;
		if (null != listener) {
			listener.onNetworkConnectStatus(status);
		}
	}
}
