package standin.chat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.chat.ChatBackend.Peer;

/**
 * Stand-in, not part of the app: the chat backend's T2D service, the merchant's side of the customer-service
 * chat (app "t2d" on the router, cn.xiaoneng.t2d.session.connection.T2DConnection on the app's side), from its
 * own small data: site {@value #SITE} with two merchants, seller1 / pass123 (the mall's account) and a
 * colleague seller2 / pass456, and the site's visitors.
 * <ul>
 * <li>remoteLogin [site, userid, credential, machineid, version, status]: the credential must be the lowercase
 * hex md5 of userid + password + machineid; answers remoteLoginResult [true, customer, ""] then remoteUserCode
 * and the visitor list, or [false, "", reason].</li>
 * <li>remoteKeepAlive (echoed), remoteLogout, remoteUserRegain, remoteUpdateUserInfo [site, userid,
 * {"status":1|3|4}] (answered with remoteNotifyUserChanged), remoteRequestTransferUserList [site, userid, type]
 * (answered with remoteNotifyTransferUserList [type, the site's other merchants]), remoteUserManager [site, userid,
 * action, visitorid] (kept in the merchant's blacklist: visitor id → action, 1 = blacklisted; see {@link #blacklist}).</li>
 * <li>Visitors, for tests as methods and for a person as HTTP paths: {@link #visitorArrives} =
 * /visitor/arrive?name=&city= (answers the visitor id; the merchants get the recent-visitor list),
 * {@link #visitorLeaves} = /visitor/leave?id= (the merchants get the visitor changed, status 0),
 * {@link #visitorAsks} = /visitor/ask?id=&amp;text= (a visitor's message before any chat: the merchants get
 * remoteNotifyUserChat; the chat's history keeps it). The merchants also get the number of such messages waiting, of the visitors still there
 * (remoteNotifyMessageChannel [200, {"num":n}, site]), at login and whenever it changes.</li>
 * </ul>
 * {@link #push} sends any other T2D push to a merchant who is logged in; {@link #transfer} moves a visitor to
 * another merchant (the service desk's transfer of a chat).
 */
public class T2dService {

	public static final String SITE = "kf_1000";
	public static final String MARK = "_ISME9754_T2D_";
	public static final String WRONG_PASSWORD = "用户名或密码错误";
	public static final String NO_SITE = "网站不存在";
	/** The id of the site's one transfer group (see {@link #transferList}). */
	public static final String GROUP = "1";

	static class Merchant {
		final String userId;
		final String login;
		final String password;
		final String nickname;
		/** 0 offline, 1 online, 3 busy, 4 away */
		int status = 0;
		Peer peer;
		/** Visitor id → the last user manager action on the visitor. */
		final Map<String, Integer> blacklist = new LinkedHashMap<String, Integer>();

		Merchant(String login, String password, String nickname) {
			this.userId = SITE + MARK + login;
			this.login = login;
			this.password = password;
			this.nickname = nickname;
		}
	}

	static class Visitor {
		final String id;
		final String name;
		final String city;
		int status = 1;
		long time = System.currentTimeMillis();
		/** Messages sent through T2D (before any chat) that wait for the merchant. */
		int waiting = 0;
		/** The merchant the visitor's chat was transferred to, who alone lists the visitor; null: every merchant. */
		String merchantId;

		Visitor(String id, String name, String city) {
			this.id = id;
			this.name = name;
			this.city = city;
		}
	}

	private final ChatBackend backend;
	private final Map<String, Merchant> merchants = new LinkedHashMap<String, Merchant>();
	private final Map<String, Visitor> visitors = new LinkedHashMap<String, Visitor>();
	private int sendKey = 0;
	private int userCode = 0;

