package standin.mall;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import standin.chat.ChatBackend;
import standin.chat.Json;
import standin.chat.T2dService;

/**
 * Stand-in, not part of the app: the online mall's server for the seller app, a plain-JVM program. HTTPS on
 * 127.0.0.1:443 for the mall's four host names (stubs/hosts: s.mall.example, s.shop.example, s.store.example,
 * api.store.example), from its own small data: one seller (login name seller1, password pass123, chat site
 * kf_1000) with a shop, its goods, orders and refund/return requests; every figure is counted from them.
 * <ul>
 * <li>POST /mobile/index.php?act=seller_api&amp;op=login (a form body: username, password, sign =
 * md5(username+password)) issues a session id; op=index (sessionid) answers the shop's figures and services, 1002 for an unknown
 * session; op=seller_app_logout (seller_id, seller_name, sign = md5(seller_id+seller_name)) ends the seller's
 * sessions; op=checknewversion (typevalue, version) answers the APK's URL when a newer version exists.
 * Answers are {"code":200,"message":"...","data":...}; other codes carry the reason in "message".</li>
 * <li>Pages: /wap/tmpl/store.html?store_id= (the shop's page), act=seller_center&amp;op=logout (ends the web
 * session, then a redirect to op=login), op=login (the login page), any other seller page (a plain page with a
 * title; without a valid sessionid a redirect to op=login&amp;refererurl=&lt;its path&gt;), /data/upload/*.png
 * (a small picture).</li>
 * </ul>
 * A buyer, for tests {@link #placeOrder}, for a person /buyer/order?seller= (a new unpaid order). Run by tests through {@link #start()}, by a person
 * through {@link #main} (as root, or with the right to bind port 443).
 */
public class MallServer {

	static final String LATEST_VERSION = "1.1";

	static class Seller {
		String loginName, password, userId, name, tel, shopId, shopName, siteId;
		final Map<String, String> goods = new LinkedHashMap<>(); // goods name -> online | offline | lockup
		final List<String> orders = new ArrayList<>(); // order states: new, pay, send, success, cancel
		final List<String> refunds = new ArrayList<>(); // money-pre, money-after, goods-pre, goods-after
	}

	private static final Map<String, Seller> sellers = new HashMap<>();
	private static final Map<String, Seller> sessions = new HashMap<>();
	private static HttpsServer server;

