/*
 * Receives every T2D connection event through one process-wide instance, which registers itself
 * with the connection manager when it is first created. It keeps two pieces of shared state that
 * the list screens read: the latest visitor list and the last network status. A change to either
 * ends in refreshViews, which sends message 110 to each live UIDispatcher, and those dispatchers
 * rebuild their rows from that state. One-shot callbacks (login) and long-lived listeners (force
 * quit, leave, the two transfer tabs) are set by the screens. Work that touches views is posted to
 * the main looper, while preference writes and file downloads happen off it.
 */
package cn.xiaoneng.t2dui.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.c.util.ChatTarget;
import cn.xiaoneng.c.util.ErrorMessages;
import cn.xiaoneng.c.util.ExecutorHolder;
import cn.xiaoneng.c.util.HttpUtil;
import cn.xiaoneng.c.util.PreferenceStore;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.model.TransferPlatform;
import cn.xiaoneng.t2d.callback.T2DViewListener;
import cn.xiaoneng.t2d.config.GlobalParams;
import cn.xiaoneng.t2d.session.connection.T2DConnectionManager;
import cn.xiaoneng.t2d.storage.SharedPrefsOperator;
import cn.xiaoneng.t2d.user.LoginUser;
import cn.xiaoneng.t2d.user.model.BaseUserInfo;
import cn.xiaoneng.t2d.user.model.CustomerUserInfo;
import cn.xiaoneng.t2d.user.model.ExtraInfo;
import cn.xiaoneng.t2d.user.model.VisitorUserInfo;
import cn.xiaoneng.t2dui.activity.ConsultationActivity;
import cn.xiaoneng.t2dui.api.LoginCallback;
import cn.xiaoneng.t2dui.api.SdkListener;
import cn.xiaoneng.t2dui.api.TransferUserListener;
import cn.xiaoneng.t2dui.consultation.ConsultationFragment;
import cn.xiaoneng.t2dui.init.GuestEventManager;
import cn.xiaoneng.t2dui.util.AppHelper;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * T2D 与界面之间的桥：创建时登记为 T2DConnectionManager 的 view listener，把登录结果交给
 * LoginCallback，把访客列表、网络状态等交给列表界面（UIDispatcher，消息 110 刷新），
 * 把强制退出、转接列表交给各界面登记的监听者。回调来自连接线程；交给界面的回调转到主线程。
 */
public class MessageHandler implements T2DViewListener {

	public interface ForceQuitListener {
		void forceQuitResult(String failedReasonID);
	}

	public interface LeaveListener {
		void leaveConverstation(boolean isLeave);
	}

	/**
	 * Created lazily by getInstance and cleared by release; a new instance registers itself with
	 * the connection manager again.
	 */
	private static MessageHandler instance = null;

	/**
	 * 最近访客（T2D访客列表的最新内容），每次更新换成新的列表；UIDispatcher 由此重建显示的列表。
	 */
	public volatile ArrayList<VisitorUserInfo> recentUserList = new ArrayList<VisitorUserInfo>();

	/**
	 * 最近一次的连接状态：-1 未知，0 断开，1 连接中，2 已登录。
	 */
	public volatile int networkStatus = -1;

	/**
	 * Pending login callback. It is taken and nulled before use, so it fires at most once per
	 * login, through onLoginResult or a failed onConnectResult.
	 */
	private LoginCallback connectCallback = null;
	private ForceQuitListener forceQuitListener = null;
	private LeaveListener leaveListener = null;
	private TransferUserListener administrationCallback = null;
	private TransferUserListener transferUserListener = null;