	T2dService(ChatBackend backend) {
		this.backend = backend;
		for (Merchant merchant : new Merchant[] { new Merchant("seller1", "pass123", "小美"), new Merchant("seller2", "pass456", "小林") }) {
			merchants.put(merchant.userId, merchant);
		}
		backend.onRpc("t2d", "remoteLogin", this::login);
		backend.onRpc("t2d", "remoteKeepAlive", (peer, p) -> peer.send("remoteKeepAlive", p.toArray()));
		backend.onRpc("t2d", "remoteLogout", (peer, p) -> logout(peer, arg(p, 1)));
		backend.onRpc("t2d", "remoteUserRegain", this::regain);
		backend.onRpc("t2d", "remoteUpdateUserInfo", this::updateUserInfo);
		backend.onRpc("t2d", "remoteUserManager", this::userManager);
		backend.onRpc("t2d", "remoteRequestTransferUserList", (peer, p) -> peer.send("remoteNotifyTransferUserList",
				Integer.parseInt(arg(p, 2)), Json.write(transferList(arg(p, 1)))));
		backend.route("/visitor/arrive", (exchange, q) -> ChatBackend.reply(exchange, 200, ChatBackend.TEXT,
				visitorArrives(q.getOrDefault("name", "访客"), q.getOrDefault("city", ""))));
		backend.route("/visitor/ask", (exchange, q) -> ChatBackend.reply(exchange, visitorAsks(q.get("id"), q.getOrDefault("text", "")) ? 200 : 404,
				ChatBackend.TEXT, q.get("id") + ""));
		backend.route("/visitor/leave", (exchange, q) -> ChatBackend.reply(exchange, visitorLeaves(q.get("id")) ? 200 : 404,
				ChatBackend.TEXT, q.get("id") + ""));
	}

	/** A site id the backend has, or an id under it (kf_1000_...). */
	public boolean hasSite(String siteId) {
		return null != siteId && (siteId.equals(SITE) || siteId.startsWith(SITE + "_"));
	}

	/** A merchant's status: 0 while not logged in. */
	public synchronized int status(String userId) {
		Merchant merchant = merchants.get(userId);
		return null == merchant ? 0 : merchant.status;
	}

	/** Sends a T2D push to a merchant who is logged in; false if they aren't. */
	public synchronized boolean push(String userId, String method, Object... params) {
		Merchant merchant = merchants.get(userId);
		if (null == merchant || null == merchant.peer) {
			return false;
		}
		merchant.peer.send(method, params);
		return true;
	}

	/** The merchants' user manager actions on a visitor: merchant id → action. */
	public synchronized Map<String, Integer> blacklist(String visitorId) {
		Map<String, Integer> actions = new LinkedHashMap<String, Integer>();
		for (Merchant merchant : merchants.values()) {
			if (merchant.blacklist.containsKey(visitorId)) {
				actions.put(merchant.userId, merchant.blacklist.get(visitorId));
			}
		}
		return actions;
	}

	/** A visitor comes to the site: the logged-in merchants get the recent-visitor list. Returns the visitor id. */
	public synchronized String visitorArrives(String name, String city) {
		Visitor visitor = new Visitor(SITE + "_ISME9754_guest" + (visitors.size() + 1), name, city);
		visitors.put(visitor.id, visitor);
		sendKey++;
		for (Merchant merchant : merchants.values()) {
			sendVisitors(merchant);
		}
		return visitor.id;
	}

	/** A visitor's name, or the id for an unknown visitor. */
	public synchronized String visitorName(String visitorId) {
		Visitor visitor = visitors.get(visitorId);
		return null == visitor ? visitorId : visitor.name;
	}

	/** A visitor leaves: the logged-in merchants get the visitor changed to status 0. False for an unknown id. */
	public synchronized boolean visitorLeaves(String visitorId) {
		Visitor visitor = null == visitorId ? null : visitors.get(visitorId);
		if (null == visitor) {
			return false;
		}
		visitor.status = 0;
		visitor.time = System.currentTimeMillis();
		visitor.waiting = 0;
		for (Merchant merchant : merchants.values()) {
			push(merchant.userId, "remoteNotifyUserChanged", visitor.id, guest(visitor));
			sendWaiting(merchant);
		}
		return true;
	}

