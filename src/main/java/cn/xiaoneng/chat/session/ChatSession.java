/*
 * Runs one chat session as a timer-driven state machine: it gets server info from a cache or over
 * HTTP, opens a socket connection, requests an agent over HTTP, then joins a room by publishing a
 * connect message and waits for a LoginResult. The constructor registers run and a MessageRouter
 * on a RunnableScheduler at 1000 ms; run checks the network, advances the step held in uiStatus
 * and retries failed steps once their timeouts pass. HTTP replies come back through the two
 * Handlers, and connection events arrive through onStateChanged, onMessage and onResult. onMessage
 * dispatches downstream methods by name to handlers that update kefuUsers and sessionState and
 * forward messages to the router. Every step change goes through updateStatus, which recomputes a
 * UI-facing code and reports it to the ChatEventListener.
 */
package cn.xiaoneng.chat.session;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.xiaoneng.app.api.AppConnection;
import cn.xiaoneng.app.api.ConnectionListener;
import cn.xiaoneng.app.api.SocketConnectionFactory;
import cn.xiaoneng.client.AppState;
import cn.xiaoneng.client.ServerInfo;
import cn.xiaoneng.client.XnSdkCore;
import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.message.FileMessage;
import cn.xiaoneng.message.PictureMessage;
import cn.xiaoneng.message.RequestBuilder;
import cn.xiaoneng.message.RichTextMessage;
import cn.xiaoneng.message.RunnableScheduler;
import cn.xiaoneng.message.SystemMessage;
import cn.xiaoneng.message.TextMessage;
import cn.xiaoneng.message.VideoMessage;
import cn.xiaoneng.message.VoiceMessage;
import cn.xiaoneng.core.message.AgentUser;
import cn.xiaoneng.core.message.ChatCallback;
import cn.xiaoneng.core.message.ChatEventListener;
import cn.xiaoneng.core.message.Visitor;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.c.util.CompressUtil;
import cn.xiaoneng.c.util.DensityUtil;
import cn.xiaoneng.c.util.HttpSender;
import cn.xiaoneng.c.util.ProgressTask;
import cn.xiaoneng.c.util.XmlMapParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一个聊天会话。
 * 管理一个 setting 的聊天过程：MQTT 连接、聊天消息和状态，以及发送消息的 API。
 */
public class ChatSession implements ConnectionListener, Runnable {
	/**
	 * All intervals are in milliseconds and are compared against differences of
	 * System.currentTimeMillis() in run and updateStatus. For example, the keepalive value is
	 * 90000 ms (90 s) and the idle-send limit is 600000 ms (10 min).
	 */
	private static int timerIntervalMs = 1000;// 定时器间隔
	private static int keepAliveIntervalMs = 1000 * 90;
	private static int noSendTimeoutMs = 1000 * 60 * 10;
	private static int loginTimeoutMs = 1000 * 2;
	private static int getServerRetryMs = 1000 * 2;
	/**
	 * Not final: updateStatus sets this to 0 while the computed UI code is 4 and back to 2000
	 * otherwise, so a queued visitor repeats the agent request on the very next tick.
	 */
	private static int kefuRetryMs = 1000 * 2;
	private static int roomRetryMs = 1000 * 2;
	/**
	 * If mqttStatus is not 12 for longer than this since statusTime, run calls resetTchat. Because
	 * statusTime also moves on every updateStatus(..., true), any step change restarts this
	 * window.
	 */
	private static int mqttResetTimeoutMs = 1000 * 35;
	/**
	 * Used only by updateStatus for clientType 0: a computed code of 2 or 3 becomes 3 once
	 * lastReceiveTime is more than 30 s old.
	 */
	private static int noKefuStatusTimeoutMs = 1000 * 30;
	/**
	 * run sets stopRequest when the session is not at step 9, is not queued, and lastReceiveTime
	 * is more than 60 s old.
	 */
	private static int noChatValidTimeoutMs = 1000 * 60;

	private String settingId = null;                /// 本会话属于这个settingid
	private String settingName = null;              /// 本会话属于这个settingname
	private String serverKey = null;              /// 站点 siteid
	/**
	 * Filled from the agent-request reply in kefuHandler, while targetKefuId is what goes into the
	 * request URL.
	 */
	private String kefuId = null;                         /// 本会话接待的客服id。（某次请求的接待账号）
	private String kefuName = null;                 /// 本会话接待的客服name
	private String targetKefuId = null;  /// 会话开始时候要求的特定接待客服id
	private String userInfo = null;        /// 会话开始传入的用户userinfo

	private ChatEventListener uiListener = null;/// 一个会话对应一个监听
	/**
	 * Keyed by user id and holds both Visitor and AgentUser entries. computeUiStatus,
	 * containsKefuId, the close handler and notifyChatStatus2UI all read it, and
	 * notifyChatStatus2UI casts entries to Visitor.
	 */
	private Map<String, ChatCallback> kefuUsers = null;// 这个会话相关的客服
	/**
	 * Its userId and sessionId are set only by a successful LoginResult and cleared by
	 * clearSessionState. Keepalive, end-connection and the evaluate/inputting checks all depend on
	 * them.
	 */
	private EvaluationData sessionState = null;

	private MessageRouter messageSender = null;

	/**
	 * Internal step as the code sets it: 0 start, 1 fetching servers, 2 server fetch failed, 3
	 * servers ready, 4 agent requested, 5 agent request failed, 6 agent found, 7 room connect
	 * sent, 8 login failed or timed out, and 9 logged in.
	 */
	private int uiStatus = 0; // 会话状态
	/**
	 * onStateChanged maps connection status 0, 1 and 2 to 11, 10 and 12. Only 12 lets connectRoom
	 * proceed.
	 */
	private int mqttStatus = 11;
	/**
	 * Time of the last step change made with resetStatusT true, and the base for every retry
	 * timeout in run. A negative value makes run return at once.
	 */
	private long statusTime = 0;// 最近一次状态变化的时间
	/**
	 * Updated by sendMessage. If it is more than 10 minutes old while at step 9, run sleeps the
	 * chat, and the next sendMessage wakes it.
	 */
	private long lastSendTime = 0;
	private long lastKeepAliveTime = 0;
	/**
	 * Refreshed on every tick at step 9, by restartRequest, and by kefuHandler while queued, so
	 * the 30 s and 60 s receive timeouts only count down outside a live chat.
	 */
	private long lastReceiveTime = 0;

	private ServerInfo serverInfo = null;
	private AppConnection mqttConnection = null;
	private String sessionId = null;
	private RunnableScheduler timer = null;

	/**
	 * Set true only by a successful LoginResult. It is cleared by every teardown path and by a
	 * failed login.
	 */
	private boolean loggedIn = false;
	/**
	 * Mirrors whether the last computed UI code was 4 (queued). While true, run skips the 60 s
	 * stop timeout.
	 */
	private boolean waitingKefu = false;
	/**
	 * False only after sleepChat. run then returns after its network check, and computeUiStatus
	 * reports 0.
	 */
	private boolean running = true;// 未休眠
	/**
	 * Set by the 60 s no-valid-chat timeout and cleared by restartRequest. While set, run does
	 * nothing past its early checks, and for clientType 0 the UI code is forced to 3.
	 */
	private boolean stopRequest = false;// 停止激活
	/**
	 * Counts room-login retries from step 8. The third retry resets it and goes back to step 3 so
	 * a fresh agent is requested.
	 */
	private int retryCount = 0;

	/**
	 * Holds the first message sent after the idle limit. run sends it again once the chat is back
	 * at step 9 and then clears it.
	 */
	private BaseMessage pendingMessage = null;
	private boolean inRecovery = false;


	public Visitor kefuInfo = null;

	private XnSdkCore chatListener;
	public String pendingKefuId = null;

	public String chatTargetId = null;
	public String sessionTag = null;
	/**
	 * When true, each tick increments pollCounter and calls chatListener.connect when the counter
	 * reaches 5, 10 or 15. From 20 on no further calls are made unless something resets the
	 * counter.
	 */
	public boolean pollEnabled = false;
	public int pollCounter = 0;


	/**
	 * Receives the server-lookup HTTP result. what 10 carries the response body in obj, and what
	 * 20 is treated as a failure that moves to step 2.
	 */
	Handler serverHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10:

