package standin.chat;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import standin.chat.ChatBackend.Peer;

/**
 * Stand-in, not part of the app: the chat backend's tchat service, the chat between the merchant and one
 * visitor (app "tchat" on the router; on the app's side cn.xiaoneng.chat.session.ChatSession, one connection
 * per chat), from its own small data: one {@link Chat} per visitor.
 * <ul>
 * <li>roomConnect [uid, "", sessionid, visitor id, clientid, ...] (the visitor's id in the settingid place):
 * answered at once with LoginResult [true, tchat client id, {"connectable":true}, sessionid, 0, now], then
 * the chat's messages so far (remoteHistroyMessage, base64 of gzip of the JSON array [count, time, userid,
 * userinfo, msg xml, time, ...]: the visitor's messages before the chat, {@link #visitorAsked}, and both sides'
 * in it, with their msgids), the visitor entering (remoteNotifyUserEnter) and the session scene
 * (remoteNotifySessionScene, base64 of gzip of JSON).</li>
 * <li>From the merchant: remoteSendMessage [uid, tchat client id, sessionid, msg xml, time] (kept as what the
 * visitor received: {@link #merchantSent}), remoteRequestEvalute (the visitor is asked to evaluate),
 * remoteEndConnection (the chat ends). Their acks are the broker's.</li>
 * <li>The visitor's side, for tests as methods and for a person as HTTP paths below /visitor/:
 * {@link #visitorSays} = /visitor/say?id=&amp;text=, {@link #visitorTyping} = /visitor/typing?id=,
 * {@link #visitorEvaluates} = /visitor/evaluate?id=&amp;rating=1..5&amp;problem=10|20|30&amp;proposal=,
 * {@link #received}, {@link #isOpen}, {@link #evaluationRequested} = /visitor/chat?id= (JSON). Each
 * answers 404 while the visitor has no chat. Any message XML goes to the merchant through
 * {@link #visitorSends}.</li>
 * </ul>
 */
public class TchatService {

	/** A visitor's chat with the merchant. */
	public static class Chat {
		public final String visitorId;
		/** The merchant's connection for this chat (a new one after the app connects again). */
		Peer peer;
		String merchantId;
		String clientId;
		boolean open;
		boolean evaluationRequested;
		/** The messages the merchant sent (msg XML), in order. */
		final List<String> received = new ArrayList<String>();
		/** The session scene pushed to the merchant; another key is pushed with {@link TchatService#pushScene}. */
		final Map<String, Object> scene = new LinkedHashMap<String, Object>();

		Chat(String visitorId) {
			this.visitorId = visitorId;
		}
	}

	private static final Pattern MSG = Pattern.compile("(?s)<msg\\b([^>]*)>(.*)</msg>");

	private final ChatBackend backend;
	private final Map<String, Chat> chats = new LinkedHashMap<String, Chat>();
	private final AtomicInteger msgIds = new AtomicInteger();
	/** Each visitor's messages so far, as remoteHistroyMessage lists them after the count: time, userid, userinfo, msg xml, ... */
	private final Map<String, List<Object>> histories = new LinkedHashMap<String, List<Object>>();
	/** How many of the next roomConnects go unanswered, as when an answer is lost (for tests). */
	public volatile int unanswered = 0;

	TchatService(ChatBackend backend) {
		this.backend = backend;
		backend.onRpc("tchat", "roomConnect", this::roomConnect);
		backend.onRpc("tchat", "remoteSendMessage", (peer, p) -> merchantSent(chat(peer), arg(p, 3)));
		backend.onRpc("tchat", "remoteRequestEvalute", (peer, p) -> requestEvaluation(chat(peer)));
		backend.onRpc("tchat", "remoteEndConnection", (peer, p) -> end(chat(peer)));
		backend.route("/visitor/say", (exchange, q) -> answer(exchange, visitorSays(q.get("id"), q.getOrDefault("text", ""))));
		backend.route("/visitor/typing", (exchange, q) -> answer(exchange, visitorTyping(q.get("id"))));
		backend.route("/visitor/evaluate", (exchange, q) -> answer(exchange, visitorEvaluates(q.get("id"),
				Integer.parseInt(q.getOrDefault("rating", "5")), Integer.parseInt(q.getOrDefault("problem", "30")),
				q.getOrDefault("proposal", ""))));
		backend.route("/visitor/chat", (exchange, q) -> {
			String id = q.get("id");
			boolean known = chat(id) != null;
			ChatBackend.reply(exchange, known ? 200 : 404, ChatBackend.JSON, known ? Json.write(Json.obj("open", isOpen(id),
					"evaluationRequested", evaluationRequested(id), "received", received(id))) : "{}");
		});
	}