	/** A visitor on the site writes to the shop before any chat: the merchants get the message. False for an unknown or gone visitor. */
	public synchronized boolean visitorAsks(String visitorId, String text) {
		Visitor visitor = null == visitorId ? null : visitors.get(visitorId);
		if (null == visitor || visitor.status == 0) {
			return false;
		}
		visitor.waiting++;
		backend.tchat.visitorAsked(visitor.id, visitor.name, text);
		for (Merchant merchant : merchants.values()) {
			push(merchant.userId, "remoteNotifyUserChat", visitor.id, visitor.name, "", text);
			sendWaiting(merchant);
		}
		return true;
	}

	/**
	 * A merchant's chat with a visitor goes to another merchant of the site: type 0 to the merchant {@code target},
	 * 3 to the group {@code target} (its first merchant but the one who asks). The visitor leaves the other
	 * merchants' lists (a new recent-visitor list; the app keeps its rows when a list is empty), and the new
	 * merchant, if logged in, gets remoteNotifyTransferSession [chat session, from, "from,visitor", 0, reason, ""].
	 * Returns the new merchant's id, or null for an unknown visitor or no such other merchant.
	 */
	public synchronized String transfer(String visitorId, String fromId, int type, String target, String sessionId, String reason) {
		Visitor visitor = null == visitorId ? null : visitors.get(visitorId);
		String toId = null;
		for (Merchant merchant : merchants.values()) {
			if (null == toId && !merchant.userId.equals(fromId) && (3 == type ? GROUP.equals(target) : merchant.userId.equals(target))) {
				toId = merchant.userId;
			}
		}
		if (null == visitor || null == toId) {
			return null;
		}
		visitor.merchantId = toId;
		sendKey++;
		for (Merchant merchant : merchants.values()) {
			sendVisitors(merchant);
		}
		push(toId, "remoteNotifyTransferSession", sessionId, fromId, fromId + "," + visitorId, 0, reason, "");
		return toId;
	}

	private synchronized void login(Peer peer, List<Object> p) throws Exception {
		Merchant merchant = merchants.get(arg(p, 1));
		if (!SITE.equals(arg(p, 0))) {
			peer.send("remoteLoginResult", false, "", NO_SITE);
		} else if (null == merchant || !md5(merchant.userId + merchant.password + arg(p, 3)).equals(arg(p, 2))) {
			peer.send("remoteLoginResult", false, "", WRONG_PASSWORD);
		} else {
			String status = arg(p, 5);
			merchant.status = status.equals("3") || status.equals("4") ? Integer.parseInt(status) : 1;
			merchant.peer = peer;
			peer.send("remoteLoginResult", true, customer(merchant), "");
			peer.send("remoteUserCode", String.valueOf(++userCode), System.currentTimeMillis());
			sendVisitors(merchant);
			sendWaiting(merchant);
		}
	}

	private synchronized void logout(Peer peer, String userId) {
		Merchant merchant = merchants.get(userId);
		if (null != merchant && null != merchant.peer && merchant.peer.appId.equals(peer.appId)) {
			merchant.status = 0;
			merchant.peer = null;
		}
	}

	private synchronized void regain(Peer peer, List<Object> p) {
		Merchant merchant = merchants.get(arg(p, 1));
		if (null != merchant && merchant.status > 0) {
			merchant.peer = peer;
			peer.send("remoteRegainResult", true, merchant.status, customer(merchant));
		} else {
			peer.send("remoteRegainResult", false, 0, "");
		}
	}

	private synchronized void updateUserInfo(Peer peer, List<Object> p) {
		Merchant merchant = merchants.get(arg(p, 1));
		Object status = ((Map<?, ?>) Json.parse(arg(p, 2))).get("status");
		if (null == merchant || null == merchant.peer || !(status instanceof Long)) {
			return;
		}
		merchant.status = ((Long) status).intValue();
		push(merchant.userId, "remoteNotifyUserChanged", merchant.userId, customer(merchant));
	}