				try {// 解析getserver数据
					String serverStr = msg.obj.toString();
					// A blank body returns without changing the step, so the session stays at step
					// 1 until the connection reset timeout in run sends it back to step 0.
					if (serverStr == null || serverStr.trim().length() == 0)
						return;
					serverInfo = AppState.getInstance().fetchServers(serverKey, serverStr);
					// Server info counts as usable only with a tchatGoUrl and a positive
					// timestamp, which is the same test run applies to the cached copy.
					if (serverInfo != null && serverInfo.tchatGoUrl != null && serverInfo.timestamp > 0) {
						updateStatus(3, true);
						// updateStatus(3) must come before requestKefu, which acts only at step 3.
						// connectMqtt is started first so the connection can come up while the
						// agent request is in flight.
						connectMqtt();
						requestKefu();
					} else {
						Logger.error("GetServers Failed!");
						updateStatus(2, true);
						notifyError2UI(10001);
					}
				} catch (Exception e) {
					Logger.error("Exception serverhandler:", e.toString());
					updateStatus(2, true);
				}
				break;
			case 20:
				updateStatus(2, true);
				break;
			}
		}
	};

	/**
	 * Receives the agent-request HTTP result. what 10 carries the body, and what 20 or any other
	 * value is handled as a failure that moves to step 5.
	 */
	Handler kefuHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10:
				try {// 解析获取到的soag数据
					String soagStr = msg.obj.toString();
					if (soagStr == null || soagStr.trim().length() == 0)
						return;
					Logger.error("Request KF!", soagStr);
					// A substring match on "error" anywhere in the body counts as failure before
					// any parsing is tried.
					if (soagStr.contains("error")) {// 解析获取到的soag数据.报错了
						updateStatus(5, true);
						chatListener.setUserLevel(sessionId, 13);
						return;
					} else {
						Visitor chatKfUser = Visitor.fromJson(soagStr);
						if (chatKfUser == null || chatKfUser.userId.trim().length() == 0) {
							Logger.error("Request KF Failed!");
							updateStatus(5, true);
							notifyError2UI(10002);
							chatListener.setUserLevel(sessionId, 13);
							return;
						} else {
							chatListener.setUserLevel(sessionId, 9);

							kefuInfo = chatKfUser;
							kefuId = chatKfUser.userId;
							kefuName = chatKfUser.userName;
							// Stored so that computeUiStatus and notifyChatStatus2UI can see the
							// agent's status and queue number.
							kefuUsers.put(chatKfUser.userId, chatKfUser);
							if (chatKfUser.status == 1) {
								chatListener.setUserLevel(sessionId, 10);
							}
							if (chatKfUser.status == 2) {
								chatListener.setUserLevel(sessionId, 11);
							}
							if (chatKfUser.status == 0 || chatKfUser.status == 4) {
								chatListener.setUserLevel(sessionId, 12);
							}

							// While queued, this refreshes lastReceiveTime so the receive-based
							// timeouts do not stop the request while the visitor waits.
							if ((chatKfUser.status == 0 || chatKfUser.status == 4) && waitingKefu == true) {
								lastReceiveTime = System.currentTimeMillis();
							}

							// Only agent status 1 or 2 moves on to joining the room. Any other
							// status goes to step 5, and run retries from there.
							if (chatKfUser.status == 1 || chatKfUser.status == 2) {
								Logger.error("Request KF! success!");
								updateStatus(6, true);
								// If the connection is not yet at mqttStatus 12 this does nothing,
								// and onStateChanged calls connectRoom again when the connection
								// reports status 2.
								connectRoom();
								notifyUserChanged2UI(chatKfUser, 1, true);
							} else {
								Logger.error("Request KF! failed!");
								updateStatus(5, true);
							}
						}
					}
				} catch (Exception e) {
					Logger.error("Exception kefuhandler:", e.toString());
					updateStatus(5, true);
					chatListener.setUserLevel(sessionId, 13);
				}
				break;
			case 20:
				Logger.error("Request KF! failed!");
				updateStatus(5, true);
				chatListener.setUserLevel(sessionId, 13);
				break;
			default:
				Logger.error("Request KF! failed!");
				updateStatus(5, true);
				chatListener.setUserLevel(sessionId, 13);
				break;
			}
		}
	};

    public ChatSession(XnSdkCore listener,
					   boolean useSessionId, String sessionId, ChatEventListener uiListener,
                       String settingId, String settingName, String kefuId, String userinfo) {
		// Exceptions during construction are logged and not thrown, so the caller always gets an
		// object back.
		try {

			Logger.info("new ChatSession,settingid:", settingId, "kefuid:", kefuId);
			
			this.chatListener = listener;
			this.settingId = settingId;
			this.settingName = settingName;
			this.targetKefuId = kefuId;
			this.userInfo = userinfo;
			this.uiListener = uiListener;

			// 优先使用已给出的siteid，否则从settingid中取
			if (AppState.getInstance().siteId != null && !AppState.getInstance().siteId.isEmpty()) {
				this.serverKey = AppState.getInstance().siteId;
			} else {
				this.serverKey = DensityUtil.getSiteIdFromSettingId(this.settingId);
			}

			serverInfo = new ServerInfo();

			if (useSessionId == true && sessionId != null && !sessionId.isEmpty()) {
				this.sessionId = sessionId;
			} else {
				Random rValue = new Random();
				// Random.nextInt covers the whole int range, so a generated id may be negative,
				// such as "-1234".
				this.sessionId = String.valueOf(rValue.nextInt());
			}
			mqttConnection = null;
			kefuUsers = new HashMap<String, ChatCallback>();
			sessionState = new EvaluationData();
			lastSendTime = System.currentTimeMillis();

			// Starting at step 0 means the first timer tick begins the server fetch.
			updateStatus(0, true);
			// Stamps lastSendTime and lastReceiveTime so the idle and receive timeouts count from
			// construction.
			restartRequest();

			timer = new RunnableScheduler();
			timer.addRunnable(this, timerIntervalMs);// 聊天状态管理器

			// The router is built after the scheduler exists and is ticked at the same interval as
			// run.
			messageSender = new MessageRouter(this);
			timer.addRunnable(messageSender, timerIntervalMs);// 聊天消息管理器
		} catch (Exception e) {
			Logger.error("Exception ChatSession:", e.toString());
		}
	}

	/**
	 * Returns the connection target: for clientType 0 it is kefuId when that id contains the T2D
	 * marker, otherwise ""; for clientType 1 it is settingId; for any other type it is "".
	 */
	private String resolveTargetId() {
		String targetid = "";

		if (AppState.getInstance().clientType == 0) {
			if (DensityUtil.containsT2DMarker(kefuId))
				targetid = kefuId;
		} else if (AppState.getInstance().clientType == 1) {
			Logger.info("doRequestServer", "onStartToRequestServer");
			return settingId;
		}
		return targetid;
	}

	/**
	 * Does nothing if a connection already exists. It also returns without creating one when the
	 * uid, clientId or server address is blank, so mqttConnection stays null and a later call can
	 * try again.
	 */
	private void connectMqtt() {
		if (mqttConnection == null) {
			String myuid = AppState.getInstance().uid;
			String myclientid = AppState.getInstance().clientId;
			String mqttserver = serverInfo.tchatMqttServer;
			String targetid = resolveTargetId();
			String _chatsessionid = resolveSessionId();
			Logger.info("ljj002,------1-----creatOrWakeUpMqtt,myuid=" + myuid);
			Logger.error("ChatSession # creatOrWakeUpMqtt # myuid: " + myuid + "; myclientid: " + myclientid + "; mqttserver: " + mqttserver
					+ "; _chatsessionid: ; targetid: " + targetid + "; sessionid: " + _chatsessionid);
			if (myuid == null || myuid.trim().length() == 0)
				return;
			if (myclientid == null || myclientid.trim().length() == 0)
				return;
			if (mqttserver == null || mqttserver.trim().length() == 0)
				return;

			mqttConnection = SocketConnectionFactory.createConnection(sessionId, myuid, myclientid, mqttserver, targetid, _chatsessionid, this);
			mqttConnection.connect();
		}
	}

	/**
	 * Derives the UI code from the network, running, agents and connection state. For example,
	 * with clientType 0 and one marked agent at status 3 with queueNumber 2 it returns 4; with
	 * that agent at status 1, loggedIn true and mqttStatus 12 it returns 0.
	 */
	private int computeUiStatus(Map<String, ChatCallback> kefus) {
		try {

			if (AppState.getInstance().netType == 0)
				return 1;

			if (AppState.getInstance().clientType == 0) {
				if (running == false)
					return 0;
				if (kefus == null || kefus.size() == 0)
					return 2;
				int largestStatus = 0;
				int queuenum = -1;
				int count = 0;
				Iterator<ChatCallback> iter = kefus.values().iterator();
				while (iter.hasNext()) {
					// The loop stops at the first marked agent with status 1 or 2. Otherwise the
					// last marked agent visited wins, and which one that is depends on HashMap
					// iteration order.
					ChatCallback chatkfuser = iter.next();// 只取客服，遇到在线或忙碌的客服即停止
					if (chatkfuser.userId.contains("_ISME9754_T2D_")) {
						count++;
						Logger.info("客服状态", "chatkfuser.uid,chatkfuser.status=" + chatkfuser.userId + "," + chatkfuser.status);
						largestStatus = chatkfuser.status;
						queuenum = ((Visitor) chatkfuser).queueNumber;
						if (chatkfuser.status == 1 || chatkfuser.status == 2)
							break;
					}
				}

				if (count == 0)
					return 2;
				// The queued code 4 needs status 3 and a queue number that was actually read from
				// an agent.
				if (largestStatus == 3 && queuenum != -1)
					return 4;
				if (largestStatus == 0 || largestStatus == 4 || largestStatus == 5)
					return 3;
				// When the agent is online but the connection is not both logged in and at
				// mqttStatus 12, the UI code stays 2.
				if ((mqttConnection != null && loggedIn == false) || (mqttConnection != null && mqttStatus != 12))
					return 2;
				if (mqttConnection == null && loggedIn == false)
					return 2;
				return 0;
			}
			// clientType 1 ignores agents entirely and reports 5 until the connection is logged in
			// and connected.
			if (AppState.getInstance().clientType == 1) {
				if (running == false)
					return 0;
				if ((mqttConnection != null && loggedIn == false) || (mqttConnection != null && mqttStatus != 12))
					return 5;
				if (mqttConnection == null && loggedIn == false)
					return 5;
			}
		} catch (Exception e) {
			Logger.error("Exception updateUIstatus:", e.toString());
		}
		return 0;
	}

	/**
	 * Stores the raw step in uiStatus, optionally restamps statusTime, then recomputes the
	 * separate UI code and applies the overrides below before reporting it. Only the UI code
	 * reaches the listener.
	 */
	private void updateStatus(int status, boolean resetStatusT) {
		try {
			uiStatus = status;
			if (resetStatusT)
				statusTime = System.currentTimeMillis();
			int newstatus = computeUiStatus(kefuUsers);

			Logger.error("updateStatus uiStatus:" + newstatus);

			if (AppState.getInstance().clientType == 0) {
				if (newstatus == 2 || newstatus == 3) {
					// A logged-in chat whose UI code says not ready is torn down. resetTchat calls
					// back into updateStatus with step 0, so this branch does not repeat.
					if (uiStatus == 9)
						resetTchat();
					// For example, if lastReceiveTime is 31 s old, a code of 2 becomes 3.
					if (System.currentTimeMillis() - lastReceiveTime > noKefuStatusTimeoutMs)
						newstatus = 3;
				}
				if (stopRequest)
					newstatus = 3;
			}

			if (AppState.getInstance().clientType == 1) {
				if (newstatus == 5) {
					if (uiStatus == 9)
						resetTchat();
				}
			}

			if (newstatus == 4) {
				waitingKefu = true; // 排队中
				// With a 0 ms retry, step 5 returns to step 3 on the next tick while the visitor
				// is queued.
				kefuRetryMs = 0;
			} else {
				waitingKefu = false;
				kefuRetryMs = 1000 * 2;
			}

			// The server result code is passed as nid; it falls back to 1 when no server info is held.
			notifyChatStatus2UI(serverInfo != null ? serverInfo.resultCode : 1, newstatus);

		} catch (Exception e) {
			Logger.error("Exception updateStatus:", e.toString());
		}
	}

	/**
	 * Acts only for clientType 0 at step 3. It moves to step 4 before sending so that later ticks
	 * do not send the request again.
	 */
	private void requestKefu() {
		if (AppState.getInstance().clientType == 0) {
			if (uiStatus == 3) {
				updateStatus(4, true);
				Logger.error("onTimer: getKefu!");
				String getKefuURL = AppState.getInstance().buildRequestChatUrl(serverInfo.tchatGoUrl, settingId, targetKefuId);
				Logger.error("onTimer: getKefu!getKefuURL:", getKefuURL);
				Logger.error("Request KF start!");
				HttpSender.getInstance().get(new ProgressTask(kefuHandler), getKefuURL, kefuHandler);
			}
		}
	}

	/**
	 * The entry step differs by client type: 6 for clientType 0 after an agent was found, and 3
	 * for clientType 1 once servers are ready. Entering step 7 starts the 2 s login timeout in
	 * run, and the reply arrives as LoginResult in onMessage.
	 */
	private void connectRoom() {
		if ((AppState.getInstance().clientType == 0 && uiStatus == 6)
				|| (AppState.getInstance().clientType == 1 && uiStatus == 3)) {
			if (mqttStatus == 12) {
				Logger.error("onTimer: roomconnect!");
				updateStatus(7, true);
				String roomConnectStr = null;
				// clientType 0 joins with kefuId as the target, while clientType 1 uses settingId
				// together with resolveChatType, platformType and extraData.
				if (AppState.getInstance().clientType == 0)
					roomConnectStr = RequestBuilder.buildRoomConnect(AppState.getInstance().uid, "", resolveSessionId(), kefuId, AppState.getInstance().clientId, 5, 0, 0, AppState.getInstance().uname, AppState.getInstance().userLevel, settingId,"","");
				else if(AppState.getInstance().clientType == 1)
					roomConnectStr = RequestBuilder.buildRoomConnect(AppState.getInstance().uid, "", resolveSessionId(), settingId, AppState.getInstance().clientId, 5, resolveChatType(), 0, AppState.getInstance().uname, AppState.getInstance().userLevel, "",AppState.getInstance().platformType,AppState.getInstance().extraData);
				Logger.info("roomConnectStr", "router:" + roomConnectStr);
				publishConnectMsgWithAck(roomConnectStr);
			}
		}
	}

	/**
	 * One tick, in a fixed order: refresh the network state, handle offline, honour sleep and
	 * stop, start the server fetch at step 0, try the agent request and room join, then keepalive
	 * and the timeout-driven retries. Exceptions are logged so the scheduler keeps running.
	 */
	@Override
	public void run() {
		try {
			Logger.error("onTimer: run!_status=" + uiStatus + "," + mqttStatus + "," + running);
			if (statusTime < 0) {
				return;
			}

			AppState.getInstance().netType = AppState.getInstance().getNetType();

			// While offline, the connection is cleared and the step returns to 0 without
			// restamping statusTime. restartRequest keeps the idle and receive timeouts from
			// expiring during the outage.
			if (AppState.getInstance().netType == 0) {// 断网
				restartRequest();
				clearTchat();
				Logger.error("chatsessionfailed", "无网络连接");
				return;
			} else {
				notifyInitResult2UI();
				// Reports the current status again on every tick, passing false so the retry
				// timers are not restarted.
				updateStatus(uiStatus,false);
			}

			if (running == false) {
				Logger.error("chatsessionfailed", "sleeping");
				return;
			}

			if (stopRequest == true) {
				Logger.error("chatsessionfailed", "stopToRequest");
				return;
			}

			if (uiStatus == 0) {
				updateStatus(1, true);
				Logger.error("onTimer: getServer!");
				// The cached server info is tried first. Only when it is unusable is the HTTP
				// lookup sent, with its reply handled by serverHandler.
				serverInfo = AppState.getInstance().getServers(serverKey);
				if (serverInfo != null && serverInfo.tchatGoUrl != null && serverInfo.timestamp > 0) { //使用缓存
					updateStatus(3, true);
					connectMqtt();
					requestKefu();
				} else {
					String getServerURL = AppState.getInstance().getFlashServerUrl(serverKey);
					Logger.error("onTimer: getServer!flashServerURL:", getServerURL);
					HttpSender.getInstance().get(new ProgressTask(serverHandler), getServerURL, serverHandler);
				}
			}

			// Called on every tick but acts only at step 3, for example after a retry from step 5
			// or from the room-login retry limit.
			requestKefu();

			// 重连房间
			connectRoom();

			if (uiStatus == 9) {
				long time_now = System.currentTimeMillis();
				// Keeping lastReceiveTime current at step 9 means the receive timeouts apply only
				// while not logged in.
				lastReceiveTime = time_now;
				if (lastSendTime != 0 && time_now - lastSendTime > noSendTimeoutMs) {
					Logger.error("too long no send message, stop!");
					sleepChat();
				}
				// 心跳
				if (time_now - lastKeepAliveTime > keepAliveIntervalMs) {
					Logger.error("onTimer: keepalive!");
					// Sent every 90 s and built from the tchat client id that was stored at login.
					publishConnectMsgWithAck(RequestBuilder.buildKeepAlive(sessionState.userId, AppState.getInstance().uid));
					lastKeepAliveTime = System.currentTimeMillis();
				}
				// Step 9 is checked again because sleepChat above may already have moved the
				// session back to step 0.
				if (pendingMessage != null && uiStatus == 9) {// 唤醒之后继续发送暂存的消息
					sendMessage(pendingMessage);
					pendingMessage = null;
				}
			}

			// 登录tchat超时
			if (uiStatus == 7) {
				long time_now = System.currentTimeMillis();
				if (statusTime > 0) {
					// For example, if the room connect was sent 2.5 s ago with no LoginResult, the
					// step becomes 8 and error 10003 is reported.
					if (time_now - statusTime > loginTimeoutMs) {
						Logger.error("onTimer: login tchat timeout!");
						updateStatus(8, true);
						notifyError2UI(10003);
					}
				}
			}

			// 获取server失败后重试
			if (uiStatus == 2) {
				long time_now = System.currentTimeMillis();
				if (statusTime > 0) {
					// A failed server fetch is retried 2 s later by returning to step 0.
					if (time_now - statusTime > getServerRetryMs) {
						Logger.error("onTimer: CS_GETSERVERFAILED ,start RETRY GETSERVER!CS_INIT");
						updateStatus(0, true);
					}
				}
			}
			// 请求客服失败后重试
			if (uiStatus == 5) {
				long time_now = System.currentTimeMillis();
				if (statusTime > 0) {
					// Returns to step 3, which the next tick's requestKefu picks up.
					if (time_now - statusTime > kefuRetryMs) {
						Logger.error("onTimer: CS_REQUSETKEFUFAILED,start RETRY REQUSETKEFU!");
						updateStatus(3, true);
					}
				}
			}
			// 登录tchat失败后重试，连续失败3次则重新请求客服。The retry goes back to the state
			// connectRoom joins from: 6 for clientType 0, 3 for clientType 1.
			if (uiStatus == 8) {
				long time_now = System.currentTimeMillis();
				if (statusTime > 0) {
					if (time_now - statusTime > roomRetryMs) {
						Logger.error("onTimer: CS_LOGINTCHATFAILED,start RETRY roomConnectStr! 2222 ");
						retryCount++;
						if (retryCount < 3) {
							updateStatus(AppState.getInstance().clientType == 1 ? 3 : 6, true);
						} else {
							retryCount = 0;
							updateStatus(3, true);
						}
					}
				}
			}

			// MQTT断线重连
			if (mqttStatus != 12) {
				long time_now = System.currentTimeMillis();
				if (statusTime > 0) {
					if (time_now - statusTime > mqttResetTimeoutMs) {
						Logger.error("onTimer: CS_DISCONNECT_MQTT,RESET TCHAT!");
						resetTchat();
					}
				}
			}

			// tchat长时间未接待则停止请求
			if (uiStatus != 9 && waitingKefu == false) {
				long time_now = System.currentTimeMillis();
				if (lastReceiveTime > 0) {
					if (time_now - lastReceiveTime > noChatValidTimeoutMs) {
						Logger.error("onTimer: NO_CHAT_VALID_TIMEOUT,STOP REQUEST TCHAT!");
						stopRequest = true;
						resetTchat();
					}
				}
			}

			if(pollEnabled) {
				pollCounter++;
				if(pollCounter < 20 && pollCounter % 5 == 0) {
					chatListener.connect(sessionId,chatTargetId,true,false);
				}
			}
		} catch (Exception e) {
			Logger.error("Exception run:",e.toString());
		}

	}

	/**
	 * A linear scan of kefuUsers that skips entries with a null or blank id. Any exception is
	 * logged and the result is false.
	 */
	public boolean containsKefuId(String kefuId) {

		boolean ret = false;
		try {

			Iterator<ChatCallback> iter = kefuUsers.values().iterator();
			while (iter.hasNext()) {
				ChatCallback chatkfuser = iter.next();
				if (chatkfuser != null && chatkfuser.userId != null && chatkfuser.userId.trim().length() != 0) {
					if (chatkfuser.userId.equals(kefuId)) {
						ret = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			Logger.error("Exception findKefuid:", e.toString());
		}
		return ret;
	}


	public MessageRouter getSender() {
		return messageSender;
	}

	public String getSettingId() {
		return settingId;
	}

	public String getServerKey() {
		return serverKey;
	}

	public String getSessionId() {// 会话id
		return sessionId;
	}

	public String getKefuId() {
		return kefuId;
	}

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public EvaluationData getSessionState() {
		return sessionState;
	}


	public void setInRecovery(boolean inRecovery) {
		this.inRecovery = inRecovery;
	}

	public boolean isInRecovery() {
		return inRecovery;
	}

	public boolean isStopRequest() {
		return stopRequest;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Drops the connection without publishing the end-connection message, and goes to step 0
	 * without restamping statusTime. running and loggedIn are reset only when a connection
	 * existed.
	 */
	private void clearTchat() {
		try {
			Logger.error("clearThisTchat!CS_INIT");
			if (mqttConnection != null) {
				mqttConnection.disconnect();
				mqttConnection = null;
				clearSessionState();
				running = true;
				loggedIn = false;
			}

			updateStatus(0, false);
		} catch (Exception e) {
			Logger.error("Exception clearThisTchat:", e.toString());
		}
	}



	/**
	 * Unlike clearTchat, this first publishes the end-connection message over the open connection,
	 * then always resets running and loggedIn and restamps statusTime.
	 */
	private void resetTchat() {//断开并且重连
		try {
			Logger.error("resetThisTchat!CS_INIT");
			if (mqttConnection != null) {
				disconnectTchatServer();
				mqttConnection.disconnect();
				mqttConnection = null;
				clearSessionState();
			}
			running = true;
			loggedIn = false;

		updateStatus(0, true);
		} catch (Exception e) {
			Logger.error("Exception resetThisTchat:", e.toString());
		}

	}

	/**
	 * Sets running false before tearing down, so run stops after its network check until
	 * wakeUpChat is called.
	 */
	public void sleepChat() {
		try {
			Logger.error("sleepThisChat!CS_INIT");
			running = false;
			if (mqttConnection != null) {
				disconnectTchatServer();
				mqttConnection.disconnect();
				mqttConnection = null;
				clearSessionState();
			}
			loggedIn = false;
			updateStatus(0, true);
		} catch (Exception e) {
			Logger.error("Exception sleepThisChat:", e.toString());
		}
	}

	/**
	 * The step is already 0 after sleepChat, so the next tick starts over with the server fetch.
	 */
	public void wakeUpChat() {
		try {
			Logger.error("wakeUpThisChat :");
			running = true;
			restartRequest();
		} catch (Exception e) {
			Logger.error("Exception wakeUpThisChat:", e.toString());
		}
	}

	public void restartRequest() {
		try {
			Logger.error("reStartToRequest :");
			stopRequest = false;
			lastReceiveTime = System.currentTimeMillis();
			lastSendTime = System.currentTimeMillis();
		} catch (Exception e) {
			Logger.error("Exception reStartToRequest:", e.toString());
		}
	}

	/**
	 * After this the session no longer ticks. Both the connection and the scheduler are released,
	 * and the end-connection message is sent first if logged in.
	 */
	public void destroy() {
		try {
			Logger.error("ChatSession destory 1");
			if (mqttConnection != null) {
				disconnectTchatServer();
				mqttConnection.disconnect();
				mqttConnection = null;
				clearSessionState();
			}
			if (timer != null) {
				Logger.error("ChatSession destory 2");
				timer.removeRunnable(this);
				timer.removeRunnable(messageSender);
				timer.stopTimer();
				timer = null;
			}
		} catch (Exception e) {
			Logger.error("Exception ChatSession destory:", e.toString());
		}
	}

	private void clearSessionState() {
		sessionState.userId = null;
		sessionState.sessionId = null;
	}

	/**
	 * Publishes only when a login stored sessionState.userId, and it must run before the
	 * connection is nulled, because publishing needs a live mqttConnection.
	 */
	public void disconnectTchatServer() {//退出聊天室
		try {
			if (sessionState == null || sessionState.userId == null)
				return;
			publishConnectMsgWithAck(RequestBuilder.buildEndConnection(sessionState.userId, AppState.getInstance().uid));
		} catch (Exception e) {
			Logger.error("Exception disconnectTChatServer:", e.toString());
		}
	}

    /**
     * Maps connection status 0, 1 and 2 to mqttStatus 11, 10 and 12. On connect it tries the room
     * join immediately instead of waiting for the next tick.
     */
    @Override
	public void onStateChanged(int status) {
		if (status == 0){
			Logger.error("onConnectStatus Mqtt BASE_CORE_DISCONNECTED status:", status + "");
			mqttStatus = 11;
			chatListener.setUserLevel(sessionId, 15);
		}

		if (status == 1){
			Logger.error("onConnectStatus Mqtt BASE_CORE_CONNECTTING status:", status + "");
			mqttStatus = 10;
		}

		if (status == 2){
			Logger.error("onConnectStatus Mqtt BASE_CORE_CONNECTED status:", status + "");
			mqttStatus = 12;
			connectRoom();
			chatListener.setUserLevel(sessionId, 14);
		}
	}

	/**
	 * Expects params as [result flag, tchat client id, JSON text with "connectable", session id,
	 * ?, server time]. Success needs both the flag and connectable to be true, and it moves to
	 * step 9 and stores the ids in sessionState.
	 */
	private void handleLoginResult(JSONArray params) {
		if(params == null) {
			return;
		}
		try {
			Logger.info("onPublish_LoginResult, params: " + params);
			boolean loginresult = false;
			boolean connectable = false;

			String solidpre = null;
			// If this parsing fails, both flags stay false and the reply is treated as a failed
			// login.
			try {
				loginresult = (Boolean) params.get(0);
				solidpre=params.get(2).toString();
				JSONObject jsosolid = new JSONObject(solidpre);
				if(jsosolid.has("connectable"))
				   connectable = jsosolid.getBoolean("connectable");
			} catch (Exception e) {
				Logger.error("Exception loginresult connectablejson:", e.toString());
			}

			if (loginresult == true && connectable == true) {
				String tchatclientid = params.get(1).toString();
				String sessionId = params.get(3).toString();
				long nowtime = params.getLong(5);
				if (nowtime > 0)
					AppState.getInstance().lastSyncTime = nowtime - System.currentTimeMillis();
				if (tchatclientid == null || sessionId == null) {
					Logger.warn("loginresult faild:tchatclientid=", tchatclientid, "sessionid=", sessionId);
					loggedIn = false;
					updateStatus(8, true);
					chatListener.setUserLevel(this.sessionId, 17);
				} else {
					loggedIn = true;
					updateStatus(9, true);
					sessionState.userId = tchatclientid;
					sessionState.sessionId = sessionId;
					chatListener.setUserLevel(this.sessionId, 16);
				}
			} else {
				Logger.info("loginresult faild:loginresult==false");
				loggedIn = false;
				updateStatus(8, true);
				// When the third element equals this fixed code, the connection is reset as well,
				// beyond the normal step-8 retry.
				if(solidpre.equals("100051")) {
					resetTchat();
				}
				chatListener.setUserLevel(this.sessionId, 17);
			}

		} catch (Exception e) {
			Logger.error("Exception loginresult faild:", e.toString());
			updateStatus(8, true);
			chatListener.setUserLevel(this.sessionId, 17);
		}
	}

	/**
	 * The compressed payload decodes to a JSON array made of a count followed by four entries per
	 * message. For a count of 2, the messages sit at indexes 1–4 and 5–8. Only senders carrying
	 * the ISME marker are passed on, with issendmsg set to true.
	 */
	private void handleRemoteHistory(String paramsStr) {
		if (paramsStr == null) {
			return;
		}
		try {
			Logger.info("onPublish_remoteHistoryMessage");
			String unzipStr = CompressUtil.decompress(paramsStr);
			if (unzipStr == null || unzipStr.length() <= 0) {
				Logger.info("onPublish_remoteHistoryMessage return,params invalid");
				return;
			}
			Logger.info("onPublish_remoteHistoryMessage=" + unzipStr);
			JSONArray msgJarr = new JSONArray(unzipStr);
			int size = msgJarr.getInt(0);
			// 每条消息占4项：时间、userid、userinfo、msgxml
			for (int i = 0; i < size; i++) {
				long msgtime = msgJarr.getLong(i * 4 + 1 + 0);
				String userId = msgJarr.getString(i * 4 + 1 + 1);
				String userinfo = msgJarr.getString(i * 4 + 1 + 2);
				String msgxml = msgJarr.getString(i * 4 + 1 + 3);
				if (msgtime <= 0 || userId == null)
					continue;
				if (!DensityUtil.containsIsmeMarker(userId))
					continue;
				receiveMessage(true, msgtime, userId, userinfo, msgxml);
			}
		} catch (Exception e) {
			Logger.error("Exception onPublish_remoteHistoryMessage:", e.toString());
		}
	}

	/**
	 * Parses the XML body to a map and picks a parser by its "type". Each recognised type returns
	 * early if its parser yields null. Unknown types are dropped, and a built message is handed to
	 * the MessageRouter.
	 */
	private void receiveMessage(boolean issendmsg, long msgtime, String userId, String userinfo, String msgxml) {
		Logger.info("ChatSession # onReceiveMsg # msgxml: " + msgxml + "; userid: " + userId + "; msgtime: " + msgtime + "; userinfo: " + userinfo);
		try {
			// userinfo is parsed before any other check, so invalid JSON there drops the message
			// through the catch.
			JSONObject jsouserinfo = new JSONObject(userinfo);
			if (msgtime <= 0) {
				Logger.info("onReceiveMsg return,sendtime<=0");
				return;
			}
			if (userId == null || userId.trim().length() == 0) {
				Logger.info("onReceiveMsg return,userid invalid");
				return;
			}
			if (msgxml == null || msgxml.trim().length() == 0) {
				Logger.info("onReceiveMsg return,msgxml invalid");
				return;
			}

			BaseMessage baseMessage = null;

			Map<String, String> msgmap = XmlMapParser.parseXmlToMap(msgxml, null);
			// settingid is overwritten only for clientType 1, while settingname is always set on
			// the map.
			if (AppState.getInstance().clientType == 1)
				msgmap.put("settingid", settingId);
			msgmap.put("settingname", settingName);
			String type_str = null;
			if (msgmap != null)
				type_str = msgmap.get("type");
			if (type_str == null) {
				Logger.info("onReceiveMsg return,type invalid");
				return;
			}


			int type = 0;
			try {
				// A non-numeric type becomes 0, which matches no branch, so the message is
				// dropped.
				type = Integer.valueOf(type_str);
			} catch (Exception e) {
				Logger.warn("make type exception", e.toString());
				type = 0;
			}
			if (type == 1) {// 文本消息
				baseMessage = TextMessage.parseReceived(userId, jsouserinfo, msgtime, msgmap);
				if (baseMessage == null) {
					Logger.info("onReceiveMsg return,ChatTextMsg.createFromNET failed");
					return;
				}
			}


			if (type == 7) {// 图文消息
				baseMessage = RichTextMessage.fromParams(userId, jsouserinfo, msgtime, msgmap, issendmsg);
				if (baseMessage == null) {
					Logger.info("onReceiveMsg return,ChatRichTextMsg.createFromNET failed");
					return;
				}
			}

			if (type == 2) {// 图片消息
				Logger.info("接收到图片消息", "msgxml=" + msgxml);
				baseMessage = PictureMessage.fromParams(userId, jsouserinfo, msgtime, msgmap);
				if (baseMessage == null) {
					Logger.info("onReceiveMsg return,ChatPictureMsg.createFromNET failed");
					return;
				}
			}

			if (type == 6) {// 语音消息
				Logger.info("接收到语音消息", "msgxml=" + msgxml);
				baseMessage = VoiceMessage.parseReceived(userId, jsouserinfo, msgtime, msgmap);
				if (baseMessage == null) {
					Logger.info("onReceiveMsg return,ChatVoiceMsg.createFromNET failed");
					return;
				}
			}

			if (type == 8) {// 视频消息
				Logger.info("接收到视频消息", "msgxml=" + msgxml);
				baseMessage = VideoMessage.parseReceived(userId, jsouserinfo, msgtime, msgmap);
				if (baseMessage == null) {
					Logger.info("onReceiveMsg return,ChatVoiceMsg.createFromNET failed");
					return;
				}

			}

			if (type == 4) {// 文件消息
				baseMessage = FileMessage.fromParams(userId, jsouserinfo, msgtime, msgmap);
				if (baseMessage == null) {
					Logger.info("onReceiveMsg return,ChatVoiceMsg.createFromNET failed");
					return;
				}
			}

			if (type == 5) {// 系统消息
				baseMessage = SystemMessage.fromParams(userId, jsouserinfo, msgtime, msgmap);
				if (baseMessage == null) {
					Logger.info("onReceiveMsg return,ChatSystemMsg.createFromNET failed");
					return;
				}
			}

			if (baseMessage == null) {
				Logger.info("onReceiveMsg return,type not match anyone!");
				return;
			}

			// issendmsg is true for history and false for live remoteSendMessage pushes. The
			// sendstatus flag is read only for history.
			baseMessage.isSent = issendmsg;
			if (baseMessage.isSent)
				if (msgmap.get("sendstatus") != null && msgmap.get("sendstatus").equals("1")) {
					baseMessage.isSendStateMsg = true;
				}
			messageSender.receiveMessage(baseMessage);// 交给消息路由处理
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("Exception onReceiveMsg:", e.toString());
		}
	}

	/**
	 * Expects [time, user id, userinfo JSON, message XML]. Fewer than four elements are ignored.
	 */
	private void handleRemoteSendMessage(JSONArray params) {
		if (params == null) {
			return;
		}
		try {
			Logger.info("onPublish_remoteSendMessage, params size =" + params.length());
			if (params.length() < 4) {
				return;
			}
			long msgtime = params.getLong(0);
			String userId = params.getString(1);
			String userinfo = params.getString(2);
			String msgxml = params.getString(3);
			receiveMessage(false, msgtime, userId, userinfo, msgxml);
		} catch (Exception e) {
			Logger.error("Exception onPublish_remoteSendMessage:",e.toString());
		}
	}

	/**
	 * Merges a user into kefuUsers. Ids with the T2D marker become Visitor and isIsmeNotT2D ids
	 * become AgentUser. An existing entry is updated in place and kept as the same object, and the
	 * stored object is returned only if it is new or changed.
	 */
	private ChatCallback updateKefuUser(JSONObject jso) { // 解析userinfo，返回有变化的用户，无变化返回null
		boolean updated = false;
		ChatCallback rc = null;
		try {
			if (jso == null) {
				Logger.info("onChatBaseUserChanged return, userinfostr invalid!");
				return null;
			}

			String userId = jso.getString("userid");

			if (DensityUtil.containsT2DMarker(userId)) {
				rc = Visitor.fromJson(jso.toString());
				ChatCallback origiKfUser = kefuUsers.get(userId);
				if (origiKfUser == null) {
					kefuUsers.put(userId, rc);
					updated = true;
				} else {
					updated = Visitor.updateFrom((Visitor) origiKfUser, (Visitor) rc);
					kefuUsers.put(userId, origiKfUser);
					rc = origiKfUser;
				}
			}

			if (DensityUtil.isIsmeNotT2D(userId)) {
				rc = AgentUser.fromJson(jso.toString());
				ChatCallback origiKfUser = kefuUsers.get(userId);
				if (origiKfUser == null) {
					kefuUsers.put(userId, rc);
					updated = true;
				} else {
					updated = AgentUser.updateFrom((AgentUser) origiKfUser, (AgentUser) rc);
					kefuUsers.put(userId, origiKfUser);
					rc = origiKfUser;
				}
			}

		} catch (Exception e) {
			Logger.error("Exception onChatBaseUserChanged:", e.toString());
			return null;
		}
		if(updated==false)
			return null;
		return rc;
	}

	/**
	 * Reads the user JSON at index 1 and does nothing unless the user changed. For clientType 0,
	 * agent status 0, 4 or 5 reports a leave, marks step 5 and then resets to step 0, while status
	 * 1 or 2 reports a join.
	 */
	private void handleRemoteSearchWaiter(JSONArray params) {
		if (params == null) {
			return;
		}
		try {
			Logger.info("onPublish_remoteSearchWaiter, params size =" + params.length());
			String userinfo = params.getString(1);
			JSONObject infoJab = new JSONObject(userinfo);
			ChatCallback chatKefu = updateKefuUser(infoJab);
			if (chatKefu == null ) {
				return;
			}

			kefuUsers.put(chatKefu.userId, chatKefu);
			Logger.info("onPublish_remoteNotifyUserInformation ", chatKefu.toString());

			if (AppState.getInstance().clientType == 0) {
				if (chatKefu.status == 0 || chatKefu.status == 4 || chatKefu.status == 5) {
					notifyUserChanged2UI(chatKefu, 0, false);
					updateStatus(5, true);
					resetTchat();
				} else if (chatKefu.status == 1 || chatKefu.status == 2) {
					notifyUserChanged2UI(chatKefu, 1, false);
				}
			}

			messageSender.updateUserInfo(chatKefu);
		} catch (Exception e) {
			Logger.error("Exception onPublish_remoteNotifyUserInformation:", e.toString());
		}
	}

	/**
	 * isEnter is set only when the user was new or changed, but any known user is reported to the
	 * UI either way.
	 */
	private void handleRemoteNotifyUserEnter(JSONArray params) {
		if (params == null) {
			return;
		}
		try {
			Logger.info("onPublish_remoteNotifyUserEnter, params size =" + params.length());
			String userinfo = params.getString(1);
			JSONObject infoJab = new JSONObject(userinfo);
			String userid = infoJab.getString("userid");
			ChatCallback chatKefu = updateKefuUser(infoJab);
			if (chatKefu != null) {
					chatKefu.isEnter = 1;
					kefuUsers.put(chatKefu.userId,chatKefu);
			}

			if (kefuUsers.get(userid) != null)
				notifyUserChanged2UI(kefuUsers.get(userid), 1, false);
		} catch (Exception e) {
			Logger.error("Exception onPublish_remoteNotifyUserEnter:",e.toString());
		}
	}

	/**
	 * Reads the user id at index 0 and reports only users already in kefuUsers. The map is left
	 * unchanged.
	 */
	private void handleRemoteNotifyUserLeave(JSONArray params) {
		if (params == null) {
			return;
		}
		try {
			Logger.info("onPublish_remoteNotifyUserLeave, params size =" + params.length());
			String uid = params.getString(0);
			if (uid == null) {
				return;// 未知的userid;
			}

			ChatCallback leaveuser = kefuUsers.get(uid);
			if (leaveuser == null) {
				return;// 未知的用户
			}
			notifyUserChanged2UI(leaveuser, 0, false);
		} catch (Exception e) {
			Logger.error("Exception onPublish_remoteNotifyUserLeave:",e.toString());
		}
	}

	/**
	 * Reads the sender at index 1. If the sender is this visitor, the chat is reset. A known agent
	 * that had entered is marked as left; when two or more marked agents are counted (the leaving
	 * one included) it is only removed, otherwise the whole chat is reset. For example, with two
	 * agents, one closing keeps the chat going.
	 */
	private void handleRemoteNotifyUserClose(JSONArray params) {
		try {
			Logger.info("onPublish_remoteNotifyUserClose, params size =" + params.length());
			String senderid = params.getString(1);
			if (senderid == null) {
				return;
			}

			if (AppState.getInstance().uid.equals(senderid)) {
				updateStatus(5, true);
				resetTchat();// 自己关闭会话，重置当前对话状态
				Logger.info("onPublish_remoteNotifyUserClose ", senderid + "");
			}

			ChatCallback leaveuser = kefuUsers.get(senderid);
			if (leaveuser == null) {
				return;// 未知的用户
			}

			if (leaveuser.isEnter == 0)
				return;

			leaveuser.isEnter = 0;
			kefuUsers.put(leaveuser.userId,leaveuser);

			int count = 0;
			Iterator<ChatCallback> iter = kefuUsers.values().iterator();
			while (iter.hasNext()) {
				ChatCallback chatkfuser = iter.next();
				if (chatkfuser != null && DensityUtil.containsT2DMarker(chatkfuser.userId)) {
					count++;
				}
			}

			if (count >= 2) {
				kefuUsers.remove(leaveuser.userId);
			} else {
				updateStatus(5, true);
				resetTchat();// 重置当前对话状态
				Logger.info("onPublish_remoteNotifyUserClose ", leaveuser.toString());
			}

			Logger.info("onPublish_remoteNotifyUserClose ", leaveuser.toString());
			notifyUserChanged2UI(leaveuser, 0, false);
		} catch (Exception e) {
			Logger.error("Exception ", e.toString());
		}
	}

	/**
	 * The first param is compressed scene data, and an update that sessionState.update rejects
	 * stops here. clientType 0 only forwards the scene. Other types also report the device type
	 * and, when product info has a URL, queue a subType 59 system message.
	 */
	private void handleRemoteNotifySessionScene(JSONArray params) {
		if (params == null) {
			return;
		}
		try {
			Logger.info("onPublish_remoteNotifySessionScene", "zipparams=" + params.toString());
			String zipparams = params.getString(0);
			String unzipStr = CompressUtil.decompress(zipparams);
			Logger.info("onPublish_remoteNotifySessionScene", "zipparamsstr=" + zipparams);
			Logger.info("onPublish_remoteNotifySessionScene", "paramsStr=" + unzipStr);
			if (unzipStr == null || unzipStr.length() <= 0) {
				Logger.info("onPublish_remoteNotifySessionScene return,params invalid");
				return;
			}
			if (!sessionState.update(unzipStr))
				return;

			if (AppState.getInstance().clientType == 0) {
				notifyChatSceneChanged2UI(sessionState);
				return;
			}

			notifyDeviceType2UI(sessionState.source, sessionState.deviceType);
			if (sessionState.productInfo != null && sessionState.productInfo.has("productInfoURL")) {// 有产品信息
				SystemMessage chatSystemMsg = new SystemMessage();
				// Uses the server-adjusted time from the login clock offset.
				chatSystemMsg.timestamp = AppState.getInstance().lastSyncTime + System.currentTimeMillis();
				chatSystemMsg.msgId = chatListener.nextMessageId(); // 每次场景推送都是新消息，不被当作重复消息丢弃
				chatSystemMsg.msgType = 5;
				chatSystemMsg.subType = 59;
				chatSystemMsg.inviteTitle = sessionState.productInfo.getString("productInfoURL");

				Logger.error("onPublish_remoteNotifySessionScene:", "chatSystemMsg.productInfoURL=" + chatSystemMsg.inviteTitle);
				messageSender.receiveMessage(chatSystemMsg);
			}

			notifyChatSceneChanged2UI(sessionState);
		} catch (Exception e) {
			Logger.error("Exception onPublish_remoteNotifySessionScene:",e.toString());
		}
	}
	
	/**
	 * Handled only for the current logged-in session id and a known agent, in which case it queues
	 * a subType 517 system message from that agent. onResult routes acknowledgements for the same
	 * method here too.
	 */
	private void handleRemoteRequestEvaluate(JSONArray params) {
		if (params == null) {
			return;
		}
		try {
			Logger.info("onPublish_remoteSendMessage, params size =" + params.length());
			if (params.length() < 2) {
				Logger.warn("onPublish_remoteRequestEvalute return,params.length invalid");
				return;
			}
			String arr = params.getString(0);
			String fromkfid = params.getString(1);
			if (arr == null || arr.trim().length() == 0 || !arr.equals(sessionState.sessionId)) {
				Logger.warn("onPublish_remoteRequestEvalute return,arr invalid");
				return;
			}

			if (fromkfid == null || fromkfid.trim().length() == 0 || !kefuUsers.containsKey(fromkfid)) {
				Logger.warn("onPublish_remoteRequestEvalute return,fromkfid invalid");
				return;
			}

			SystemMessage chatSystemMsg = new SystemMessage();
			chatSystemMsg.timestamp = chatListener.nextTimestamp();
			chatSystemMsg.msgId = chatListener.nextMessageId();
			chatSystemMsg.msgType = 5;
			chatSystemMsg.userId = fromkfid;
			chatSystemMsg.subType = 517;

			messageSender.receiveMessage(chatSystemMsg);
		} catch (Exception e) {
			Logger.error("Exception onPublish_remoteRequestEvalute:",e.toString());
		}
	}

	/**
	 * Uses the same session and known-agent checks as the evaluate handler before telling the UI
	 * the agent is typing.
	 */
	private void handleRemoteNotifyUserInputting(JSONArray params) {
		if (params == null) {
			return;
		}
		try {
			Logger.info("onPublish_remoteNotifyUserInputing, params size =" + params.length());
			if (params.length() < 2) {
				Logger.info("onPublish_remoteNotifyUserInputing, params size =" + params.length());
				return;
			}

			String arr = params.getString(0);
			String fromkfid = params.getString(1);
			if (arr == null || arr.trim().length() == 0 || !arr.equals(sessionState.sessionId)) {
				Logger.warn("onPublish_remoteNotifyUserInputing return,arr invalid");
				return;
			}

			if (fromkfid == null || fromkfid.trim().length() == 0 || !kefuUsers.containsKey(fromkfid)) {
				Logger.warn("onPublish_remoteNotifyUserInputing return,fromkfid invalid");
				return;
			}

			notifyUserInputting2UI(fromkfid);
		} catch (Exception e) {
			Logger.error("Exception onPublish_remoteNotifyUserInputing:",e.toString());
		}
	}

	/**
	 * Element 0 is skipped. Each later element is JSON text for an array of user objects, and
	 * every known user in it is reported to the UI.
	 */
	private void handleRemoteNotifyUserList(JSONArray params) {
		if (params == null) {
			return;
		}
		try {
			Logger.info("onPublish_remoteNotifyUserList, params size =" + params.toString());
			if (params.length() <= 0) {
				return;
			}
			
			for (int i = 1; i < params.length(); i++) {
				String paramsStr = params.getString(i);
				JSONArray userListJson = new JSONArray(paramsStr);
				if(paramsStr != null) {
					for (int j = 0; j < userListJson.length(); j++) {
						ChatCallback chatKefu = updateKefuUser(userListJson.getJSONObject(j));
						String userid = userListJson.getJSONObject(j).getString("userid");
						if (chatKefu != null) 
							kefuUsers.put(chatKefu.userId, chatKefu);
						if (kefuUsers.get(userid) != null) 
							notifyUserChanged2UI(kefuUsers.get(userid), 1, false);					
					}
				}
			}
		} catch (Exception e) {
			Logger.error("Exception onPublish_remoteNotifyUserList:",e.toString());
		}
	}

	/**
	 * Accepts two layouts. With more than four elements it reads id, name, action, title, type,
	 * ts0 and reason from indexes 0–6; otherwise it reads name, action, title and type from 0–3,
	 * with id 0 and the last two null.
	 */
	private void handleRemoteNotifyTransferAction(JSONArray params) {
		try {
			Logger.info("ChatSession # onPublish_remoteNotifyTransferAction # params: " + params);
			if (params == null || params.length() <= 0) {
				return;
			}
			int id = 0;
			String n= null;
			int action = 0;
			String fp= null;
			String transType= null;
			String ts0= null;
			String reason= null;
			if(params.length() > 4){
				id = params.getInt(0);
				n = params.getString(1);
				action = params.getInt(2);
				fp = params.getString(3);
				transType = params.getString(4);
				ts0 = params.getString(5);
				reason = params.getString(6);
			}else{
				n = params.getString(0);
				action = params.getInt(1);
				fp = params.getString(2);
				transType = params.getString(3);
				ts0 = null;
				reason = null;
			}
			notifyTransferAction2UI(n, id,action, fp, transType, ts0,reason);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches downstream messages by their "method" name. Unknown methods are ignored, and
	 * malformed JSON is logged.
	 */
	@Override
	public void onMessage(String msg) {
		Logger.error("TCHAT下行消息："+msg);
		try {
			JSONObject jsobj = new JSONObject(msg);
			String method = jsobj.getString("method");
			if (method.equals("LoginResult")) {
				JSONArray params = (JSONArray) jsobj.get("params");
				handleLoginResult(params);
				return;
			}
			if (method.equals("remoteHistroyMessage")) {
				JSONArray params = (JSONArray) jsobj.get("params");
				handleRemoteHistory(params.getString(0));
				return;
			}

			if (method.equals("remoteSendMessage")) {
				JSONArray params = (JSONArray) jsobj.get("params");
				handleRemoteSendMessage(params);
				return;
			}

			if (method.equals("remoteSearchWaiter") || method.equals("remoteNotifyUserInformation")) {
				// 获取自己接待的客服信息
				JSONArray params = (JSONArray) jsobj.get("params");
				handleRemoteSearchWaiter(params);
				return;
			}

			if (method.equals("remoteNotifyUserEnter")) {
				JSONArray params = (JSONArray) jsobj.get("params");
				handleRemoteNotifyUserEnter(params);
				return;
			}
			if (method.equals("remoteNotifyUserLeave")) {
				JSONArray params = (JSONArray) jsobj.get("params");
				handleRemoteNotifyUserLeave(params);
				return;
			}

			if (method.equals("remoteNotifyUserClose")) {
				JSONArray params = (JSONArray) jsobj.get("params");
				handleRemoteNotifyUserClose(params);
				return;
			}

			if (method.equals("remoteNotifySessionScene")) {
				JSONArray params = (JSONArray) jsobj.get("params");
				handleRemoteNotifySessionScene(params);
				return;
			}
			
			if (method.equals("remoteRequestEvalute")) {
				JSONArray params = (JSONArray) jsobj.get("params");				
				handleRemoteRequestEvaluate(params);
				return;
			}

			if (method.equals("remoteNotifyUserInputing")) {
				JSONArray params = (JSONArray) jsobj.get("params");
				handleRemoteNotifyUserInputting(params);
				return;
			}
			
			if (method.equals("remoteNotifyUserList")) {
				JSONArray params = (JSONArray) jsobj.get("params");
				handleRemoteNotifyUserList(params);
				return;
			}

			if (method.equals("remoteNotifyTransferAction")) {
				JSONArray params = (JSONArray) jsobj.get("params");
				handleRemoteNotifyTransferAction(params);
				return;
			}
			

		} catch (Exception e) {
			Logger.error("Exception onPublish:", e.toString());
		}
	}

	/**
	 * Handles acknowledgements of uplink publishes. For a sent message it pulls the msgid out of
	 * the XML at index 3 and reports the result flag to the router.
	 */
	@Override
	public void onResult(boolean bResult, String msg) {
		Logger.error("TCHAT上行返回消息："+msg);
		try {
			JSONObject jsobj = new JSONObject(msg);
			String method = jsobj.getString("method");
			if (method.equals("remoteSendMessage")) {
				JSONArray params = (JSONArray) jsobj.get("params");
				if (params == null) {
					return;
				}
				Logger.info("onPublish_remoteSendMessage, params size =" + params.length());
				if (params.length() < 4) {
					return;
				}
				String msgxml = params.getString(3);
				if (msgxml == null || msgxml.trim().length() == 0) {
					return;
				}

				Map<?, ?> msgmap = DensityUtil.parseMsgXml(msgxml);
				String msgid = (String) msgmap.get("msgid");
				if (msgid == null || msgid.trim().length() == 0) {
					return;
				}
				messageSender.onSendMessageAck(bResult, msgid);
			}

			if (method.equals("remoteRequestEvalute")) {// 邀请评价回复
				JSONArray params = (JSONArray) jsobj.get("params");
				handleRemoteRequestEvaluate(params);
				return;
			}

		} catch (Exception e) {
			Logger.error("Exception onPublishACK:", e.toString());
		}
	}

	/**
	 * A plugin session uses the sessionId from the global statusListener. Otherwise it uses the
	 * connection's id, or "" when no connection exists yet.
	 */
	private String resolveSessionId() {// 插件会话使用插件给出的sessionid
		String sessionid = "";
		if (resolveChatType() != 0) {
			sessionid = AppState.getInstance().statusListener.sessionId;
			Logger.info("会话id", "sessionid2=" + sessionid);
			return sessionid;
		}
		if (mqttConnection != null)
			sessionid = mqttConnection.getSessionId();

		Logger.info("会话id", "sessionid=" + sessionid);
		return sessionid;
	}

	/**
	 * Returns 10000 when the global statusListener's settingId equals this session's, and 0
	 * otherwise.
	 */
	private int resolveChatType() {// 插件会话返回10000，否则返回0
		int chattype = 0;
		if (AppState.getInstance().statusListener != null && settingId.equals(AppState.getInstance().statusListener.settingId)) {
			Logger.info("chattype", "chattype=" + chattype);
			chattype = 10000;
		}
		return chattype;
	}

	/**
	 * Stamps the tchat session id stored at login (null before login) and the setting id and name
	 * onto an outgoing message.
	 */
	public boolean fillBaseMessage(BaseMessage msg) {
		if (msg == null)
			return false;
		try {
			Logger.error("makeupBaseMessage:", sessionState.sessionId);
			msg.sessionId = sessionState.sessionId;
			msg.settingId = settingId;
			msg.settingName = settingName;

			return true;
		} catch (Exception e) {
			Logger.error("Exception makeupBaseMessage:", e.toString());
		}

		return false;
	}

	/**
	 * After more than 10 minutes without sending, the first such message is also kept as pending
	 * and the chat is woken. The message is still handed to the router at once, and lastSendTime
	 * restarts the idle window.
	 */
	public void sendMessage(BaseMessage msg) {
		try {
			long time_now = System.currentTimeMillis();
			if (lastSendTime != 0 && time_now - lastSendTime > noSendTimeoutMs) {
				if (pendingMessage == null)
					pendingMessage = msg;
				wakeUpChat();
			}
			messageSender.sendMessage(msg);
			lastSendTime = System.currentTimeMillis();
		} catch (Exception e) {
			Logger.error("Exception sendMessage:", e.toString());
		}
	}

	/**
	 * Publishes only at step 9, so visitor messages sent before login or after teardown are
	 * dropped here.
	 */
	public void publishVisitorMsgWithAck(String msg) {
		try {
			if (mqttConnection != null && uiStatus == 9)
				mqttConnection.publish(msg);
		} catch (Exception e) {
			Logger.error("Exception publishVisitorMSGWithACK:",e.toString());
		}
	}

	/**
	 * Unlike the visitor variant, this publishes in any step while a connection exists, which room
	 * connect, keepalive and end-connection need.
	 */
	public void publishConnectMsgWithAck(String msg) {
		try {
			Logger.error("publishConnectMSGWithACK:" + msg);
			if (mqttConnection != null)
				mqttConnection.publish(msg);
		} catch (Exception e) {
			Logger.error("Exception publishConnectMSGWithACK:",e.toString());
		}
	}

	private void notifyInitResult2UI() {
		try {
			if (uiListener != null)
				uiListener.notifyStatus(AppState.getInstance().version, 0);
		} catch (Exception e) {
			Logger.error("Exception notifyInitResult2UI:",e.toString());
		}
	}

	/**
	 * IsUserAction selects the listener call: 0 calls notifyUserAction, 1 calls
	 * notifyUserActionFlag with onstart, and 2 calls notifyUserMessage. Any other value makes no
	 * call.
	 */
	public void notifyUserChanged2UI(ChatCallback chatKefu, int IsUserAction, boolean onstart) {
		try {
			if (uiListener == null || kefuUsers == null)
				return;
			if (IsUserAction == 0)
				uiListener.notifyUserAction(getSessionId(), chatKefu.userId, chatKefu);
			if (IsUserAction == 1)
				uiListener.notifyUserActionFlag(getSessionId(), chatKefu.userId, chatKefu, onstart);
			if (IsUserAction == 2)
				uiListener.notifyUserMessage(getSessionId(), chatKefu.userId, chatKefu);
		} catch (Exception e) {
			Logger.error("Exception notifyUserChanged2UI:",e.toString());
		}
	}

	private void notifyChatSceneChanged2UI(EvaluationData sessionState) {
		try {
			if (uiListener != null)
				uiListener.notifyEvaluation(getSessionId(), sessionState);
		} catch (Exception e) {
			Logger.error("Exception notifyChatSceneChanged2UI:",e.toString());
		}
	}


	private void notifyUserInputting2UI(String kefuid) {
		try {
			if (uiListener != null)
				uiListener.notifyNotice(getSessionId(), kefuid);
		} catch (Exception e) {
			Logger.error("Exception notifyUserInputting2UI:",e.toString());
		}
	}

	public void notifyChatMessage2UI(List<BaseMessage> msgList, BaseMessage msg, int flagposition) {
		Log.i("sessiontest", "ChatSession # notifyChatMessage2UI # getSessionID: " + getSessionId() + "; _chatsessionid: " + sessionId);
		try {
			// A message whose userId equals the local uid is marked read before the UI sees it.
			if(msg != null && AppState.getInstance().uid.equals(msg.userId))//自己的消息
				msg.isRead = true;
			
			if (uiListener != null)
				uiListener.notifyHistory(getSessionId(), msgList, msg, flagposition);
		} catch (Exception e) {
			Logger.error("Exception notifyChatMessage2UI:",e.toString());
		}
	}

	/**
	 * Adds the queue number of the current kefuId's entry, or -1 when there is none, and passes
	 * errorcode as the computed UI code from updateStatus.
	 */
	public void notifyChatStatus2UI(int nid, int errorcode) {
		try {
			if (uiListener == null)
				return;
			int queenum=-1;
			if(kefuUsers != null) {
				Visitor user = ((Visitor) kefuUsers.get(kefuId));
				if(user != null)
					queenum=user.queueNumber;
			}
			uiListener.notifyVisitorEvent(getSessionId(), nid, errorcode,queenum);
		} catch (Exception e) {
			Logger.error("Exception notifyChatStaus2UI:",e.toString());
		}
	}

	// 设备信息报告给UI
	public void notifyDeviceType2UI(String source, int devicetype) {
		try {
			if (uiListener != null) {
				uiListener.notifyFileUpload(getSessionId(),settingId,settingName, source, devicetype);
			}
		} catch (Exception e) {
			Logger.error("Exception notifyDeviceType2UI:", e.toString());
		}
	}

	/**
	 * The codes used in this class are 10001 for an unusable server reply, 10002 for an unusable
	 * agent reply and 10003 for a login timeout.
	 */
	public void notifyError2UI(int code) {
		try {
			if (uiListener != null)
				uiListener.onFinish(code);
		} catch (Exception e) {
			Logger.error("Exception notifyError2UI:",e.toString());
		}
	}

	/**
	 * Forwards the transfer fields in order, with null passed as the second listener argument.
	 */
	public void notifyTransferAction2UI(String name,int id,int action,String title,String type,String id1,String reason) {
		try {
			if (uiListener != null){
				uiListener.notifyProductInfo(getSessionId(), null, name,id,action,title,type,id1, reason);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