	/////////////////////////////////// the visitor's side ///////////////////////////////////

	/** The visitor sends a text; false while the visitor has no open chat. */
	public boolean visitorSays(String visitorId, String text) {
		return visitorSends(visitorId, "<msg type=\"1\" msgid=\"" + nextMsgId() + "\">" + escape(text) + "</msg>");
	}

	/** The visitor types: the merchant hears of it. */
	public synchronized boolean visitorTyping(String visitorId) {
		Chat chat = chat(visitorId);
		if (null == chat || !chat.open) {
			return false;
		}
		chat.peer.send("remoteNotifyUserInputing", chat.peer.sessionId, visitorId);
		return true;
	}

	/**
	 * The visitor evaluates the chat as the app's evaluation form does: rating 1 (very unsatisfied) to 5 (very
	 * satisfied), problem 10 unsolved, 20 solving, 30 solved, a proposal. The scene then carries the score.
	 */
	public synchronized boolean visitorEvaluates(String visitorId, int rating, int problem, String proposal) {
		String evaluate = Json.write(List.of(Json.obj("name", "evaluation", "value", Json.obj("value", String.valueOf(rating))),
				Json.obj("name", "problem", "value", Json.obj("value", String.valueOf(problem))),
				Json.obj("name", "proposal", "value", proposal)));
		if (!visitorSends(visitorId, "<msg type=\"5\" msgid=\"" + nextMsgId() + "\"><msgtype>3</msgtype><evaluate>"
				+ escape(evaluate) + "</evaluate></msg>")) {
			return false;
		}
		pushScene(chat(visitorId), "score", rating);
		return true;
	}

	/** Delivers any message XML from the visitor to the merchant; false while the visitor has no open chat. */
	public synchronized boolean visitorSends(String visitorId, String xml) {
		Chat chat = chat(visitorId);
		if (null == chat || !chat.open) {
			return false;
		}
		String userInfo = Json.write(Json.obj("userid", visitorId, "username", backend.t2d.visitorName(visitorId)));
		long time = System.currentTimeMillis();
		chat.peer.send("remoteSendMessage", time, visitorId, userInfo, xml);
		keep(visitorId, time, visitorId, userInfo, xml);
		return true;
	}

	/** A text the visitor wrote before any chat (T2dService#visitorAsks): the chat's history will have it. */
	void visitorAsked(String visitorId, String visitorName, String text) {
		keep(visitorId, System.currentTimeMillis(), visitorId, Json.write(Json.obj("userid", visitorId, "username", visitorName)),
				"<msg type=\"1\" msgid=\"" + nextMsgId() + "\">" + escape(text) + "</msg>");
	}

	private void keep(String visitorId, long time, String userId, String userInfo, String xml) {
		synchronized (histories) {
			histories.computeIfAbsent(visitorId, id -> new ArrayList<Object>()).addAll(List.of(time, userId, userInfo, xml));
		}
	}

	/** remoteHistroyMessage's parameter: the visitor's messages so far. */
	private String history(String visitorId) {
		List<Object> history = new ArrayList<Object>();
		synchronized (histories) {
			history.addAll(histories.getOrDefault(visitorId, List.of()));
		}
		history.add(0, history.size() / 4);
		return zipped(Json.write(history));
	}

	/** The messages the merchant sent to the visitor (msg XML), in order; empty without a chat. */
	public synchronized List<String> received(String visitorId) {
		Chat chat = chat(visitorId);
		return null == chat ? new ArrayList<String>() : new ArrayList<String>(chat.received);
	}

