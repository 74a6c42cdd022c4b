package standin.chat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in, not part of the app: the chat backend's file server (the server info's fileserver) and its goods
 * information, from its own small data: the files uploaded to it, and the site's goods.
 * <ul>
 * <li>Upload, as the app's SDK sends a picture, voice, video or file (cn.xiaoneng.client.XnSdkCore.uploadFile): POST
 * /imageupload.php?action=uploadimage|uploadaudio&amp;siteid=&amp;type=json, multipart, the file in the part
 * {@code userfile}. The file is kept; the answer is {"url", "sourceurl", "oldfile", "size"} (url has a query, to
 * which the app adds the thumbnail size), for uploadaudio also "mp3" and "length" (whole seconds of AMR-NB audio,
 * counted from its 20 ms frames). 400 for another site or action, or no file. The stand-in makes no thumbnails and
 * no mp3 copies: every address of one upload serves the file as it was uploaded.</li>
 * <li>Download: GET /files/get?id= (other query keys, e.g. the thumbnail size, are ignored) → the kept file, 404
 * for none. {@link #served} reads back what an address serves.</li>
 * <li>Goods: GET /goodsinfo/api.php?siteid=&amp;itemid=&amp;type=json → {"item":{name, imageurl, url, marketprice,
 * size, color}} of the site's goods; 404 for an unknown item, 400 for another type (the scene names the page with
 * type=2, the app asks for type=json).</li>
 * <li>{@link #down}: while set, uploads and downloads answer 503, as a file server that is unavailable for a while
 * (a person: /files/down?on=1|0).</li>
 * <li>The visitor's side, in an open chat (false / 404 without one): {@link #keep} = POST /files/put?name= (the
 * body is the file; answers its id), then {@link #visitorSendsPicture} = /visitor/picture?id=&amp;file=,
 * {@link #visitorSendsVoice} = /visitor/voice?id=&amp;file=, {@link #visitorSendsVideo} =
 * /visitor/video?id=&amp;file=&amp;thumb=, {@link #visitorSendsFile} = /visitor/file?id=&amp;file=;
 * {@link #visitorViewsGoods} = /visitor/goods?id=&amp;item= (the chat's scene names the item's page).</li>
 * </ul>
 */
public class FileService {

	/** A kept file. */
	static class Stored {
		final String name;
		final byte[] bytes;

		Stored(String name, byte[] bytes) {
			this.name = name;
			this.bytes = bytes;
		}
	}

	/** The site's goods: item id → name, market price, size, color. */
	private static final Map<String, String[]> GOODS = new LinkedHashMap<String, String[]>();
	static {
		GOODS.put("1", new String[] { "纯棉圆领T恤", "59.00", "L", "白色" });
		GOODS.put("2", new String[] { "防水登山鞋", "299.00", "42", "灰色" });
		GOODS.put("3", new String[] { "保温杯 500ml", "89.90", "500ml", "黑色" });
	}

	private static final Pattern ID = Pattern.compile("[?&]id=(\\d+)");

	private final ChatBackend backend;
	private final List<Stored> files = new ArrayList<Stored>();
	/** While set, uploads and downloads are answered 503. */
	public volatile boolean down;

	FileService(ChatBackend backend) {
		this.backend = backend;
		backend.route("/imageupload.php", (exchange, q) -> {
			if (down) {
				ChatBackend.reply(exchange, 503, ChatBackend.TEXT, "file server down");
			} else {
				upload(exchange, q);
			}
		});
		backend.route("/files/down", (exchange, q) -> {
			down = "1".equals(q.get("on"));
			ChatBackend.reply(exchange, 200, ChatBackend.TEXT, "ok");
		});
		backend.route("/files/get", (exchange, q) -> {
			Stored file = file(q.get("id"));
			if (down) {
				ChatBackend.reply(exchange, 503, ChatBackend.TEXT, "file server down");
			} else if (null == file) {
				ChatBackend.reply(exchange, 404, ChatBackend.TEXT, "no such file");
			} else {
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				exchange.sendResponseHeaders(200, file.bytes.length == 0 ? -1 : file.bytes.length);
				exchange.getResponseBody().write(file.bytes);
			}
		});
		backend.route("/files/put", (exchange, q) -> ChatBackend.reply(exchange, 200, ChatBackend.TEXT,
				keep(q.getOrDefault("name", "file"), exchange.getRequestBody().readAllBytes())));
		backend.route("/goodsinfo/api.php", (exchange, q) -> {
			String[] item = GOODS.get(q.getOrDefault("itemid", ""));
			boolean json = "json".equals(q.get("type")) && backend.t2d.hasSite(q.get("siteid"));
			ChatBackend.reply(exchange, !json ? 400 : null == item ? 404 : 200, ChatBackend.JSON,
					!json || null == item ? "{}" : Json.write(Json.obj("item", Json.obj("name", item[0], "imageurl", "",
							"url", "https://s.store.example/wap/tmpl/product_detail.html?goods_id=" + q.get("itemid"),
							"marketprice", item[1], "size", item[2], "color", item[3]))));
		});
		backend.route("/visitor/picture", (exchange, q) -> answer(exchange, visitorSendsPicture(q.get("id"), q.get("file"))));
		backend.route("/visitor/voice", (exchange, q) -> answer(exchange, visitorSendsVoice(q.get("id"), q.get("file"))));
		backend.route("/visitor/video", (exchange, q) -> answer(exchange, visitorSendsVideo(q.get("id"), q.get("file"), q.get("thumb"))));
		backend.route("/visitor/file", (exchange, q) -> answer(exchange, visitorSendsFile(q.get("id"), q.get("file"))));
		backend.route("/visitor/goods", (exchange, q) -> answer(exchange, visitorViewsGoods(q.get("id"), q.getOrDefault("item", ""))));
	}

	/////////////////////////////////// the visitor's side ///////////////////////////////////

	/** Keeps a file, as the visitor's app uploads it; returns its id. */
	public synchronized String keep(String name, byte[] bytes) {
		files.add(new Stored(name, bytes));
		return String.valueOf(files.size());
	}

	/** The address that serves a kept file. */
	public static String url(String fileId) {
		return ChatBackend.HTTP + "/files/get?id=" + fileId;
	}

	/** The bytes an address of this server serves, as the visitor's side downloads them; null for none. */
	public synchronized byte[] served(String url) {
		Matcher id = ID.matcher(null == url ? "" : url);
		Stored file = null != url && url.startsWith(ChatBackend.HTTP + "/files/get?") && id.find() ? file(id.group(1)) : null;
		return null == file ? null : file.bytes;
	}

	/** The visitor sends a kept picture (type 2). */
	public boolean visitorSendsPicture(String visitorId, String fileId) {
		return send(visitorId, 2, fileId, "emotion", "0", "sourceurl", url(fileId));
	}

	/** The visitor sends a kept AMR recording (type 6; url is the mp3 address, sourceurl the AMR). */
	public boolean visitorSendsVoice(String visitorId, String fileId) {
		Stored file = file(fileId);
		return send(visitorId, 6, fileId, "sourceurl", url(fileId), "length", null == file ? "0" : String.valueOf(seconds(file.bytes)));
	}

	/** The visitor sends a kept video with a kept picture as its thumbnail (type 8). */
	public boolean visitorSendsVideo(String visitorId, String fileId, String thumbId) {
		return null != file(thumbId) && send(visitorId, 8, fileId, "pictureurl", url(thumbId), "length", "0");
	}

	/** The visitor sends a kept file (type 4). */
	public boolean visitorSendsFile(String visitorId, String fileId) {
		return send(visitorId, 4, fileId);
	}

	/** The visitor views an item of the site's goods: the chat's scene names the item's page (productinfo.productInfoURL). */
	public boolean visitorViewsGoods(String visitorId, String itemId) {
		TchatService.Chat chat = backend.tchat.chat(visitorId);
		if (null == chat || !chat.open || !GOODS.containsKey(itemId)) {
			return false;
		}
		String page = ChatBackend.HTTP + "/goodsinfo/api.php?siteid=" + T2dService.SITE + "&itemid=" + itemId + "&type=2";
		backend.tchat.pushScene(chat, "productinfo", Json.write(Json.obj("productInfoURL", page)));
		return true;
	}

	/////////////////////////////////// the server's side ///////////////////////////////////

	private void upload(HttpExchange exchange, Map<String, String> q) throws Exception {
		String action = q.getOrDefault("action", "");
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(null == type ? "" : type);
		Object[] part = boundary.find() ? part(exchange.getRequestBody().readAllBytes(), boundary.group(1), "userfile") : null;
		if (!backend.t2d.hasSite(q.get("siteid")) || !Arrays.asList("uploadimage", "uploadaudio").contains(action) || null == part) {
			ChatBackend.reply(exchange, 400, ChatBackend.JSON, Json.write(Json.obj("result", 0)));
			return;
		}
		byte[] bytes = (byte[]) part[1];
		String id = keep((String) part[0], bytes);
		Map<String, Object> answer = Json.obj("url", url(id), "sourceurl", url(id), "oldfile", part[0], "size", String.valueOf(bytes.length));
		if ("uploadaudio".equals(action)) {
			answer.put("mp3", url(id));
			answer.put("length", seconds(bytes));
		}
		ChatBackend.reply(exchange, 200, ChatBackend.JSON, Json.write(answer));
	}

	/** The file name and bytes of the named part of a multipart body, or null. */
	private static Object[] part(byte[] body, String boundary, String name) {
		byte[] dash = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		for (int at = find(body, dash, 0); at >= 0;) {
			int next = find(body, dash, at + dash.length);
			int headersEnd = find(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
			if (next < 0 || headersEnd < 0 || headersEnd > next) {
				return null;
			}
			String headers = new String(body, at, headersEnd - at, StandardCharsets.UTF_8);
			Matcher file = Pattern.compile("name=\"" + name + "\"; filename=\"([^\"]*)\"").matcher(headers);
			if (file.find()) {
				return new Object[] { file.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2) };
			}
			at = next;
		}
		return null;
	}

	private static int find(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** Whole seconds (rounded) of an AMR-NB file: "#!AMR\n", then 20 ms frames whose first byte gives their size; 0 for other data. */
	static int seconds(byte[] amr) {
		int[] sizes = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };
		if (amr.length < 6 || !"#!AMR\n".equals(new String(amr, 0, 6, StandardCharsets.ISO_8859_1))) {
			return 0;
		}
		int frames = 0;
		for (int at = 6; at < amr.length; at += 1 + sizes[(amr[at] >> 3) & 0x0f]) {
			frames++;
		}
		return (frames * 20 + 500) / 1000;
	}

	private synchronized Stored file(String id) {
		int i = null == id || !id.matches("\\d{1,9}") ? 0 : Integer.parseInt(id);
		return i >= 1 && i <= files.size() ? files.get(i - 1) : null;
	}

	/** Sends the visitor's message of a kept file: url, oldfile, size, extension and the given attributes. */
	private boolean send(String visitorId, int type, String fileId, String... attributes) {
		Stored file = file(fileId);
		if (null == file) {
			return false;
		}
		StringBuilder xml = new StringBuilder("<msg type=\"" + type + "\" msgid=\"" + backend.tchat.nextMsgId() + "\" url=\""
				+ url(fileId) + "\" oldfile=\"" + escape(file.name) + "\" size=\"" + file.bytes.length + "\" extension=\""
				+ escape(file.name.substring(file.name.lastIndexOf('.') + 1)) + "\"");
		for (int i = 0; i + 1 < attributes.length; i += 2) {
			xml.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
		}
		return backend.tchat.visitorSends(visitorId, xml.append(">").append(escape(file.name)).append("</msg>").toString());
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void answer(HttpExchange exchange, boolean done) throws java.io.IOException {
		ChatBackend.reply(exchange, done ? 200 : 404, ChatBackend.TEXT, done ? "ok" : "no open chat or no such file");
	}
}
