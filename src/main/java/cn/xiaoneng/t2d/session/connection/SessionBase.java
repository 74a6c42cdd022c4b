/*
 * Tracks one app connection as an integer status code and turns changes into numeric notifications
 * for subclasses. Connection callbacks set the status and parse incoming JSON, passing the method
 * name and params to dispatchMethod. The periodic run check, registered with TaskScheduler by
 * startRetry, reads the status and timers to report connect or login timeouts, trigger retries and
 * start the room connection. lastActiveTime, connectStartTime and unconfirmKeepAliveCount are
 * shared between the callbacks and run. notifyState is empty here, so notifications only have an
 * effect through an override.
 */
package cn.xiaoneng.t2d.session.connection;

import cn.xiaoneng.app.api.AppConnection;
import cn.xiaoneng.app.api.ConnectionListener;
import cn.xiaoneng.client.AppState;
import cn.xiaoneng.c.util.JsonMessage;
import cn.xiaoneng.c.util.TaskScheduler;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.t2d.config.GlobalParams;
import cn.xiaoneng.t2d.user.LoginUser;

import org.json.JSONArray;

public class SessionBase implements ConnectionListener, Runnable {

	protected static LoginUser sessionUser;

	protected AppConnection appConnection = null;

	protected String connectId = null;

	protected String serverUrl = null;

	/**
	 * -1 means no status has been set yet; resetConnection skips moving to 9 while the status is
	 * still -1.
	 */
	protected int connectionStatus = -1;

	protected boolean loggedIn = false;

	protected boolean stopped = false;

	/**
	 * Zero makes run return at once; updateStatus and sendKeepAlive set it.
	 */
	protected long lastActiveTime = 0;

	/**
	 * Keep-alives counted as unconfirmed; a remoteKeepAlive message or a failed remoteKeepAlive
	 * result sets it back to 0.
	 */
	protected int unconfirmKeepAliveCount = 0;

	protected long retryStartTime = 0;

	protected int appConnectCount = 0;

	protected int retryCount = 0;

	/**
	 * Milliseconds allowed between a status-1 callback and status 2 before run reports 10083.
	 */
	protected int connectTimeout = 40000;

	/**
	 * Nonzero only between a status-1 and a status-2 callback, which turns on the connect-timeout
	 * check in run.
	 */
	private long connectStartTime = 0L;

	private int regainCount = 0;

	public SessionBase() {
		connectId = Long.valueOf(System.currentTimeMillis()).toString();
		connectStartTime = 0L;
	}

	private void scheduleCheck() {
		TaskScheduler.getInstance().addTask(this, 1000L);
	}

	private void cancelCheck() {
		TaskScheduler.getInstance().removeTask(this);
	}

	public void stop() {
		cancelCheck();
	}

	@Override
	public void onStateChanged(int status) {
		Logger.debug("@@@@@@ Connection onConnectStatus status = " + status);
		// Callback status 1 becomes 10 and starts the connect timer, 0 becomes 9, and 2 becomes 11
		// and stops the timer; other values are ignored.
		if (status == 1) {
			this.connectStartTime = System.currentTimeMillis();
			notifyState(10081);
			updateStatus(10);
		} else if (status == 0) {
			updateStatus(9);
		} else if (status == 2) {
			this.connectStartTime = 0L;
			updateStatus(11);
		}
	}

	@Override
	public void onMessage(String message) {
		Logger.debug("@@@@@@ Connection onPublish message = " + message);

		if (message == null || message.length() <= 0) {
			return;
		}

		// parse message
		JsonMessage func = new JsonMessage(message);
		JSONArray params = func.getParams();
		Logger.debug("@@@@@@ Connection onPublish params = " + params);
		// Messages without params are dropped even if they name a method.
		if (params == null || params.length() <= 0) {
			return;
		}
		String method = func.getMethod();
		if (method == null || method.length() <= 0)
			return;
		dispatchMethod(method, params);

	}

	@Override
	public void onResult(boolean success, String message) {
		Logger.debug("@@@@@@ Connection onPublishHandler message = " + message
				+ ", success = " + success);

		if (message == null || message.length() <= 0) {
			return;
		}

		// parse message
		JsonMessage func = new JsonMessage(message);
		JSONArray params = func.getParams();
		Logger.debug("@@@@@@ Connection onPublishHandler params = " + params);
		if (params == null || params.length() <= 0)
			return;
		String method = func.getMethod();
		Logger.debug("@@@@@@ Connection onPublishHandler method = " + method);
		if (method == null || method.length() <= 0)
			return;

		// A failed result is not dispatched; only remoteKeepAlive is acted on, by clearing the
		// keep-alive counter.
		if (success) {
			dispatchMethod(method, params);
		} else {
			Logger.debug("@@@@@@ Connection onPublishHandler method = " + method
					+ " ,params = " + params);
			if ("remoteKeepAlive".equals(method)) {
				unconfirmKeepAliveCount = 0;
			}
		}

	}

	protected void dispatchMethod(String method, JSONArray params) {
		Logger.debug("@@@@@@ Connection onPublishHandler method = " + method
				+ " ,params = " + params);
		if ("remoteKeepAlive".equals(method)) {
			unconfirmKeepAliveCount = 0;
		}

		if ("remoteNotifyUserChat".equals(method)) {
			notifyState(5);
		}
	}