	/** The texts (type 1) the merchant sent to the visitor, as the visitor reads them. */
	public synchronized List<String> texts(String visitorId) {
		List<String> texts = new ArrayList<String>();
		for (String xml : received(visitorId)) {
			Matcher msg = MSG.matcher(xml);
			if (msg.matches() && msg.group(1).matches("(?s).*\\btype=\"1\".*")) {
				texts.add(unescape(msg.group(2)));
			}
		}
		return texts;
	}

	/** Whether the visitor's chat is open (from roomConnect to remoteEndConnection). */
	public synchronized boolean isOpen(String visitorId) {
		Chat chat = chat(visitorId);
		return null != chat && chat.open;
	}

	/** Whether the merchant has asked the visitor to evaluate the chat. */
	public synchronized boolean evaluationRequested(String visitorId) {
		Chat chat = chat(visitorId);
		return null != chat && chat.evaluationRequested;
	}

	/////////////////////////////////// the merchant's side ///////////////////////////////////

	/** roomConnect [uid, "", sessionid, settingid = the visitor's id, clientid, 5, chattype, 0, uname, level, ""]. */
	private synchronized void roomConnect(Peer peer, List<Object> p) {
		if (unanswered > 0) {
			unanswered--;
			return;
		}
		String visitorId = arg(p, 3);
		Chat chat = chats.get(visitorId);
		if (null == chat) {
			chat = new Chat(visitorId);
			chats.put(visitorId, chat);
			chat.scene.put("sessionid", peer.sessionId);
			chat.scene.put("source", "app");
			chat.scene.put("devicetype", 1);
		}
		chat.peer = peer;
		chat.merchantId = arg(p, 0);
		chat.clientId = "tc_" + peer.appId;
		chat.open = true;
		peer.send("LoginResult", true, chat.clientId, "{\"connectable\":true}", peer.sessionId, 0, System.currentTimeMillis());
		peer.send("remoteHistroyMessage", history(visitorId));
		peer.send("remoteNotifyUserEnter", 0, Json.write(Json.obj("userid", visitorId, "username",
				backend.t2d.visitorName(visitorId), "status", 1)));
		pushScene(chat, "sessionid", peer.sessionId);
	}

	/** The one place that records what the merchant sent on a chat. */
	synchronized void merchantSent(Chat chat, String xml) {
		if (null != chat && chat.open && !xml.isEmpty()) {
			chat.received.add(xml);
			keep(chat.visitorId, System.currentTimeMillis(), chat.merchantId, Json.write(Json.obj("userid", chat.merchantId)), xml);
		}
	}

	private synchronized void requestEvaluation(Chat chat) {
		if (null != chat && chat.open) {
			chat.evaluationRequested = true;
		}
	}

	private synchronized void end(Chat chat) {
		if (null != chat) {
			chat.open = false;
		}
	}

	/** Sets one key of the chat's scene and pushes the whole scene to the merchant. */
	synchronized void pushScene(Chat chat, String key, Object value) {
		chat.scene.put(key, value);
		chat.peer.send("remoteNotifySessionScene", zipped(Json.write(chat.scene)));
	}

	/** Base64 of gzip of the text, as the app's CompressUtil.decompress reads it. */
	private static String zipped(String text) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
				gzip.write(text.getBytes(StandardCharsets.UTF_8));
			}
			return Base64.getEncoder().encodeToString(bytes.toByteArray());
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The chat of a visitor, or null. */
	synchronized Chat chat(String visitorId) {
		return null == visitorId ? null : chats.get(visitorId);
	}

	/** The chat a merchant's connection belongs to, or null. */
	synchronized Chat chat(Peer peer) {
		for (Chat chat : chats.values()) {
			if (null != chat.peer && chat.peer.appId.equals(peer.appId)) {
				return chat;
			}
		}
		return null;
	}

	String nextMsgId() {
		// In the order they were made, also as text (the app orders messages of one millisecond by their ids).
		return String.format("v%d_%06d", System.currentTimeMillis(), msgIds.incrementAndGet());
	}

	private static void answer(com.sun.net.httpserver.HttpExchange exchange, boolean done) throws java.io.IOException {
		ChatBackend.reply(exchange, done ? 200 : 404, ChatBackend.TEXT, done ? "ok" : "no open chat");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String unescape(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	private static String arg(List<Object> params, int i) {
		return i < params.size() && null != params.get(i) ? String.valueOf(params.get(i)) : "";
	}
}
