package standin.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.chat.ChatBackend.Peer;

/**
 * Stand-in, not part of the app: the chat backend's service desk, the merchant's tools in a chat with a visitor,
 * from its own small data.
 * <ul>
 * <li>The phrase book: GET /t2d/fastreply?siteid=&amp;userid= (the address the T2D login names get_fast_reply;
 * the app keeps the answer as a file at login): {@code <replymessage><group id name><label id>【title】text</label>
 * ...</group>...</replymessage>}; 404 for a userid that is no merchant of the site.</li>
 * <li>The consultation types: GET /t2d/consulttype?siteid=&amp;userid= (get_chat_summary): {@code <consulttype>}
 * with nested {@code <group id name>} (sub-groups before labels) and {@code <label id>name</label>}; 404 likewise.</li>
 * <li>A chat's summary, which the merchant files in the chat as a system message {@code <msg type="5"><msgtype>4
 * </msgtype><content>{"consulttypes":[label id],"remarks":""}</content></msg>}: {@link #summary} reads the types'
 * names. (The app never calls submit_chat_summary.)</li>
 * <li>A transfer: remoteTransferSession [type (0 to a merchant, 3 to a group), uid, tchat client id, target id,
 * reason, ""] on the chat's tchat connection. The T2D service moves the visitor ({@link T2dService#transfer}) and
 * the chat's merchant gets remoteNotifyTransferAction [type, "", 1 done or 2 refused, the new merchant (or the
 * target), session id, reason, ""]. {@link #agent} names the merchant a visitor went to.</li>
 * <li>For a person: /desk/chat?id=&lt;visitor id&gt; (JSON: agent, summary, blacklist: merchant id → action).</li>
 * </ul>
 */
public class ServiceDesk {

	private static final Pattern SUMMARY = Pattern.compile("(?s)<msgtype>4</msgtype>\\s*<content>(.*?)</content>");

	private final ChatBackend backend;
	/** The consultation types' labels, id → name. */
	private final Map<String, String> labels = new LinkedHashMap<String, String>();
	private final String consultTypes;
	private final String phrases;
	/** Visitor id → the merchant the visitor's chat was transferred to. */
	private final Map<String, String> agents = new LinkedHashMap<String, String>();

	ServiceDesk(ChatBackend backend) {
		this.backend = backend;
		consultTypes = "<consulttype>"
				+ group("1", "售前", group("11", "价格", label("111", "询价"), label("112", "优惠")),
						group("12", "物流", label("121", "运费"), label("122", "时效")), label("13", "其他"))
				+ group("2", "售后", label("21", "退换货"), label("22", "投诉")) + "</consulttype>";
		phrases = "<replymessage>"
				+ group("1", "问候", tag("11", "【欢迎】您好，欢迎光临，请问有什么可以帮您？"), tag("12", "【稍等】请稍等，我帮您查一下"))
				+ group("2", "售后", tag("21", "【退换】支持七天无理由退换"), tag("22", "【发货】下单后48小时内发货")) + "</replymessage>";
		backend.route("/t2d/fastreply", (exchange, q) -> file(exchange, q, phrases));
		backend.route("/t2d/consulttype", (exchange, q) -> file(exchange, q, consultTypes));
		backend.onRpc("tchat", "remoteTransferSession", this::transfer);
		backend.route("/desk/chat", (exchange, q) -> ChatBackend.reply(exchange, 200, ChatBackend.JSON,
				Json.write(Json.obj("agent", agent(q.get("id")), "summary", summary(q.get("id")),
						"blacklist", backend.t2d.blacklist(q.get("id"))))));
	}

	/** The merchant the visitor's chat was transferred to, or null. */
	public synchronized String agent(String visitorId) {
		return agents.get(visitorId);
	}

	/** The names of the consultation types the merchant filed for the visitor's chat, in order. */
	public List<String> summary(String visitorId) {
		List<String> names = new ArrayList<String>();
		for (String xml : backend.tchat.received(visitorId)) {
			Matcher content = SUMMARY.matcher(xml);
			if (content.find()) {
				for (Object id : (List<?>) ((Map<?, ?>) Json.parse(content.group(1))).get("consulttypes")) {
					names.add(labels.getOrDefault(String.valueOf(id), String.valueOf(id)));
				}
			}
		}
		return names;
	}

	/** remoteTransferSession [type, uid, tchat client id, target, reason, ""] from a chat's connection. */
	private void transfer(Peer peer, List<Object> p) {
		TchatService.Chat chat = backend.tchat.chat(peer);
		if (null == chat || p.size() < 5) {
			return;
		}
		int type = Integer.parseInt(String.valueOf(p.get(0)));
		String target = String.valueOf(p.get(3)), reason = String.valueOf(p.get(4));
		String agent = backend.t2d.transfer(chat.visitorId, chat.merchantId, type, target, peer.sessionId, reason);
		if (null != agent) {
			synchronized (this) {
				agents.put(chat.visitorId, agent);
			}
		}
		peer.send("remoteNotifyTransferAction", type, "", null == agent ? 2 : 1, null == agent ? target : agent, peer.sessionId, reason, "");
	}

	private void file(com.sun.net.httpserver.HttpExchange exchange, Map<String, String> q, String xml) throws java.io.IOException {
		boolean merchant = backend.t2d.hasSite(q.get("siteid")) && q.getOrDefault("userid", "").startsWith(T2dService.SITE + T2dService.MARK);
		ChatBackend.reply(exchange, merchant ? 200 : 404, ChatBackend.XML, merchant ? xml : "");
	}

	private String label(String id, String name) {
		labels.put(id, name);
		return tag(id, name);
	}

	private static String tag(String id, String text) {
		return "<label id=\"" + id + "\">" + text + "</label>";
	}

	private static String group(String id, String name, String... children) {
		return "<group id=\"" + id + "\" name=\"" + name + "\">" + String.join("", children) + "</group>";
	}
}
