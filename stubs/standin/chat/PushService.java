package standin.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in, not part of the app: the push server's HTTP under /thirdpush/ (the server info's
 * {@code xpushthirdpush}), which the app's vendor channels call (cn.xiaoneng.xpush.huawei.HuaweiPushHelper,
 * xiaomi.XiaomiPushHelper), from its own small data: each merchant's push right (a paid service: every one has
 * run out, and only a test's own call gives one, {@link #grant}) and the devices registered.
 * <ul>
 * <li>/thirdpush/login?userid=&amp;clientid=&amp;msgversion=&amp;devicetype=&amp;lastchattime= registers the
 * device (kept: {@link #logins}; a device is a userid and clientid) and answers {"expire":true|false}, whether
 * the merchant's push right has run out; 404 for a user the site doesn't have.</li>
 * <li>/thirdpush/badge?userid=&amp;settingid= clears the unread badge of the chat with that visitor (settingid)
 * on the merchant's devices (kept: {@link #badgesCleared}); 404 for a user with no device registered.</li>
 * <li>/thirdpush/devices?userid= lists the devices registered for the merchant, each its last login (JSON),
 * for a person.</li>
 * </ul>
 */
public class PushService {

	private final Map<String, Long> rights = new LinkedHashMap<String, Long>();
	/** userid → the logins of the merchant's devices (each its query), in order. */
	private final Map<String, List<Map<String, String>>> logins = new LinkedHashMap<String, List<Map<String, String>>>();
	private final Map<String, List<String>> badges = new LinkedHashMap<String, List<String>>();

	PushService(ChatBackend backend) {
		rights.put(T2dService.SITE + T2dService.MARK + "seller1", 0L);
		rights.put(T2dService.SITE + T2dService.MARK + "seller2", 0L);
		backend.route("/thirdpush/login", (exchange, q) -> {
			Boolean expire = login(q);
			ChatBackend.reply(exchange, null == expire ? 404 : 200, ChatBackend.JSON,
					null == expire ? "{}" : Json.write(Json.obj("expire", expire)));
		});
		backend.route("/thirdpush/badge", (exchange, q) -> {
			boolean cleared = clearBadge(q.get("userid"), q.get("settingid"));
			ChatBackend.reply(exchange, cleared ? 200 : 404, ChatBackend.JSON,
					cleared ? Json.write(Json.obj("userid", q.get("userid"), "settingid", q.get("settingid"), "badge", 0)) : "{}");
		});
		backend.route("/thirdpush/devices", (exchange, q) -> ChatBackend.reply(exchange, 200, ChatBackend.JSON,
				Json.write(devices(q.get("userid")))));
	}

	/** Gives a merchant of the site a push right until the given time (only tests call it). */
	public synchronized void grant(String userId, long until) {
		rights.put(userId, until);
	}

	/** The logins of a merchant's devices, in order, each its query (clientid, devicetype, msgversion, lastchattime). */
	public synchronized List<Map<String, String>> logins(String userId) {
		return new ArrayList<Map<String, String>>(logins.getOrDefault(userId, new ArrayList<Map<String, String>>()));
	}

	/** The devices registered for a merchant: the last login of each clientid. */
	public synchronized List<Map<String, String>> devices(String userId) {
		Map<String, Map<String, String>> last = new LinkedHashMap<String, Map<String, String>>();
		for (Map<String, String> login : logins(userId)) {
			last.put(login.get("clientid"), login);
		}
		return new ArrayList<Map<String, String>>(last.values());
	}

	/** The visitors (settingids) whose badge the merchant's devices have cleared, in order. */
	public synchronized List<String> badgesCleared(String userId) {
		return new ArrayList<String>(badges.getOrDefault(userId, new ArrayList<String>()));
	}

	/** Registers the device; whether the merchant's right has run out, or null for an unknown user. */
	private synchronized Boolean login(Map<String, String> query) {
		Long until = rights.get(query.get("userid"));
		if (null == until || null == query.get("clientid")) {
			return null;
		}
		logins.computeIfAbsent(query.get("userid"), k -> new ArrayList<Map<String, String>>())
				.add(new LinkedHashMap<String, String>(query));
		return until < System.currentTimeMillis();
	}

	private synchronized boolean clearBadge(String userId, String settingId) {
		if (devices(userId).isEmpty() || null == settingId) {
			return false;
		}
		badges.computeIfAbsent(userId, k -> new ArrayList<String>()).add(settingId);
		return true;
	}
}