	private synchronized void userManager(Peer peer, List<Object> p) {
		Merchant merchant = merchants.get(arg(p, 1));
		if (null != merchant) {
			merchant.blacklist.put(arg(p, 3), Integer.parseInt(arg(p, 2)));
		}
	}

	private void sendVisitors(Merchant merchant) {
		List<Object> guests = new ArrayList<Object>();
		for (Visitor visitor : visitors.values()) {
			if (null == visitor.merchantId || visitor.merchantId.equals(merchant.userId)) {
				guests.add(guest(visitor));
			}
		}
		if (!guests.isEmpty()) {
			push(merchant.userId, "remoteNotifyUserList", "RECENTS", guests, true, sendKey, guests.size());
		}
	}

	/** The number of visitors' messages waiting (the message channel's type 200). */
	private void sendWaiting(Merchant merchant) {
		int waiting = 0;
		for (Visitor visitor : visitors.values()) {
			waiting += visitor.waiting;
		}
		push(merchant.userId, "remoteNotifyMessageChannel", 200, Json.write(Json.obj("num", waiting)), SITE);
	}

	private Map<String, Object> customer(Merchant merchant) {
		String query = "?siteid=" + SITE + "&userid=" + merchant.userId;
		return Json.obj("userid", merchant.userId, "username", merchant.login, "nickname", merchant.nickname,
				"externalname", merchant.nickname, "usericon", "", "groupname", "售前组", "ranks", "1",
				"age", 0, "sex", 0, "status", merchant.status, "level", 1,
				"enterinfo", Json.obj("system_url", Json.obj(
						"get_fast_reply", ChatBackend.HTTP + "/t2d/fastreply" + query,
						"get_chat_summary", ChatBackend.HTTP + "/t2d/consulttype" + query,
						"get_untreated_leavemsg_num", ChatBackend.HTTP + "/leavemsg/index.php" + query,
						"submit_chat_summary", ChatBackend.HTTP + "/t2d/summary" + query,
						"custom_smile", ChatBackend.HTTP + "/t2d/smile" + query,
						"get_visitor_source", ChatBackend.HTTP + "/t2d/visitorsource" + query),
						"infoextend", Json.obj("leftchat", 0)),
				"usersetting", Json.obj("shut", "", "cut", "", "audioOn", 1, "forceOpenWindow", 0,
						"lastReceiveMsgType", 0, "tip", 1));
	}

	private static Map<String, Object> guest(Visitor visitor) {
		return Json.obj("userid", visitor.id, "username", visitor.name, "usertype", "0", "age", 0, "sex", 0,
				"status", visitor.status, "level", 0, "isreport", 0, "updaterecenttime", visitor.time,
				"usertrail", Json.obj("province", "", "city", visitor.city, "source", "app"));
	}

	/** The site with one group of its merchants, but the one who asks. */
	private synchronized List<Object> transferList(String userId) {
		List<Object> users = new ArrayList<Object>();
		for (Merchant merchant : merchants.values()) {
			if (!merchant.userId.equals(userId)) {
				users.add(Json.obj("userid", merchant.userId, "username", merchant.login, "usericon", "",
						"nickname", merchant.nickname, "externalname", merchant.nickname, "userload", "0",
						"usertotalrate", "0", "status", merchant.status));
			}
		}
		Map<String, Object> group = Json.obj("groupid", GROUP, "groupname", "售前组", "grouptotalrate", "0",
				"groupload", "0", "usernum", users.size(), "userlist", users);
		List<Object> sites = new ArrayList<Object>();
		sites.add(Json.obj("siteid", SITE, "sitename", "示例商城", "groups", List.of(group)));
		return sites;
	}

	private static String arg(List<Object> params, int i) {
		return i < params.size() && null != params.get(i) ? String.valueOf(params.get(i)) : "";
	}

	public static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