	protected void updateStatus(int status) {
		Logger.debug("@@@@@@ Connection updateStatus connectionStatus = "
				+ this.connectionStatus + " ,status = " + status);
		// Repeating the current status returns early, so lastActiveTime keeps the time of the last
		// real change, which the status-4 timeout measures from.
		if (this.connectionStatus == status)
			return;
		this.connectionStatus = status;
		this.lastActiveTime = System.currentTimeMillis();
	}

	protected void startRetry() {
		scheduleCheck();
		// Keeps the time of the first retry; run clears it only when it sees status 2.
		if (retryStartTime <= 0) {
			retryStartTime = System.currentTimeMillis();
		}
	}

	public boolean publishMessage(String method, String[] params,
			boolean blocking) {
		Logger.debug("@@@@@@ Connection publishMessage method = " + method
				+ " ,params = " + params + ", withACK = " + blocking);
		Logger.debug(params.toString());
		// Without a connection nothing is sent and false is returned; blocking is only logged.
		if (appConnection == null)
			return false;
		JsonMessage jsonMessage = new JsonMessage(method, params);
		appConnection.publish(jsonMessage.toString());
		return true;
	}

	public boolean publishMessage(String method, JSONArray params,
			boolean blocking) {
		Logger.debug("@@@@@@ Connection publishMessage method = " + method
				+ " ,params = " + params + ", withACK = " + blocking);
		if (appConnection == null)
			return false;
		JsonMessage jsonMessage = new JsonMessage(method, params);
		appConnection.publish(jsonMessage.toString());
		return true;
	}

	protected void roomConnect() {
		Logger.debug("@@@@@@ Connection roomConnect......");
		updateStatus(0);
	}

	protected void sendKeepAlive() {
		Logger.debug("@@@@@@ Connection sendKeepAlive unconfirmKeepAliveCount = "
				+ unconfirmKeepAliveCount);
		// If an earlier keep-alive is still unconfirmed, the status becomes 8 and the counter is
		// not raised.
		if (unconfirmKeepAliveCount >= 1) {
			updateStatus(8);
			return;
		}
		lastActiveTime = System.currentTimeMillis();
		unconfirmKeepAliveCount++;
	}

	@Override
	public void run() {
		if (lastActiveTime <= 0)
			return;
		long now = System.currentTimeMillis();
		// With connectStartTime 1000 and connectTimeout 40000, a check at 41001 gives 40001 >
		// 40000, so 10083 is sent and the timer restarts from now, giving the next report no
		// sooner than 40 s later.
		if ((connectStartTime != 0L) && (now - connectStartTime > connectTimeout)) {
			this.connectStartTime = now;
			notifyState(10083);
			Logger.info("xiaoneng_natlker regain----Connect_failed---");
			return;
		}
		if (connectionStatus == 9) {
			this.appConnectCount += 1;
			Logger.info("xiaoneng_natlker regain----APP_DISCONNECT---appConnectCount-"
					+ this.appConnectCount);
			// Each check at status 9 raises the count; on counts 5, 10 and so on startRetry runs
			// and the count goes back to 0.
			if (this.appConnectCount % 5 == 0) {
				startRetry();
				this.appConnectCount = 0;
			}
		}

		if (connectionStatus == 11) {
			Logger.info("@@@@@@ appconnection connected, start room connect......; isUseXPush: "
					+ AppState.isUseXPush);
			Logger.info("xiaoneng_natlker regain  444444444444");
			// The flag is cleared after 10082 is sent, so a later check that still sees status 11
			// calls roomConnect, which sets status 0.
			if (AppState.isUseXPush) {
				Logger.info("xiaoneng_natlker regain 55555555555555555"
						+ this.regainCount);
				Logger.info("xiaoneng_natlker regain  777777777777777");
				notifyState(10082);
				this.regainCount = 0;
				AppState.isUseXPush = false;
			} else {
				Logger.info("xiaoneng_natlker regain  8888888888888");
				roomConnect();
			}
		}

		if (connectionStatus == 7) {
			Logger.info("xiaoneng_natlker regain  99999999999");
			Logger.info("@@@@@@ login timeout, start reconnect......");
			notifyState(10083);
		}
		if (connectionStatus == 2) {
			Logger.info("xiaoneng_natlker regain  1221212121212122");
			notifyState(2);
			retryStartTime = 0L;
		}
		// Status 4 is timed from its last change; after 30000 ms, 10083 is sent and the status
		// moves to 7, where each later check sends 10083 again.
		if (connectionStatus == 4) { // timeout check
			if (System.currentTimeMillis() - lastActiveTime >= 30000) {
				Logger.info("@@@@@@ connection request login timeout......");
				notifyState(10083);
				updateStatus(7);
			}
		}
	}

	protected void notifyState(int status) {
	}

	protected void resetConnection() {
		Logger.debug("T2DConnection # resetConnection # in, appConnection: "
				+ appConnection + "; connectionStatus: " + connectionStatus);
		// Clears autoLogin, disconnects and drops the connection, and marks the status as 9, all
		// under the object's lock.
		synchronized (this) {
			GlobalParams.autoLogin = false;
			if (appConnection != null) {
				appConnection.disconnect();
				appConnection = null;
			}
			if (connectionStatus != -1)
				updateStatus(9);
		}
	}
}