	static {
		Seller s = new Seller();
		s.loginName = "seller1";
		s.password = "pass123";
		s.userId = "1001";
		s.name = "卡德里奥旗舰店";
		s.tel = "13800000001";
		s.shopId = "8";
		s.shopName = "卡德里奥旗舰店";
		s.siteId = "kf_1000";
		for (String g : new String[] { "羊毛围巾", "真丝衬衫", "亚麻长裤", "皮质手袋", "棉麻外套" })
			s.goods.put(g, "online");
		s.goods.put("羽绒背心", "offline");
		s.goods.put("针织帽", "offline");
		s.goods.put("仿品腰带", "lockup");
		for (String o : new String[] { "new", "new", "pay", "send", "send", "send", "success", "success", "success", "success" })
			s.orders.add(o);
		s.refunds.add("money-pre");
		s.refunds.add("goods-pre");
		s.refunds.add("goods-pre");
		sellers.put(s.loginName, s);
	}

	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		server = standin.Listener.https(443);
		server.createContext("/", MallServer::handle);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("mall stand-in on https://127.0.0.1:443 (s.mall.example, s.shop.example, s.store.example, api.store.example)");
	}

	/** A buyer places an order in the seller's shop: it waits for payment. */
	public static synchronized void placeOrder(String loginName) {
		sellers.get(loginName).orders.add("new");
	}

	/** Whether the seller has a session (logged in through the app and not logged out). */
	public static synchronized boolean loggedIn(String loginName) {
		return sessions.containsValue(sellers.get(loginName));
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = ChatBackend.params(ex.getRequestURI().getRawQuery());
			String path = ex.getRequestURI().getPath();
			String act = q.getOrDefault("act", ""), op = q.getOrDefault("op", "");
			synchronized (MallServer.class) {
				if (path.equals("/buyer/order") && sellers.containsKey(q.get("seller"))) {
					placeOrder(q.get("seller"));
					send(ex, 200, "application/json; charset=utf-8", Json.write(answer(200, "下单成功", null)).getBytes(StandardCharsets.UTF_8));
				} else if (path.endsWith(".png")) {
					send(ex, 200, "image/png", picture(path));
				} else if (act.equals("seller_api")) {
					// The login's fields come in the form body, the other calls' in the query.
					Map<String, String> form = ChatBackend.params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
					send(ex, 200, "application/json; charset=utf-8", Json.write(api(op, op.equals("login") ? form : q)).getBytes(StandardCharsets.UTF_8));
				} else {
					page(ex, path, act, op, q);
				}
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Map<String, Object> api(String op, Map<String, String> q) throws Exception {
		switch (op) {
		case "login": {
			Seller s = sellers.get(q.getOrDefault("username", ""));
			if (s == null || !s.password.equals(q.get("password")))
				return answer(1001, "用户名或密码错误", null);
			if (!T2dService.md5(q.get("username") + q.get("password")).equals(q.get("sign")))
				return answer(1003, "签名错误", null);
			String sessionId = UUID.randomUUID().toString().replace("-", "");
			sessions.put(sessionId, s);
			Map<String, Object> d = new LinkedHashMap<>();
			d.put("userid", s.userId);
			d.put("username", s.name);
			d.put("touxiang", "https://s.shop.example/data/upload/avatar/" + s.userId + ".png");
			d.put("sessionid", sessionId);
			d.put("tel", s.tel);
			d.put("shopid", s.shopId);
			d.put("store_robot", Map.of("site_id", s.siteId));
			return answer(200, "登录成功", d);
		}
		case "index": {
			Seller s = sessions.get(q.getOrDefault("sessionid", ""));
			if (s == null)
				return answer(1002, "登录已失效，请重新登录", null);
			Map<String, Object> d = new LinkedHashMap<>();
			d.put("username", s.name);
			d.put("touxiang", "https://s.shop.example/data/upload/avatar/" + s.userId + ".png");
			d.put("sell_count", count(s.goods.values(), "online"));
			d.put("store_count", count(s.goods.values(), "offline"));
			d.put("off_count", count(s.goods.values(), "lockup"));
			String[] orderStates = { "pay_count", "new", "deliver_count", "pay", "shipped_count", "send",
					"completed_count", "success", "canceled_count", "cancel", "premoney_count", "money-pre",
					"aftermoney_count", "money-after", "pregoods_count", "goods-pre", "aftergoods_count", "goods-after" };
			for (int i = 0; i < orderStates.length; i += 2)
				d.put(orderStates[i], count(i < 10 ? s.orders : s.refunds, orderStates[i + 1]));
			d.put("store_robot", Map.of("site_id", s.siteId));
			List<Object> services = new ArrayList<>();
			String[][] tiles = { { "发布商品", "publish", "https://s.shop.example/mobile/index.php?act=seller_center&op=seller_goods&state=add" },
					{ "店铺装修", "decorate", "https://s.shop.example/mobile/index.php?act=sellerwap_store&op=decoration" },
					{ "促销活动", "promotion", "https://s.shop.example/mobile/index.php?act=sellerwap_promotion&op=list" },
					{ "评价管理", "evaluate", "https://s.shop.example/mobile/index.php?act=sellerwap_evaluate&op=list" } };
			for (String[] t : tiles)
				services.add(Map.of("title", t[0], "imageurl", "https://s.shop.example/data/upload/service/" + t[1] + ".png", "url", t[2]));
			d.put("services", services);
			return answer(200, "", d);
		}
		case "seller_app_logout": {
			String id = q.getOrDefault("seller_id", ""), name = q.getOrDefault("seller_name", "");
			if (!T2dService.md5(id + name).equals(q.get("sign")))
				return answer(1003, "签名错误", null);
			sessions.values().removeIf(s -> s.userId.equals(id) && s.name.equals(name));
			return answer(200, "退出成功", null);
		}
		case "checknewversion":
			if ("android".equals(q.get("typevalue")) && newer(LATEST_VERSION, q.getOrDefault("version", "")))
				return answer(200, "有新版本", "https://api.store.example/download/bdyc-" + LATEST_VERSION + ".apk");
			return answer(1004, "当前已是最新版本", null);
		default:
			return answer(1005, "未知接口 " + op, null);
		}
	}

	private static void page(HttpExchange ex, String path, String act, String op, Map<String, String> q) throws IOException {
		Seller s = sessions.get(q.getOrDefault("sessionid", ""));
		String host = ex.getRequestHeaders().getFirst("Host");
		if (act.equals("seller_center") && op.equals("logout")) {
			sessions.remove(q.getOrDefault("sessionid", ""));
			redirect(ex, "https://" + host + "/mobile/index.php?act=seller_center&op=login");
			return;
		}
		StringBuilder body = new StringBuilder();
		String title;
		if (path.equals("/wap/tmpl/store.html")) {
			Seller shop = null;
			for (Seller x : sellers.values())
				if (x.shopId.equals(q.get("store_id")))
					shop = x;
			if (shop == null) {
				send(ex, 404, "text/html; charset=utf-8", html("店铺不存在", "").getBytes(StandardCharsets.UTF_8));
				return;
			}
			title = shop.shopName;
			int i = 0;
			for (Map.Entry<String, String> g : shop.goods.entrySet())
				if (g.getValue().equals("online"))
					body.append("<p><a href=\"https://s.store.example/wap/tmpl/product_detail.html?goods_id=").append(++i)
							.append("\">").append(g.getKey()).append("</a></p>");
		} else if (op.equals("login") || path.startsWith("/wap/tmpl/member/")) {
			title = op.equals("login") ? "商家登录" : "会员";
		} else if (path.equals("/mobile/index.php") && (act.startsWith("seller") || act.isEmpty())) {
			if (s == null) {
				String referer = path + "?" + ex.getRequestURI().getRawQuery().replaceAll("&?sessionid=[^&]*", "");
				redirect(ex, "https://s.mall.example/mobile/index.php?act=seller_center&op=login&refererurl="
						+ URLEncoder.encode(referer, StandardCharsets.UTF_8));
				return;
			}
			title = s.shopName + " - " + act + (op.isEmpty() ? "" : "/" + op);
		} else {
			title = host + path;
		}
		send(ex, 200, "text/html; charset=utf-8", html(title, body.toString()).getBytes(StandardCharsets.UTF_8));
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1>" + body + "</body></html>";
	}

	private static byte[] picture(String path) throws IOException {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
		for (int x = 0; x < 48; x++)
			for (int y = 0; y < 48; y++)
				image.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Map<String, Object> answer(int code, String message, Object data) {
		Map<String, Object> a = new LinkedHashMap<>();
		a.put("code", code);
		a.put("message", message);
		a.put("data", data);
		return a;
	}

	private static int count(Iterable<String> items, String what) {
		int n = 0;
		for (String i : items)
			n += i.equals(what) ? 1 : 0;
		return n;
	}

	/** Whether version a is newer than b (dotted numbers). */
	static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i]) : 0;
			int r = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
			if (p != r)
				return p > r;
		}
		return false;
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		send(ex, 302, "text/html", new byte[0]);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