	/**
	 * Bound to the main looper, so the posted runnables run on the UI thread whatever thread
	 * delivered the event.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized MessageHandler getInstance() {
		if (instance == null) {
			instance = new MessageHandler();
		}
		return instance;
	}

	private MessageHandler() {
		// Registering here ties the view listener to the singleton's lifetime: exactly one
		// registration per instance.
		T2DConnectionManager.getInstance().registerViewListener(this);
	}

	public void setConnectCallback(LoginCallback callback) {
		this.connectCallback = callback;
	}

	public void setForceQuitListener(ForceQuitListener listener) {
		this.forceQuitListener = listener;
	}

	public void setLeaveListener(LeaveListener listener) {
		this.leaveListener = listener;
	}

	public void setAdministrationCallback(TransferUserListener listener) {
		this.administrationCallback = listener;
	}

	public void setTransferUserListener(TransferUserListener listener) {
		this.transferUserListener = listener;
	}

	/**
	 * Drops the listeners and the instance; the next getInstance() registers a new one with the
	 * (then new) T2DConnectionManager.
	 */
	public void release() {
		Logger.debug("MessageHandler # release");
		connectCallback = null;
		forceQuitListener = null;
		leaveListener = null;
		administrationCallback = null;
		transferUserListener = null;
		// The instance is cleared only if it is still this object, so a late release of an old
		// handler cannot drop a newer one.
		synchronized (MessageHandler.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	//////////////////////////////////////// T2DViewListener ////////////////////////////////////////////
	@Override
	public void onLoginResult(final boolean success, int loginStatus, CustomerUserInfo customer, final String failedReasonId) {
		Logger.debug("MessageHandler # onLoginResult # success: " + success + "; loginStatus: " + loginStatus + "; failedReasonId: " + failedReasonId);
		final LoginUser loginUser = GlobalParams.loginUser;
		// Persistence happens only on success and only when a user and an application context
		// exist. isInitialized is reset here and set again by forceQuit.
		if (success && null != loginUser && null != AppConfig.application) {
			GlobalParams.isInitialized = false;
			SharedPrefsOperator.updateLoginUser(AppConfig.application, GlobalParams.currentUserId, loginUser);
			saveSystemUrls(AppConfig.application, loginUser, customer);
		}

		// The callback is read and cleared on the event thread before posting, so a second login
		// result arriving later finds nothing to call.
		final LoginCallback callback = connectCallback;
		connectCallback = null;
		// On success the callback's second argument is the user's currentUserInfo; on failure it
		// carries the failure reason id, and msg holds the text looked up for that id.
		final String userId = success ? (null == loginUser ? null : loginUser.currentUserInfo) : failedReasonId;
		final String msg = success ? "" : ErrorMessages.getInstance().getErrorMessage(failedReasonId);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AppHelper.hideLoading();
				if (null != callback) {
					callback.onLoginResult(success, userId, msg);
				}
			}
		});
		// Runs whether or not the login succeeded, so the screens redraw the status views either
		// way.
		refreshViews();
	}

	@Override
	public void onConnectResult(boolean success, final String failedReasonId) {
		Logger.debug("MessageHandler # onConnectResult # success: " + success + "; failedReasonId: " + failedReasonId);
		if (success) {
			refreshViews();
			return;
		}
		// A failure with no login waiting is treated as losing an established connection and ends
		// in forceQuit.
		final LoginCallback callback = connectCallback;
		if (null != callback) {
			// A login is waiting: the failure is its result.
			connectCallback = null;
			final String msg = ErrorMessages.getInstance().getErrorMessage(failedReasonId);
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					AppHelper.hideLoading();
					callback.onLoginResult(false, failedReasonId, msg);
				}
			});
		} else {
			forceQuit(failedReasonId);
		}
		refreshViews();
	}

	@Override
	public void onRegainResult(boolean success, int regState, String userInfo) {
		Logger.debug("MessageHandler # onRegainResult # success: " + success + "; regState: " + regState);
		if (null != ChatManager.getInstance()) {
			ChatManager.getInstance().sendRegainResult(success);
		}
		refreshViews();
	}

	@Override
	public void onUserCode(String userCode, long loginTime) {
		Logger.debug("MessageHandler # onUserCode # userCode: " + userCode + "; loginTime: " + loginTime);
	}

	@Override
	public void onRecentUsersUpdated() {
		ArrayList<VisitorUserInfo> users = new ArrayList<VisitorUserInfo>();
		// Only VisitorUserInfo entries are kept, and they go into a new list that replaces the old
		// one whole. Readers iterating the previous list are never disturbed.
		for (BaseUserInfo user : T2DConnectionManager.getInstance().getRecentUsers()) {
			if (user instanceof VisitorUserInfo) {
				users.add((VisitorUserInfo) user);
			}
		}
		Logger.debug("MessageHandler # onRecentUsersUpdated # size: " + users.size());
		recentUserList = users;
		refreshViews();
	}

	@Override
	public void onUserChanged(String userId, CustomerUserInfo customer) {
		final LoginUser loginUser = GlobalParams.loginUser;
		if (null == customer || null == loginUser) {
			return;
		}
		final int status = customer.getStatus();
		Logger.debug("MessageHandler # onUserChanged # customer status: " + status + "; loginStatus: " + loginUser.loginStatus);
		// Only a real change to status 1, 3 or 4 goes on. For example, with loginStatus 1, a new
		// status of 3 is handled, while 1 (no change) or 2 (not in the set) returns here.
		if (status == loginUser.loginStatus || (status != 1 && status != 3 && status != 4)) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The status button shows the new status and saves it; without a screen it is saved
				// here.
				boolean shown = false;
				// Every dispatcher whose login button is set gets the new status through
				// AppHelper.changeCustomerStatus.
				for (UIDispatcher dispatcher : dispatchers()) {
					if (null != dispatcher.loginButton) {
						AppHelper.changeCustomerStatus(dispatcher.loginButton, status);
						shown = true;
					}
				}
				// With no screen showing a status button, the new status is stored on the user and
				// persisted directly.
				if (!shown) {
					loginUser.loginStatus = status;
					SharedPrefsOperator.updateLoginUser(AppConfig.application, GlobalParams.currentUserId, loginUser);
				}
				if (null != leaveListener) {
					// Only status 4 reports the agent as leaving; statuses 1 and 3 report false.
					leaveListener.leaveConverstation(status == 4);
				}
			}
		});
	}

	@Override
	public void onUserChanged(String userId, VisitorUserInfo visitor) {
		if (null == visitor || null == userId) {
			return;
		}
		// The list is copied before the replacement, so the new list is published in one volatile
		// write. An id not found in the list changes nothing and triggers no refresh.
		ArrayList<VisitorUserInfo> users = new ArrayList<VisitorUserInfo>(recentUserList);
		for (int i = 0; i < users.size(); i++) {
			if (userId.equals(users.get(i).getUserID())) {
				users.set(i, visitor);
				recentUserList = users;
				refreshViews();
				return;
			}
		}
	}

	@Override
	public void onUserChat(final String userId, final String userName, String chatSessionId, final String message) {
		Logger.debug("MessageHandler # onUserChat # userId: " + userId + "; chatSessionId: " + chatSessionId);
		SdkListener sdkListener = GuestEventManager.getInstance().getListener();
		if (null != sdkListener) {
			sdkListener.onGuestComingIndication(true, userId, userName);
		}
		// The visitor's message reaches the screens as a chat message does (the listening screen's row
		// text, unread count and notices), counted on top of the row's unread messages at once.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				cn.xiaoneng.tchatui.api.ChatListener listener = cn.xiaoneng.tchatui.chatlistener.ChatListener.getInstance().chatMsgListener;
				// The new message counts as one unread message on top of the row's count, with
				// negative counts treated as 0. For example, a row showing 2 becomes 3. A visitor
				// not in the list is reported with 1.
				int unread = 1;
				for (VisitorUserInfo visitor : recentUserList) {
					if (null != userId && userId.equals(visitor.getUserID())) {
						unread += Math.max(0, visitor.getUnreadMsgCount());
						visitor.setUnreadMsgCount(unread);
					}
				}
				if (null != listener) {
					listener.onChatMsg(false, userId, userName, userName, message, System.currentTimeMillis());
					listener.onUnReadMsg(userId, userName, userName, message, unread);
				}
			}
		});
		// The runnable above is queued on the main looper before the 110 messages this sends, so
		// the rebuild sees the updated unread count.
		refreshViews();
	}

	@Override
	public void onTransferGuestSession(String guestUserId, String chatSessionId, ChatTarget target) {
		Logger.debug("MessageHandler # onTransferGuestSession # guestUserId: " + guestUserId + "; chatSessionId: " + chatSessionId);
		for (VisitorUserInfo visitor : recentUserList) {
			// Every matching row is updated in place, because the same objects are shared with the
			// dispatchers' rows.
			if (guestUserId.equals(visitor.getUserID())) {
				// 0 transfer, 1 invitation: the row shows the matching icon.
				visitor.setWaitingPosition(target.transferType);
			}
		}
		if (null != ChatManager.getInstance()) {
			// Event 100 passes the transfer target on to the chat layer.
			ChatManager.getInstance().handleEvent(100, null, null, target, null, 0, 0, 0);
		}
		refreshViews();
	}

	@Override
	public void onNotifyTransferUserList(final int transferType, final ArrayList<TransferPlatform> platforms) {
		Logger.debug("MessageHandler # onNotifyTransferUserList # transferType: " + transferType);
		// 0 goes to the administration tab, 1 to the reception tab.
		final TransferUserListener listener = (0 == transferType) ? administrationCallback : transferUserListener;
		if (null == listener) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.transferUserList(transferType, platforms);
			}
		});
	}

	@Override
	public void onNotifyTransferGroup(int transferType) {
		// The transfer groups changed: the list of that type is asked for again.
		T2DConnectionManager.getInstance().requestTransferUserList(transferType);
	}

	@Override
	public void onNotifyLogout() {
		// The reason id string is passed on to the force-quit listener unchanged; onNotifyRelogin
		// uses a different one.
		forceQuit("10005");
	}

	@Override
	public void onNotifyRelogin() {
		forceQuit("100052");
	}

	@Override
	public void onNetworkConnectStatus(int connectStatus) {
		Logger.debug("MessageHandler # onNetworkConnectStatus # connectStatus: " + connectStatus);
		networkStatus = connectStatus;
		// Only status 2 leaves networkReady as it is. Any other value clears it, and
		// refreshStatusViews then follows networkStatus instead.
		if (2 != connectStatus) {
			GlobalParams.networkReady = false;
		}
		refreshViews();
	}

	@Override
	public void onUntreatedMsgNumChanged(int num) {
		SdkListener sdkListener = GuestEventManager.getInstance().getListener();
		if (null != sdkListener) {
			sdkListener.onUnreadMsgInfo(num);
		}
	}

	//////////////////////////////////////// private ////////////////////////////////////////////
	private void forceQuit(String failedReasonId) {
		Logger.debug("MessageHandler # forceQuit # failedReasonId: " + failedReasonId + "; forceQuitListener: " + forceQuitListener);
		// Sets the flag that onLoginResult cleared. The listener is called on the caller's thread,
		// not through mainHandler.
		GlobalParams.isInitialized = true;
		if (null != forceQuitListener) {
			forceQuitListener.forceQuitResult(failedReasonId);
		} else if (null != GuestEventManager.getInstance().getListener()) {
			GuestEventManager.getInstance().getListener().onForceQuitInSdk(0);
		}
	}

	/**
	 * Collects the dispatchers held in the activity's and the fragment's static fields; either may
	 * be null, and then it is left out.
	 */
	private ArrayList<UIDispatcher> dispatchers() {
		ArrayList<UIDispatcher> dispatchers = new ArrayList<UIDispatcher>();
		if (null != ConsultationActivity.consultationDispatcher) {
			dispatchers.add(ConsultationActivity.consultationDispatcher);
		}
		if (null != ConsultationFragment.messageHandler) {
			dispatchers.add(ConsultationFragment.messageHandler);
		}
		return dispatchers;
	}

	/** 110: the list screens rebuild their rows and status views. */
	private void refreshViews() {
		for (UIDispatcher dispatcher : dispatchers()) {
			// Message 110 has no data; each dispatcher pulls the state it needs from this instance
			// when it handles it.
			dispatcher.sendEmptyMessage(110);
		}
	}

	/**
	 * Keeps the service addresses of the login: the leave-message address in prefs "systemurl"
	 * (read by LeaveMsgManager), and the phrase book and the consultation types as files under
	 * storageRoot (read by PhraseBookActivity and ConsultationSumActivity).
	 */
	private void saveSystemUrls(Context context, LoginUser loginUser, CustomerUserInfo customer) {
		// Without the extra info block there is nothing to store or fetch.
		if (null == customer || null == customer.getExtra() || null == customer.getExtra().getInfo()) {
			return;
		}
		ExtraInfo systemUrl = customer.getExtra().getInfo();
		if (null != systemUrl.getRegion()) {
			// The region value is stored in the preferences named by the current site key, under
			// the key "untreatedleavemsgnum".
			new PreferenceStore(context, GlobalParams.currentSiteKey).putString("untreatedleavemsgnum", systemUrl.getRegion());
		}
		// Both downloads use the same file name in different folders. For example, a
		// currentUserInfo of "kf_1" writes storageRoot + "fastreply/kf_1.xml" and storageRoot +
		// "consulttype/kf_1.xml".
		String fileName = loginUser.currentUserInfo + ".xml";
		download(systemUrl.getCampaign(), GlobalParams.storageRoot + "fastreply/", fileName);
		download(systemUrl.getChannel(), GlobalParams.storageRoot + "consulttype/", fileName);
	}

	private void download(final String url, final String dir, final String fileName) {
		// A null or blank URL starts no request.
		if (null == url || url.trim().length() <= 0) {
			return;
		}
		// The request and the file write run on the shared executor, never on the thread that
		// delivered the login result.
		ExecutorHolder.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				String content = HttpUtil.getRequest(url);
				// A null response or the literal "responseerrorcode" counts as a failure, and the
				// file on disk is left untouched.
				if (null == content || "responseerrorcode".equals(content)) {
					Logger.debug("MessageHandler # download # failed: " + dir + fileName);
					return;
				}
				FileOutputStream out = null;
				try {
					// The folders are created if missing. FileOutputStream then replaces any
					// earlier file of the same name, and the content is written as UTF-8.
					new File(dir).mkdirs();
					out = new FileOutputStream(new File(dir, fileName));
					out.write(content.getBytes("UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The stream is closed in every case; an error while closing is only printed.
					try {
						if (null != out) {
							out.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}
