/*
 * Routes connection traffic between the user interface and a single T2DConnection. Login first
 * decides where server addresses come from: it reuses the cached values on the login user, or it
 * fetches fresh ones through ServerInfoParser and copies them into GlobalParams and LoginUser
 * before calling the connection's login. Callbacks from the connection come back through the
 * ConnectionListener methods, which filter or reshape them before they reach the registered
 * T2DViewListener. The manager also keeps the recent-visitor map, the server time offset and the
 * stored untreated-message count. destroy or close tears down the connection and clears the shared
 * instance, so the next getInstance builds a new manager with a new connection.
 */
package cn.xiaoneng.t2d.session.connection;

import cn.xiaoneng.server.Broadcaster;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.model.TransferPlatform;
import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.c.util.ChatTarget;
import cn.xiaoneng.c.util.PreferenceStore;
import cn.xiaoneng.t2d.callback.ConnectionListener;
import cn.xiaoneng.t2d.callback.ConnectionInterface;
import cn.xiaoneng.t2d.callback.T2DViewListener;
import cn.xiaoneng.t2d.config.GlobalParams;
import cn.xiaoneng.t2d.parse.JsonParser;
import cn.xiaoneng.t2d.parse.ServerInfoParser;
import cn.xiaoneng.t2d.parse.ServerInfoParser.ServerInfoListener;
import cn.xiaoneng.t2d.session.flash.SessionUrlHelper;
import cn.xiaoneng.t2d.user.LoginUser;
import cn.xiaoneng.t2d.user.model.BaseUserInfo;
import cn.xiaoneng.t2d.user.model.CustomerUserInfo;
import cn.xiaoneng.t2d.user.model.VisitorUserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class T2DConnectionManager implements ConnectionListener {
	/**
	 * Created lazily by getInstance and set back to null by release, so one manager and its
	 * connection live between creation and teardown.
	 */
	private static T2DConnectionManager instance;

	/**
	 * Created once in the constructor with this manager as its listener, and set to null in
	 * release; each request method checks for null so calls made after teardown do nothing.
	 */
	private ConnectionInterface connectionInvoke = null;
	private T2DViewListener viewListener;

	private LoginUser loginUser = null;
	/**
	 * Starts at -1, meaning no recent list has been received yet; onUserList compares each
	 * incoming sendKey against it to drop stale batches and to decide when to rebuild the list.
	 */
	private int recentSendKey = -1; // 近期访客列表的递增标识
	
	/**
	 * Keyed by visitor user ID, so a repeated ID in later batches replaces the earlier entry
	 * instead of adding a duplicate.
	 */
	private Map<String, BaseUserInfo> recentUsers = new HashMap<String, BaseUserInfo>();
	
	public static T2DConnectionManager getInstance() {
		if (instance == null) {
			instance = new T2DConnectionManager();
		}
		return instance;
	}
	
	private T2DConnectionManager() {
		connectionInvoke = new T2DConnection(this);
	}
	
	///////////////////////////////////////// public methods /////////////////////////////////////////////////////////
	public void registerViewListener(T2DViewListener _listener) {
		Logger.debug("T2DConnectionManager # registerT2DConnectionCallback # t2dViewListener: " + _listener);
		// A null listener is ignored, so the registered listener stays in place; only release
		// clears it.
		if (null == _listener) {
			return;
		}
		viewListener = _listener;
	}

	
	/** 请求第一次登录 */
	public void requestLogin() {
		Logger.debug("T2DConnectionManager # requestLogin # in, _t2dConnectionInvoke: " + connectionInvoke);
		loginUser = GlobalParams.loginUser;	
		
		// The connection gets the same login user before either branch below runs, so the direct
		// login and the fetched-server path both work on this object.
		T2DConnection.setLoginUser(loginUser);
		
		boolean isValidFlashServer = loginUser.usesTcpServers();
		Logger.debug("T2DConnectionManager # requestLogin # isValidFlashServer: " + isValidFlashServer);
		
		// Long.valueOf on the next check throws for a null or blank string, so a missing site ID
		// is replaced with "0" first.
		if (null == GlobalParams.siteId || GlobalParams.siteId.trim().length() <= 0) {
			GlobalParams.siteId = "0";
		}
		
		if (isValidFlashServer && (Long.valueOf(loginUser.authToken) - Long.valueOf(GlobalParams.siteId)) < (10 * 60 * 1000)) {
			Map<String, String> serverMap = new HashMap<String, String>();
			// These three keys are the same map keys that the fetched-server path reads back into
			// logServer and siteKey, so the saved server info matches either way.
			serverMap.put("siteidOrSellerid", loginUser.siteId);
			serverMap.put("xpushim", loginUser.logServer);
			serverMap.put("xpushthirdpush", loginUser.siteKey);
			Logger.debug("T2DConnectionManager # requestLogin # local getFlashServer, serverMap: " + serverMap);
			Broadcaster.saveServerInfo(AppConfig.application,serverMap);
			
			if (null != connectionInvoke) {
				connectionInvoke.requestLogin();
			}
		} else {
			// Otherwise fresh server addresses are fetched; connectionInvoke.requestLogin then
			// runs from the result callback instead of here.
			getFlashServer();
		}
	}
	
	/** flash接口 */
	public void getFlashServer() {
		loginUser = GlobalParams.loginUser;

		Logger.debug("dbg001,\u670d\u52a1\u5668\u5730\u5740,GlobalParams.FLASH_SERVER_URL =" + GlobalParams.customerId);
		// No request can be built without a login user, so nothing is fetched and no login
		// follows.
		if (null == loginUser) {
			return;
		}
		
		String FLASH_URL_Request = GlobalParams.customerId + "?siteid=" + loginUser.siteId + "&from=androidapp"; 

		// The parser is kept in GlobalParams.currentTag so the callback below can call
		// findLineWithPrefix on the same instance. The listener is attached before load starts the
		// request at the end of this method.
		GlobalParams.currentTag = ServerInfoParser.getInstance();
		
		GlobalParams.currentTag.setListener(new ServerInfoListener() {
			@Override
			public void onResult(Map<String, String> map) {
				// The site ID is added to the map before it is saved, under the same key that the
				// cached path in requestLogin uses.
				map.put("siteidOrSellerid", loginUser.siteId);
				Broadcaster.saveServerInfo(AppConfig.application ,map);
				
				// The t2d and tchat server values are each passed to findLineWithPrefix with the
				// ";" separator and the "tcp" prefix, instead of being stored raw like the other
				// entries.
				GlobalParams.networkType = GlobalParams.currentTag.findLineWithPrefix(map.get("t2dmqttserver"), ";","tcp");
				GlobalParams.countryCode = GlobalParams.currentTag.findLineWithPrefix(map.get("tchatmqttserver"), ";","tcp");
				GlobalParams.visitorSource = map.get("crmserver");
				GlobalParams.referrerUrl = map.get("manageserver");
				GlobalParams.chatUrl = map.get("fileserver");
				GlobalParams.appKey = map.get("t2dstatus");
				GlobalParams.tchatUrl = map.get("xpushim");
				GlobalParams.t2dUrl = map.get("xpushthirdpush");
				GlobalParams.pushToken = map.get("settingserver");
				GlobalParams.sdkVersion = map.get("apiserver");
				AppConfig.trailServer = map.get("trailserver");
	        
				// The fetched addresses are copied onto the login user so that
				// connectionInvoke.requestLogin, which holds the same LoginUser, sees them.
				if (null != loginUser) {
					loginUser.t2dServer = GlobalParams.networkType;
					loginUser.tchatServer = GlobalParams.countryCode;
					
					loginUser.fileServer = GlobalParams.visitorSource;
					loginUser.uploadServer = GlobalParams.referrerUrl;
					loginUser.avatarServer = GlobalParams.chatUrl;
					
					loginUser.companyName = GlobalParams.appKey;
					
					loginUser.logServer = GlobalParams.tchatUrl;
					loginUser.siteKey = GlobalParams.t2dUrl;
					loginUser.siteName = GlobalParams.sdkVersion;
					
					loginUser.pushServer = AppConfig.trailServer;
				}
				
				Logger.debug("T2DConnectionManager requestLogin getFlashServer, t2d: " + GlobalParams.networkType + "; tchat: " + GlobalParams.countryCode 
		    			+ "; crm: " + GlobalParams.visitorSource 
		    			+ "; trailServer: " + AppConfig.trailServer 
		    			+ "; t2dStatus: " + GlobalParams.appKey 
		    			+ "; xpushimserver: " + GlobalParams.tchatUrl 
		    			+ "; xpushthirdpushserver: " + GlobalParams.t2dUrl
		    			+ "; apiserver: " + GlobalParams.sdkVersion);
				
				if (null != connectionInvoke) {
					connectionInvoke.requestLogin();
				}
			}

			@Override
			public void onError(String error) {
				// A failed fetch goes through onConnectResult like a failed connection, so it
				// counts against the same GlobalParams.connectionState budget.
				onConnectResult(false, error);
			}
		});
		SessionUrlHelper.load(FLASH_URL_Request);
	}
	
	/** 用户发起注销 */
	public void requestLogout() {
		Logger.debug("T2DConnectionManager # requestLogout # in, _t2dConnectionInvoke: " + connectionInvoke);
		if (null != connectionInvoke) {
			// Unlike close, this asks the connection to log out; destroy uses it before release.
			connectionInvoke.requestLogout();
		}
	}
	
	/** 用户关闭 */
	private void requestEndConnection() {
		Logger.debug("T2DConnectionManager # requestEndConnection # in, _t2dConnectionInvoke: " + connectionInvoke);
		if (null != connectionInvoke) {
			connectionInvoke.requestEndConnection();
		}
	}
	
	/** 请求恢复会话 */
	public void requestUserRegain() {
		Logger.debug("T2DConnectionManager # requestUserRegain # in, _t2dConnectionInvoke: " + connectionInvoke);
		if (null != connectionInvoke) {
			connectionInvoke.requestUserRegain();
		}
	}
	
	/** 客服状态改变 */
	public void requestUpdateUserInfo(String status) {
		Logger.debug("T2DConnectionManager # requestUpdateUserInfomation # in, _t2dConnectionInvoke: " + connectionInvoke
				+ "; status: " + status);
		if (null != connectionInvoke) {
			connectionInvoke.requestUpdateUserInfo(status);
		}
	}
	
	/** 用户表管理请求 */
	public void requestUserManager(int action, String userID) {
		Logger.debug("T2DConnectionManager # requestUserManager # in, _t2dConnectionInvoke: " + connectionInvoke
				+ "; action: " + action
				+ "; guestUserId: " + userID);
		if (null != connectionInvoke) {
			connectionInvoke.requestUserManager(action, userID);
		}
	}
	
	/** 请求获取转移列表 */
	public void requestTransferUserList(int transferType) {
		Logger.debug("T2DConnectionManager # requestTransferUserList # in, _t2dConnectionInvoke: " + connectionInvoke
				+ "; groupType: " + transferType);
		if (null != connectionInvoke) {
			connectionInvoke.requestTransferUserList(transferType);
		}
	}


	/**
	 * Logs out, then releases. close ends the connection instead of logging out; both share the
	 * same teardown.
	 */
	public void destroy() {
		Logger.debug("T2DConnectionManager # destroy # in");
		requestLogout();
		release();
	}
	
	public void close() {
		Logger.debug("T2DConnectionManager # close # in");
		requestEndConnection();
		release();
	}
	
	private void release() {
		if (null != connectionInvoke) {
			// requestDestroy runs while connectionInvoke is still set; the field is cleared only
			// afterwards, so this call must stay first.
			connectionInvoke.requestDestroy();
		}
		if (null != viewListener) {
			viewListener = null;
		}
		if (null != connectionInvoke) {
			connectionInvoke = null;
		}
		if (null != instance) {
			// After this, getInstance builds a new manager with a new T2DConnection instead of
			// returning this one.
			instance = null;
		}
	}
	//////////////////////////////////////// ConnectionListener ////////////////////////////////////////////
	@Override
	public void onNetworkConnectStatus(int connectStatus) {
		Logger.debug("T2DConnectionManager # onNetworkConnectStatus # connectStatus: " + connectStatus);
		
		if (null != viewListener) {
			viewListener.onNetworkConnectStatus(connectStatus);
		}
	}
	
	// 第一次连接返回
	@Override
	public void onConnectResult(boolean success, String failedReasonID) {
		Logger.debug("T2DConnectionManager # onConnectResult # _t2dViewListener: " + viewListener
				+ "; success: " + success + ", failedReasonID: " + failedReasonID);
		
		// GlobalParams.connectionState works as a retry budget: reason "10000" uses one attempt
		// and fetches server info again while attempts remain. For example, at 3 a failure leaves
		// 2, a new fetch starts, and the view is not told.
		if (!success
				&& "10000".equals(failedReasonID)) {
			GlobalParams.connectionState--;
			if (0 < GlobalParams.connectionState) {
				getFlashServer();
			}
		}
		
		// These two reasons use up an attempt but start no new fetch.
		if (!success
				&& ("100079".equals(failedReasonID) || "10009".equals(failedReasonID))) {
			GlobalParams.connectionState--;
		}
		
		// The view hears the result only once the budget is at zero or below. This holds for
		// success too, so a success while the counter is still positive is not forwarded.
		if (null != viewListener && 0 >= GlobalParams.connectionState) {
			viewListener.onConnectResult(success, failedReasonID);
		}
	}
	
	@Override
	public void onLoginResult(boolean success, 
			String userInfo, 
			String failedReasonID) {
		Logger.debug("T2DConnectionManager # onLoginResult # _t2dViewListener: " + viewListener
				+ "; _loginUser: " + loginUser + "; GlobalParams.LOGIN_USER: " + GlobalParams.loginUser
				+ "; success: " + success + "; userInfo: " + userInfo + "; failedReasonID: " + failedReasonID);
		
		if (null == viewListener) {
			return;
		}
		
		// The cached login user may be missing here. It is taken from GlobalParams first, or else
		// loaded from local storage for the current user ID, before the fields below are set.
		if (null == loginUser
				&& null != GlobalParams.loginUser) {
			loginUser = GlobalParams.loginUser;
		} else if (null == loginUser
				&& null == GlobalParams.loginUser) {
			GlobalParams.loginUser = LoginUser.getLoginUserFromLocal(AppConfig.application, GlobalParams.currentUserId);
			loginUser = GlobalParams.loginUser;
		}
		
		Logger.debug("T2DConnectionManager # onLoginResult # after check # _t2dViewListener: " + viewListener + "; _loginUser: " + loginUser +  "; GlobalParams.LOGIN_USER: " + GlobalParams.loginUser);
		
		// Only a successful login that carries a user payload starts push and updates the login
		// user; a failure keeps the existing status and customer record for the callback below.
		if (success && null != userInfo ) {
			
			GlobalParams.networkReady = true;
			cn.xiaoneng.xpush.PushManager.start(AppConfig.application); //登录成功：选择推送通道并向推送服务器报告登录
			CustomerUserInfo customerUser = JsonParser.parseCustomerUser(userInfo);
			// If the payload cannot be parsed as a customer, push has still been started, but the
			// login user keeps its previous fields.
			if (null != customerUser) {
				loginUser.setCustomerUser(customerUser);
				loginUser.realName = customerUser.getUserIcon();
				loginUser.loginStatus = customerUser.getStatus(); 
				loginUser.isOnline = GlobalParams.debugMode;
			}
			
		}
		
		if (null != viewListener) {
			viewListener.onLoginResult(success, loginUser.loginStatus, loginUser.getCustomerUser(), failedReasonID);
		}
	}
	
	@Override
	public void onRegainResult(boolean success,
			int regState,
			String userInfo) {
		// Exceptions thrown by the view's regain handler are caught and printed, so they do not
		// propagate back into the connection.
		try {
			Logger.debug("T2DConnectionManager # onRegainResult # _t2dViewListener: " + viewListener
					+ "; success: " + success + "; status: " + regState + "; failedReasonID: " + userInfo);
			
			if (null == viewListener) {
				return;
			}
			
			viewListener.onRegainResult(success, regState, userInfo);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onUserCode(String userCode, long loginTime) {
		Logger.debug("T2DConnectionManager # onUserCode # _t2dViewListener: " + viewListener
				+ "; userCode: " + userCode + "; loginTime: " + loginTime);
		
		// The clock offset is stored before the view is notified, so any handler that reads
		// AppConfig.timeDelta sees the new value.
		setTimeDelta(loginTime);
		
		if (null != viewListener) {
			viewListener.onUserCode(userCode, loginTime);
		}
	}
	
	private void setTimeDelta(long loginTime) {
		Logger.debug("T2DConnectionManager # setTimeDelta # loginTime: " + loginTime + "; MyUtil.MY_TIMEDETA: " + AppConfig.timeDelta);
		
		// A loginTime of zero or below is ignored, and a timeDelta equal to Long.MAX_VALUE blocks
		// any update. Otherwise the offset is local time minus server login time; for example, now
		// 1,000,500 and loginTime 1,000,000 give 500.
		if (0l < loginTime && Long.MAX_VALUE != AppConfig.timeDelta) {
			long detatime= System.currentTimeMillis() - loginTime;
			Logger.debug("setTimeDelta detatime = " + detatime);
			AppConfig.timeDelta = detatime;
		}
	}
	
	/**
	 * Returns the map's live values view, so later batches change what the caller sees.
	 */
	public Collection<BaseUserInfo> getRecentUsers () {
		return recentUsers.values();
	}
	
	@Override
	public void onUserList(String userType, ArrayList<String> users, boolean updateType, int sendKey, int totalUser) {
		Logger.debug("T2DConnectionManager # onUserList # _recentSendkey: " + recentSendKey
				+ "; userType: " + userType + ", users: " + users + ", updateType: " + updateType + ", sendKey: " + sendKey + ", totalUser: " + totalUser);
		
		// Only the "RECENTS" type is handled; other list types are ignored. A null userType would
		// throw here.
		if ( userType.equals("RECENTS")) {
			// 忽略比当前递增标识旧的数据
			if (recentSendKey > sendKey) {
				return;
			}
			
			// A batch rebuilds the list when it is the first one (key still -1) or carries a
			// higher key, and otherwise merges. For example, with key 5 stored, 5 merges, 6
			// rebuilds and 3 was already dropped above.
			boolean bForceUpdate = (recentSendKey < 0) || (sendKey > recentSendKey);
			// The key is stored even when the batch is later dropped for having no listener or no
			// users, so an older batch arriving afterwards is still rejected.
			recentSendKey = sendKey;
			
			addUserToRecentList(bForceUpdate, users);
		}
	}
	
	private void addUserToRecentList(boolean bForceUpdate, ArrayList<String> userInfos) {
		Logger.debug("T2DConnectionManager # addUserToRecentList # _t2dViewListener: " + viewListener
				+ "; bForceUpdate: " + bForceUpdate + "; users: " + userInfos);
		
		if (null == viewListener) {
			return;
		}
		
		// An empty batch returns before the clear below, so a forced update with no users leaves
		// the old list in place and sends no notification.
		if (null == userInfos || userInfos.size() <= 0) {
			return;
		}
		
		if (bForceUpdate) {
			recentUsers.clear();
		}
		
		for (String userInfo : userInfos) {
			if (null == userInfo) {
				continue;
			}
			
			// Entries that are null or cannot be parsed are skipped one by one; the rest of the
			// batch is still added.
			VisitorUserInfo guestUser = JsonParser.parseGuestUser(userInfo);
			if (null == guestUser) {
				continue;
			}
			
			recentUsers.put(guestUser.getUserID(), guestUser);
		}
		
		// 更新最近访客通知
		viewListener.onRecentUsersUpdated();
	}

	@Override
	public void onUserChat(String userID, String userName, String simpleInfo, 
			String userInfo) {
		Logger.debug("T2DConnectionManager # onUserChat # _t2dViewListener: " + viewListener
				+ "; destId: " + userID + "; destInfo: " + userName
				+ "; chatSessionId: " + simpleInfo + "; msg: " + userInfo);
		
		if (null == viewListener) {
			return;
		}
		
		// Users for which AppConfig.containsT2DMarker is true never reach the view.
		if (AppConfig.containsT2DMarker(userID)) {
			return;
		}
		
		viewListener.onUserChat(userID, userName, simpleInfo, userInfo);
	}
	
	@Override
	public void onUserChanged(String userID, String userInfo) {
		Logger.debug("T2DConnectionManager # onUserChanged # userID: " + userID + "; userInfo: " + userInfo);
		
		try {
			if (null == viewListener) {
				return;
			}
			
			// A change to the logged-in customer's own record updates the login user and reports
			// the customer object. Any other ID is treated as a visitor, and IDs containing the
			// marker string are skipped. A null loginUser or userID throws and is caught below.
			if (loginUser.currentUserInfo.equals(userID)) {
				CustomerUserInfo customerUser = JsonParser.parseCustomerUser(userInfo);
				if (null != customerUser) {
					loginUser.setCustomerUser(customerUser);
					viewListener.onUserChanged(userID, loginUser.getCustomerUser());
				}
			} else {
				// 跳过带有 _ISME9754_T2D_ 标记的用户
				if (!userID.contains("_ISME9754_T2D_")) {
					VisitorUserInfo guestUser = JsonParser.parseGuestUser(userInfo);
					if (null != guestUser) {
						viewListener.onUserChanged(userID, guestUser);
					}
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			Logger.error("onUserChanged exception: " + exp.getMessage() + " , " + exp.getStackTrace());
		}
	}
	
	@Override
	public void onNotifyTransferSession(String sessionID, String targetID,
			String visitorID, int transferType, String message,
			String serviceID) {
		Logger.debug("T2DConnectionManager # onNotifyTransferSession # _t2dViewListener: " + viewListener
				+ "; chatSessionId: " + sessionID + "; srcId: " + targetID
				+ "; users: " + visitorID + "; type: " + transferType + "; reason: " + message + "; param: " + serviceID);
		
		if (null == viewListener) {
			return;
		}
		
		if (null == sessionID || 1 > sessionID.length()) {
			return;
		}
		
		if (null == visitorID || 1 > visitorID.length()) {
			return;
		}
		
		// The first unmarked ID in the comma-separated visitor list is used; if every ID is
		// marked, targetID is used instead. The marker check below then decides whether the
		// transfer is passed on.
		String guestUserID = getGuestUserID(visitorID);
		if (null == guestUserID) {
			guestUserID = targetID;
			if(null == guestUserID) return;
		}
		
		if (!AppConfig.containsT2DMarker(guestUserID)) {
			ChatTarget transferData = new ChatTarget();
			transferData.transferType=transferType;
			transferData.srcId=targetID;
			transferData.sessionId=sessionID;
			transferData.settingId=guestUserID;
			transferData.reason=message;
			transferData.param=serviceID;
			transferGuestSession(guestUserID, sessionID, transferData);
		}
	}
	
	/**
	 * Repeats the listener and empty-value checks before handing the assembled ChatTarget to the
	 * view.
	 */
	private void transferGuestSession(String userID, String sessionID, ChatTarget chatSession) {
		Logger.debug("T2DConnectionManager # transferGuestSession # _t2dViewListener: " + viewListener
				+ "; guestUserID: " + userID + "; chatSessionId: " + sessionID + ";transferData: " + chatSession);
		
		if (null == viewListener) {
			return;
		}
		
		if (null == userID || 0 >= userID.length()) {
			return;
		}
		
		if (null == sessionID || 0 >= sessionID.length()) {
			return;
		}
		
		if (null == chatSession) {
			return;
		}
		
		viewListener.onTransferGuestSession(userID, sessionID, chatSession);
	}
	
	private String getGuestUserID(String users) {
		Logger.debug("T2DConnectionManager # getGuestUserID # users: " + users);
		
		String guestUserId = null;
		if (null == users || 0 >= users.length()) {
			return null;
		}
		
		String[] userArray;
		
		// A string without commas becomes a one-element array, so both forms go through the same
		// loop.
		if (users.indexOf(",") >= 0) {
			userArray = users.split(",");
		} else {
			userArray = new String[]{users};
		}
		
		for (String userID : userArray) {
			if (null == userID
					|| 1 > userID.length()) {
				continue;
			}
			
			// Each ID is trimmed before the marker check. For "a, b", if "a" is marked, "b" is
			// returned without its leading space; if both are marked, the result is null.
			guestUserId = userID.trim();
			
			// 检测userID是否是本机用户, 不是就返回ID，是跳到下次循环检测
			if (!AppConfig.containsT2DMarker(guestUserId)) {
				return guestUserId;
			}
		}
		
		return null;
	}
	
	@Override
	public void onNotifyMessageChannel(int eventType, String reason, String param) {
		Logger.debug("T2DConnectionManager # onNotifyMessageChannel # _t2dViewListener: " + viewListener
				+ "; channelType: " + eventType + "; channelValue: " + reason + "; siteID: " + param);
		
		if (null == viewListener) {
			return;
		}
		
		// Event 200 carries a JSON count, 114 and 115 map to the logout and relogin callbacks, and
		// any other code is only logged.
		switch (eventType) {
			case 200: {
				notifyUntreatedMsgNumChanged(reason);
				break;
			}
			
			case 114: {
				viewListener.onNotifyLogout();
				break;
			}
			
			case 115: {
				viewListener.onNotifyRelogin();
				break;
			}
			
			default: {
				Logger.debug("T2DConnectionManager # onNotifyMessageChannel # channelType = " + eventType + " ,channelValue = " + reason);
				break;
			}
		}
	}
	
	// 推送未处理消息数量
	private void notifyUntreatedMsgNumChanged(final String channelValue) {
		Logger.debug("T2DConnectionManager # notifyUntreatedMsgNumChanged # _t2dViewListener: " + viewListener
				+ "; channelValue = " + channelValue);
		
		if (null == viewListener) {
			return;
		}
		
		if (null == channelValue) {
			return;
		}
		
		try {
			// The value is parsed as JSON; for {"num":3}, the view receives 3 and 3 is stored. A
			// value without "num" changes nothing, and malformed JSON is caught and logged.
			JSONObject json = new JSONObject(channelValue);
			if (json.has("num")) {
				viewListener.onUntreatedMsgNumChanged(json.getInt("num"));
				// The count is saved under the "UntreatedMsgNum" store and key, which
				// restoreUntreatedMsgNum reads back.
				PreferenceStore ps = new PreferenceStore(AppConfig.application, "UntreatedMsgNum");
				ps.putInt("UntreatedMsgNum", json.getInt("num"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.error("notifyUntreatedMsgNumChanged exception: " + e.getMessage() + " , " + e.getStackTrace());
		}
	}

	/**
	 * Replays the last stored count to the view, for example after a listener is registered again.
	 * A stored or default 0 is not sent.
	 */
	public void restoreUntreatedMsgNum() {
		if (null == viewListener) {
			return;
		}
		
		PreferenceStore ps = new PreferenceStore(AppConfig.application, "UntreatedMsgNum");
		int num = ps.getInt("UntreatedMsgNum", 0);
		if (num != 0)
			viewListener.onUntreatedMsgNumChanged(num);
	}

	@Override
	public void onNotifyTransferUserList(int transferType,
			ArrayList<TransferPlatform> transferPlatformList) {
		Logger.debug("T2DConnectionManager # onNotifyTransferUserList # _t2dViewListener: " + viewListener
				+ "; groupType: " + transferType + "; transferPlatformList: " + transferPlatformList);
		
		if (null == viewListener) {
			return;
		}
		
		// As with regain, an exception thrown by the view is caught and printed here instead of
		// propagating back into the connection.
		try {
			viewListener.onNotifyTransferUserList(transferType, transferPlatformList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onNotifyTransferGroup(int transferType) {
		if (null != viewListener) {
			viewListener.onNotifyTransferGroup(transferType);
		} else {
			Logger.debug("T2DConnectionManager # onNotifyTransferUserList # _t2dViewListener: null");
		}
	}
	
	/**
	 * Ignored notifications are accepted and dropped without logging or forwarding.
	 */
	@Override
	public void onNotifyIgnored(String info) {
		
	}
}
