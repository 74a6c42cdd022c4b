package standin.chat;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.fusesource.mqtt.client.Tracer;
import org.fusesource.mqtt.codec.MQTTFrame;
import org.fusesource.mqtt.codec.PUBLISH;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.Listener;

/**
 * Stand-in for the chat backend, not part of the app: the servers the customer-service SDK talks to, played
 * on this machine from the stand-in's own small data (a plain-JVM program; tests call {@link #start()}, a person
 * runs {@link #main} with the broker already up: {@code mosquitto -c stubs/mosquitto.conf}).
 * <ul>
 * <li>HTTP on 127.0.0.1:80, which is http://chat.backend.example/ by stubs/hosts. {@link #route} adds a path
 * (a path answers itself and everything below it); {@link #api} shares {@code /api.php} by its action. Here:
 * {@code /getflashserver}, the server info.</li>
 * <li>An MQTT router: one client on the broker at 127.0.0.1:1883 plays the server's side of the app's MQTT
 * channel (cn.xiaoneng.mqtt.AppConnectionImpl). A client publishes
 * {@code {"method":"requestServer","params":[userid, clientid, appid, target, sessionid]}} on
 * {@code S/ROUTE/<app>} (app = the last part of its tcp:// address, e.g. t2d, tchat); the router answers on
 * {@code C/<clientid>} with {@code responseServer [S/PEER/<appid>, C/<clientid>/R/<appid>, C/<clientid>/P/<appid>,
 * appid, sessionid]}. From then on that connection is a {@link Peer}: its {"method","params"} messages on the
 * peer topic go to the handler registered for its app and method with {@link #onRpc}, and {@link Peer#send}
 * answers or pushes on its P topic (QoS 1, not retained). The app publishes everything retained, so
 * deliveries the broker marks retained (replays of old messages) are skipped; unknown appids too.</li>
 * <li>Services on top: {@link #t2d} (the merchant's T2D service, with the visitor actions), {@link #leaveMsg} (the
 * messages visitors leave), {@link #trail} (the pages visitors view), {@link #files} (uploads, downloads and goods
 * information), {@link #tchat} (the chats
 * with visitors), {@link #desk} (phrase book, consultation types, summaries, transfers).</li>
 * </ul>
 */
public class ChatBackend {

	public static final String HTTP = "http://chat.backend.example";
	public static final String MQTT_SERVER = "tcp://chat.backend.example:1883/";
	public static final String XML = "text/xml; charset=utf-8";
	public static final String TEXT = "text/plain; charset=utf-8";
	public static final String JSON = "application/json; charset=utf-8";

	/** An HTTP path's answer: reads the request, answers with {@link #reply}. */
	public interface Page {
		void serve(HttpExchange exchange, Map<String, String> query) throws Exception;
	}

	/** An RPC's handler: params as the client sent them (strings, mostly). */
	public interface Rpc {
		void call(Peer peer, List<Object> params) throws Exception;
	}

	/** One routed connection of the app. */
	public class Peer {
		public final String app;
		public final String appId;
		public final String clientId;
		public final String userId;
		public final String sessionId;

		Peer(String app, String appId, String clientId, String userId, String sessionId) {
			this.app = app;
			this.appId = appId;
			this.clientId = clientId;
			this.userId = userId;
			this.sessionId = sessionId;
		}

		/** Sends {"method", "params"} to this connection (its response topic). */
		public void send(String method, Object... params) {
			publish("C/" + clientId + "/P/" + appId, Json.write(Json.obj("method", method, "params", params)));
		}
	}

	private static ChatBackend instance;

