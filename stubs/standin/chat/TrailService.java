package standin.chat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in, not part of the app: the chat backend's trail service (the server info's trailserver), from its own
 * small data: the pages each visitor of the site viewed.
 * <ul>
 * <li>A page view as the visitor's SDK records it (cn.xiaoneng.client.XnSdkCore.startTrack): GET or POST
 * /userinfo.php?action=save&amp;siteid=&amp;uid=&amp;ttl=&amp;url=&amp;ref=&amp;ts=&amp;device=&amp;apiVersion=&amp;orderid=
 * (400 for another site or no uid). For tests {@link #visitorViews}, for a person
 * /visitor/view?id=&amp;title=&amp;url=&amp;ref=.</li>
 * <li>A visitor's trail, as the chat screen's visitor popup reads it (cn.xiaoneng.tchatui.uiutils.TrailJsonParser):
 * GET /userinfo.php?action=get&amp;siteid=&amp;uid= → a JSON array of the views, oldest first: {pagetitle, pageurl,
 * source, visitday (yyyy-MM-dd), pvtime (HH:mm:ss), pvtimestamp (ms), ip, device, system, browser, timeslong (the
 * time on the page: until the next view, or until now), orderid}; [] for a visitor without views.</li>
 * </ul>
 */
public class TrailService {

	private final ChatBackend backend;
	/** site + "/" + visitor id → the visitor's views, oldest first */
	private final Map<String, List<Map<String, Object>>> views = new LinkedHashMap<String, List<Map<String, Object>>>();

	TrailService(ChatBackend backend) {
		this.backend = backend;
		backend.route("/userinfo.php", (exchange, q) -> {
			String site = q.getOrDefault("siteid", ""), uid = q.getOrDefault("uid", "");
			if ("get".equals(q.get("action"))) {
				ChatBackend.reply(exchange, 200, ChatBackend.JSON, Json.write(trail(site, uid)));
			} else {
				String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
				boolean saved = "save".equals(q.get("action")) && save(site, uid, q.getOrDefault("ttl", ""), q.getOrDefault("url", ""),
						q.getOrDefault("ref", ""), q.getOrDefault("ts", ""), ip, q.getOrDefault("device", ""),
						"Android " + q.getOrDefault("apiVersion", ""), q.getOrDefault("orderid", ""));
				ChatBackend.reply(exchange, saved ? 200 : 400, ChatBackend.JSON, Json.write(Json.obj("result", saved ? 1 : 0)));
			}
		});
		backend.route("/visitor/view", (exchange, q) -> ChatBackend.reply(exchange, visitorViews(q.getOrDefault("id", ""),
				q.getOrDefault("title", ""), q.getOrDefault("url", ""), q.getOrDefault("ref", "")) ? 200 : 400, ChatBackend.TEXT, ""));
	}

	/** A visitor of the site views a page in the app, coming from {@code source}; false without a visitor id. */
	public boolean visitorViews(String visitorId, String title, String url, String source) {
		return save(T2dService.SITE, visitorId, title, url, source, "", "127.0.0.1", "Android", "Android", "");
	}

	private synchronized boolean save(String site, String uid, String title, String url, String source, String ts, String ip,
			String device, String system, String orderId) {
		if (!backend.t2d.hasSite(site) || uid.isEmpty()) {
			return false;
		}
		long time = ts.matches("\\d{13}") ? Long.parseLong(ts) : System.currentTimeMillis();
		views.computeIfAbsent(site + "/" + uid, key -> new ArrayList<Map<String, Object>>()).add(Json.obj("pagetitle", title,
				"pageurl", url, "source", source, "visitday", new SimpleDateFormat("yyyy-MM-dd").format(new Date(time)),
				"pvtime", new SimpleDateFormat("HH:mm:ss").format(new Date(time)), "pvtimestamp", String.valueOf(time),
				"ip", ip, "device", device, "system", system, "browser", "App", "timeslong", "", "orderid", orderId));
		return true;
	}

	private synchronized List<Map<String, Object>> trail(String site, String uid) {
		List<Map<String, Object>> trail = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> seen = views.getOrDefault(site + "/" + uid, new ArrayList<Map<String, Object>>());
		for (int i = 0; i < seen.size(); i++) {
			Map<String, Object> view = new LinkedHashMap<String, Object>(seen.get(i));
			long until = i + 1 < seen.size() ? Long.parseLong((String) seen.get(i + 1).get("pvtimestamp")) : System.currentTimeMillis();
			view.put("timeslong", (until - Long.parseLong((String) view.get("pvtimestamp"))) / 1000 + "秒");
			trail.add(view);
		}
		return trail;
	}
}
