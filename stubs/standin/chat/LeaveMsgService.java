package standin.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in, not part of the app: the chat backend's leave-message service, from its own small data: the
 * messages the site's visitors left when nobody could serve them, and how the merchants handled them.
 * <ul>
 * <li>A visitor leaves a message as the visitor's form sends it (cn.xiaoneng.client.XnSdkCore): POST
 * /queryservice.php?m=Index&amp;a=queryService&amp;t=leaveMsg&amp;siteid=&amp;msg_name=&amp;msg_tel=&amp;msg_email=
 * &amp;msg_content=&amp;parentpageurl=&amp;myuid=&amp;destuid=... (the merchant asked for, may be blank), answered 200;
 * 400 for another site or no content. For tests {@link #visitorLeaves}, for a person
 * /visitor/leavemsg?id=&amp;name=&amp;phone=&amp;email=&amp;text=&amp;to= (answers the message id).</li>
 * <li>The merchant's list (cn.xiaoneng.leavemsg.data.LeaveMsgManager): GET
 * /api.php?m=API&amp;a=getLeaveMessage&amp;siteid=&amp;userid=&amp;token=&amp;type=&amp;page=&amp;count= → {"result":1,
 * "return":[{msgid, phone, message, username, time (epoch s), email, isread ("0" waiting, "1" handled), deal,
 * country, province, city, pageurl, kfid, userid, handletime}]}: the site's messages for that merchant or for
 * no one in particular, newest first; {"result":0} for a userid that is no merchant of the site. The token is
 * not checked: a live login leaves the app none (it sends "null").</li>
 * <li>The merchant's answer: POST /leavemsg/index.php?c=message&amp;m=message_save&amp;lyidbs=&amp;sub_type=
 * note|email|rests&amp;notecontent=|email_content=|restscontent=&amp;userid=... (the address the T2D login names
 * get_untreated_leavemsg_num): the message is handled with that text ({@link #merchantAnswers}). {"returndata":1},
 * or {"returndata":0} for an unknown message, sub_type or merchant. {@link #messages} lists what was left.</li>
 * </ul>
 */
public class LeaveMsgService {

	static class Message {
		final int id;
		final String visitorId, name, phone, email, text, pageUrl, merchantId;
		final long time = System.currentTimeMillis() / 1000;
		String deal = "";
		long handled = 0;

		Message(int id, String visitorId, String name, String phone, String email, String text, String pageUrl, String merchantId) {
			this.id = id;
			this.visitorId = visitorId;
			this.name = name;
			this.phone = phone;
			this.email = email;
			this.text = text;
			this.pageUrl = pageUrl;
			this.merchantId = merchantId;
		}
	}

	private final ChatBackend backend;
	private final List<Message> messages = new ArrayList<Message>();

	LeaveMsgService(ChatBackend backend) {
		this.backend = backend;
		backend.route("/queryservice.php", (exchange, q) -> {
			boolean left = "leaveMsg".equals(q.get("t")) && backend.t2d.hasSite(q.get("siteid"));
			String id = left ? visitorLeaves(q.getOrDefault("myuid", ""), q.getOrDefault("msg_name", ""), q.getOrDefault("msg_tel", ""),
					q.getOrDefault("msg_email", ""), q.getOrDefault("msg_content", ""), q.getOrDefault("parentpageurl", ""),
					q.getOrDefault("destuid", "")) : null;
			ChatBackend.reply(exchange, null == id ? 400 : 200, ChatBackend.JSON, Json.write(Json.obj("result", null == id ? 0 : 1)));
		});
		backend.route("/visitor/leavemsg", (exchange, q) -> {
			String id = visitorLeaves(q.getOrDefault("id", ""), q.getOrDefault("name", ""), q.getOrDefault("phone", ""),
					q.getOrDefault("email", ""), q.getOrDefault("text", ""), "", q.getOrDefault("to", ""));
			ChatBackend.reply(exchange, null == id ? 400 : 200, ChatBackend.TEXT, null == id ? "no text" : id);
		});
		backend.api("getLeaveMessage", (exchange, q) -> ChatBackend.reply(exchange, 200, ChatBackend.JSON, Json.write(list(q))));
		backend.route("/leavemsg/index.php", (exchange, q) -> {
			String how = q.getOrDefault("sub_type", "");
			boolean done = "message_save".equals(q.get("m")) && merchantAnswers(q.getOrDefault("lyidbs", ""),
					q.getOrDefault("userid", ""), how, q.get("email".equals(how) ? "email_content" : how + "content"));
			ChatBackend.reply(exchange, 200, ChatBackend.JSON, Json.write(Json.obj("returndata", done ? 1 : 0)));
		});
	}

	/**
	 * A visitor of the site leaves a message, for the merchant given (anything but a merchant id of the site:
	 * anyone). Returns its id, or null without a text.
	 */
	public String visitorLeaves(String visitorId, String name, String phone, String email, String text, String pageUrl,
			String merchantId) {
		if (text.trim().isEmpty()) {
			return null;
		}
		synchronized (this) {
			Message message = new Message(messages.size() + 1, visitorId, name, phone, email, text, pageUrl,
					merchantId.startsWith(T2dService.SITE + T2dService.MARK) ? merchantId : "");
			messages.add(message);
			return String.valueOf(message.id);
		}
	}

	/** The messages left, oldest first, as JSON objects of the list (for a person: what the merchant sees). */
	public synchronized List<Map<String, Object>> messages() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Message message : messages) {
			list.add(json(message));
		}
		return list;
	}

	private synchronized Map<String, Object> list(Map<String, String> q) {
		String site = q.getOrDefault("siteid", ""), userId = q.getOrDefault("userid", "");
		if (!backend.t2d.hasSite(site) || !userId.startsWith(site + T2dService.MARK)) {
			return Json.obj("result", 0, "return", new ArrayList<Object>());
		}
		int count = Integer.parseInt(q.getOrDefault("count", "100")), from = (Integer.parseInt(q.getOrDefault("page", "1")) - 1) * count;
		List<Object> found = new ArrayList<Object>();
		for (int i = messages.size() - 1; i >= 0; i--) {
			Message message = messages.get(i);
			if (message.merchantId.isEmpty() || message.merchantId.equals(userId)) {
				found.add(json(message));
			}
		}
		return Json.obj("result", 1, "return", found.subList(Math.min(from, found.size()), Math.min(from + count, found.size())));
	}

	/**
	 * A merchant of the site answers a message of theirs (or of no one in particular) by {@code how}: note (a text to
	 * the visitor's phone), email or rests (another way); the message is handled. False for anything else.
	 */
	public synchronized boolean merchantAnswers(String msgId, String merchantId, String how, String text) {
		int id = msgId.matches("\\d+") ? Integer.parseInt(msgId) : 0;
		if (null == text || !how.matches("note|email|rests") || id < 1 || id > messages.size()
				|| !merchantId.startsWith(T2dService.SITE + T2dService.MARK)) {
			return false;
		}
		Message message = messages.get(id - 1);
		if (!message.merchantId.isEmpty() && !message.merchantId.equals(merchantId)) {
			return false;
		}
		message.deal = text;
		message.handled = System.currentTimeMillis() / 1000;
		return true;
	}

	private static Map<String, Object> json(Message m) {
		return Json.obj("msgid", String.valueOf(m.id), "phone", m.phone, "message", m.text, "username", m.name,
				"time", m.time, "email", m.email, "isread", m.handled > 0 ? "1" : "0", "deal", m.deal, "country", "",
				"province", "", "city", "", "pageurl", m.pageUrl, "kfid", m.merchantId, "userid", m.visitorId,
				"handletime", m.handled > 0 ? String.valueOf(m.handled) : "");
	}
}