	private final HttpServer http;
	private final Map<String, Rpc> rpcs = new ConcurrentHashMap<String, Rpc>();
	private final Map<String, Peer> peers = new ConcurrentHashMap<String, Peer>();
	private final Map<String, Page> apis = new ConcurrentHashMap<String, Page>();
	/** Routing and RPCs run here, one after the other, off the MQTT client's own thread. */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "chat-backend");
		thread.setDaemon(true);
		return thread;
	});
	private CallbackConnection mqtt;
	/** Whether the PUBLISH being delivered has the retain flag (set by the tracer just before delivery). */
	private volatile boolean retained;
	/** While set, the router takes in nothing, as a backend that is down or restarting. */
	public volatile boolean routerDown;

	public final T2dService t2d;
	public final FileService files;
	public final ServiceDesk desk;
	public final LeaveMsgService leaveMsg;
	public final TrailService trail;
	public final PushService push;
	public final TchatService tchat;

	/** Starts the backend once (HTTP, then the router, subscribed); later calls return the same one. */
	public static synchronized ChatBackend start() throws Exception {
		if (instance == null) {
			ChatBackend backend = new ChatBackend();
			backend.connect();
			backend.http.start();
			instance = backend;
		}
		return instance;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("chat backend: " + HTTP + "/ on 127.0.0.1:80, router on the broker at 127.0.0.1:1883; "
				+ "merchant " + T2dService.SITE + T2dService.MARK + "seller1 / pass123; visitors: " + HTTP
				+ "/visitor/arrive?name=Ann&city=Hangzhou, " + HTTP + "/visitor/leave?id=<id>");
	}

	private ChatBackend() throws IOException {
		http = Listener.http(80);
		t2d = new T2dService(this);
		files = new FileService(this);
		desk = new ServiceDesk(this);
		leaveMsg = new LeaveMsgService(this);
		trail = new TrailService(this);
		push = new PushService(this);
		tchat = new TchatService(this);
		route("/getflashserver", (exchange, query) -> {
			String site = query.get("siteid");
			// The error answer the app's server-info readers look for, for a site this backend doesn't have.
			reply(exchange, 200, XML, t2d.hasSite(site) ? serverInfo() : "im_onGetFlashServer('-1')");
		});
	}

	/** The server info: flat XML, the keys both readers take (T2DConnectionManager, AppState.parseServers). */
	private String serverInfo() {
		Map<String, String> info = new LinkedHashMap<String, String>();
		info.put("result", "1");
		info.put("t2dstatus", "1");
		info.put("t2dmqttserver", MQTT_SERVER + "t2d");
		info.put("tchatmqttserver", MQTT_SERVER + "tchat");
		info.put("immqttserver", MQTT_SERVER + "im");
		info.put("xpushim", MQTT_SERVER + "xpush");
		info.put("xpushthirdpush", HTTP + "/thirdpush");
		info.put("manageserver", HTTP + "/");
		info.put("fileserver", HTTP);
		info.put("trailserver", HTTP);
		info.put("crmserver", HTTP + "/crm/");
		info.put("settingserver", HTTP + "/setting/");
		info.put("apiserver", HTTP + "/api/");
		info.put("tchatgourl", HTTP + "/tchatgo");
		info.put("agentserver", HTTP + "/agent/");
		info.put("history", HTTP + "/history/");
		info.put("coopurl", HTTP + "/coop/");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><flashserver>");
		for (Map.Entry<String, String> entry : info.entrySet()) {
			xml.append('<').append(entry.getKey()).append('>').append(entry.getValue())
					.append("</").append(entry.getKey()).append('>');
		}
		return xml.append("</flashserver>").toString();
	}

	///////////////////////////////////////// HTTP /////////////////////////////////////////

	/** Answers {@code path} and the paths below it with {@code page}. */
	public synchronized void route(String path, Page page) {
		http.createContext(path, exchange -> {
			try {
				page.serve(exchange, params(exchange.getRequestURI().getRawQuery()));
			} catch (Exception e) {
				e.printStackTrace();
				try {
					reply(exchange, 500, TEXT, String.valueOf(e));
				} catch (IOException alreadyAnswered) {
					// the page had sent its headers
				}
			} finally {
				exchange.close();
			}
		});
	}

	/**
	 * Answers {@code /api.php?m=API&a=<action>}, the one path the app's manage-server calls share, for that action
	 * with {@code page} (404 for an action no service answers).
	 */
	public synchronized void api(String action, Page page) {
		if (apis.isEmpty()) {
			route("/api.php", (exchange, query) -> {
				Page answer = apis.get(String.valueOf(query.get("a")));
				if (null == answer) {
					reply(exchange, 404, TEXT, "no such action");
				} else {
					answer.serve(exchange, query);
				}
			});
		}
		apis.put(action, page);
	}

	public static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** name=value&... (a query or a form body), URL-decoded. */
	public static Map<String, String> params(String raw) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (raw == null) {
			return map;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.length() > 0) {
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	///////////////////////////////////////// MQTT router /////////////////////////////////////////

	/** Handles {@code method} from the connections routed for {@code app} (e.g. "t2d", "tchat"). */
	public void onRpc(String app, String method, Rpc rpc) {
		rpcs.put(app + "/" + method, rpc);
	}

	/** Publishes a message, QoS 1, not retained. */
	public void publish(String topic, String message) {
		mqtt.getDispatchQueue().execute(() -> mqtt.publish(topic, message.getBytes(StandardCharsets.UTF_8),
				QoS.AT_LEAST_ONCE, false, null));
	}

	private void connect() throws Exception {
		MQTT client = new MQTT();
		client.setHost("tcp://127.0.0.1:1883");
		client.setClientId("chat-backend-" + ProcessHandle.current().pid());
		client.setCleanSession(true);
		client.setUseLocalHost(false);
		client.setReconnectDelay(200);
		client.setReconnectDelayMax(1000);
		client.setTracer(new Tracer() {
			@Override
			public void onReceive(MQTTFrame frame) {
				// Called for each frame just before the connection hands it on, on the same thread.
				retained = frame.messageType() == PUBLISH.TYPE && frame.retain();
			}
		});
		mqtt = client.callbackConnection();
		mqtt.listener(new org.fusesource.mqtt.client.Listener() {
			@Override
			public void onPublish(UTF8Buffer topic, Buffer body, Runnable ack) {
				ack.run();
				if (!retained && !routerDown) {
					String name = topic.toString();
					String message = new String(body.toByteArray(), StandardCharsets.UTF_8);
					worker.execute(() -> receive(name, message));
				}
			}

			@Override
			public void onConnected() {
			}

			@Override
			public void onDisconnected() {
			}

			@Override
			public void onFailure(Throwable failure) {
				failure.printStackTrace();
			}
		});
		CountDownLatch subscribed = new CountDownLatch(1);
		Topic[] topics = { new Topic("S/ROUTE/#", QoS.AT_LEAST_ONCE), new Topic("S/PEER/#", QoS.AT_LEAST_ONCE) };
		mqtt.getDispatchQueue().execute(() -> mqtt.connect(new Callback<Void>() {
			@Override
			public void onSuccess(Void value) {
				// The client subscribes these again by itself after a reconnect.
				mqtt.subscribe(topics, new Callback<byte[]>() {
					@Override
					public void onSuccess(byte[] granted) {
						subscribed.countDown();
					}

					@Override
					public void onFailure(Throwable failure) {
						failure.printStackTrace();
					}
				});
			}

			@Override
			public void onFailure(Throwable failure) {
				failure.printStackTrace();
			}
		}));
		if (!subscribed.await(15, TimeUnit.SECONDS)) {
			throw new IllegalStateException("chat backend: no MQTT broker on 127.0.0.1:1883");
		}
	}

	private void receive(String topic, String message) {
		try {
			Map<?, ?> json = (Map<?, ?>) Json.parse(message);
			String method = String.valueOf(json.get("method"));
			List<Object> params = json.get("params") instanceof List ? (List<Object>) json.get("params") : new ArrayList<Object>();
			if (topic.startsWith("S/ROUTE/") && "requestServer".equals(method)) {
				route(topic.substring("S/ROUTE/".length()), params);
			} else if (topic.startsWith("S/PEER/")) {
				Peer peer = peers.get(topic.substring("S/PEER/".length()));
				Rpc rpc = null == peer ? null : rpcs.get(peer.app + "/" + method);
				if (null != rpc) {
					rpc.call(peer, params);
				}
			}
		} catch (Exception e) {
			System.err.println("chat backend: " + topic + " " + message);
			e.printStackTrace();
		}
	}

	/** The route handshake: requestServer [userid, clientid, appid, target, sessionid] → responseServer. */
	private void route(String app, List<Object> params) {
		if (params.size() < 3) {
			return;
		}
		String clientId = String.valueOf(params.get(1));
		String appId = String.valueOf(params.get(2));
		String sessionId = params.size() > 4 ? String.valueOf(params.get(4)) : "";
		Peer old = peers.get(appId);
		if (sessionId.isEmpty()) {
			sessionId = null != old ? old.sessionId : app + "_" + System.currentTimeMillis() + "_" + peers.size();
		}
		Peer peer = new Peer(app, appId, clientId, String.valueOf(params.get(0)), sessionId);
		peers.put(appId, peer);
		String peerTopic = "S/PEER/" + appId;
		publish("C/" + clientId, Json.write(Json.obj("method", "responseServer", "params", Arrays.asList(peerTopic,
				"C/" + clientId + "/R/" + appId, "C/" + clientId + "/P/" + appId, appId, sessionId))));
	}
}
