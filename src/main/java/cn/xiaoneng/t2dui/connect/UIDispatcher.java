/*
 * Runs on the main looper and holds the visitor rows shown by the consultation screens, the
 * queued-visitor list, and the status widgets those screens hand it. Most messages look up one
 * visitor in the shown rows by the bundle's "guestuserid", change fields on it, and fall through
 * to one shared adapter redraw; unknown codes return before that redraw. Message 110 rebuilds the
 * rows from MessageHandler's list, keeping state the screen already held, then updates the network
 * banner, the progress bar and the title. Views come in through setters and are dropped by
 * release, while both lists stay for the next screen.
 */
package cn.xiaoneng.t2dui.connect;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.c.util.TextCountDownTimer;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.t2d.config.GlobalParams;
import cn.xiaoneng.t2d.user.model.BaseUserInfo;
import cn.xiaoneng.t2d.user.model.VisitorUserInfo;
import cn.xiaoneng.t2dui.adapter.ConsultationAdapter;
import cn.xiaoneng.t2dui.adapter.PendingConsultationAdapter;
import cn.xiaoneng.tchatui.uiview.XNListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * 访客列表界面的消息处理（主线程）：持有显示的最近访客列表、待接入列表和界面上的状态控件。
 * 消息：101 新消息，102 未读数，106 来源，107 拒绝（黑名单），110 刷新（由 MessageHandler 的访客列表
 * 重建并刷新网络、标题），111 邀请回应，113 访客状态，114 转接结果，117 打开会话（未读清零），
 * 118 待接入已处理。
 */
public class UIDispatcher extends Handler {

	private Context context = null;

	private FrameLayout networkLayout = null;
	private TextView networkText = null;
	private TextView titleView = null;
	private CharSequence titleText = null;
	private ProgressBar progressBar = null;
	/**
	 * Package-private so that MessageHandler can change the status shown on this button.
	 */
	Button loginButton = null;
	private XNListView listView = null;

	/** 显示的最近访客（VisitorUserInfo），按 SessionOrderComparator 排序 */
	public ArrayList<BaseUserInfo> recentUserList = new ArrayList<BaseUserInfo>();

	/** 待接入访客（VisitorUserInfo），由待接入页填充 */
	public ArrayList<BaseUserInfo> pendingUserList = new ArrayList<BaseUserInfo>();

	public ConsultationAdapter consultationAdapter = null;

	public PendingConsultationAdapter pendingAdapter = null;

	public UIDispatcher(Context context) {
		// Always handled on the main looper, whatever thread sends the message.
		super(Looper.getMainLooper());
		// Keeps the application context, so toasts shown here do not hold a destroyed activity.
		this.context = context.getApplicationContext();
	}

	public void setNetworkLayout(FrameLayout networkLayout) {
		this.networkLayout = networkLayout;
	}

	public void setNetworkText(TextView networkText) {
		this.networkText = networkText;
	}

	public void setTitleView(TextView titleView) {
		this.titleView = titleView;
		// The title text at the time the view is set becomes the base that refreshTitle appends
		// the count to.
		this.titleText = (null == titleView) ? null : titleView.getText();
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public void setLoginButton(Button loginButton) {
		this.loginButton = loginButton;
	}

	public void setListView(XNListView listView) {
		this.listView = listView;
		if (null == listView) {
			return;
		}
		// The rows are rebuilt first, so the new adapter starts with the current visitor list.
		reloadRecentUsers();
		consultationAdapter = new ConsultationAdapter(listView.getContext(), recentUserList);
		listView.setAdapter(consultationAdapter);
	}

	/**
	 * Drops the views of the screen that goes away; the lists stay for the next one.
	 */
	public void release() {
		networkLayout = null;
		networkText = null;
		titleView = null;
		progressBar = null;
		loginButton = null;
		listView = null;
		consultationAdapter = null;
		pendingAdapter = null;
	}

	@Override
	public void handleMessage(Message msg) {
		// Any exception in a handler is logged and swallowed, so one bad message cannot stop the
		// main looper.
		try {
			Bundle data = msg.getData();
			VisitorUserInfo visitor = null;
			switch (msg.what) {
				case 101:
					visitor = findVisitor(data.getString("guestuserid"));
					if (null != visitor) {
						visitor.setLatestMessage(data.getString("latestmessage"));
						// A message time of 0 or less keeps the row's previous time. Otherwise the
						// rows are re-sorted, because the new time can move the row.
						if (data.getLong("msgtime") > 0) {
							visitor.setUpdateRecentTime(data.getLong("msgtime"));
						}
						Collections.sort(recentUserList, new SessionOrderComparator());
					}
					break;
				case 102:
					visitor = findVisitor(data.getString("guestuserid"));
					if (null != visitor) {
						visitor.setUnreadMsgCount(data.getInt("msgcount"));
					}
					break;
				case 106:
					visitor = findVisitor(data.getString("guestuserid"));
					if (null != visitor && null != data.getString("source")) {
						visitor.setReferer(data.getString("source"));
					}
					break;
				case 107:
					visitor = findVisitor(data.getString("guestuserid"));
					if (null != visitor) {
						// A refusal (blacklist) marks the row by setting its page count to 1.
						visitor.setPageCount(1);
					}
					break;
				case 110:
					reloadRecentUsers();
					refreshStatusViews();
					break;
				case 111:
					visitor = findVisitor(data.getString("guestuserid"));
					// Only action 0 shows the tip and resets the waiting position to -1; other
					// actions change nothing.
					if (0 == data.getInt("action")) {
						String tip = data.getString("tip");
						if (null != tip) {
							Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
						}
						if (null != visitor) {
							visitor.setWaitingPosition(-1);
						}
					}
					break;
				case 113:
					visitor = findVisitor(data.getString("guestuserid"));
					if (null != visitor) {
						visitor.setStatus(data.getInt("status"));
						visitor.setPageCount(data.getInt("reported"));
					}
					break;
				case 114:
					visitor = findVisitor(data.getString("guestuserid"));
					if (null != visitor) {
						visitor.setQueuePosition(data.getInt("type"));
						visitor.setQueueTotal(data.getInt("action"));
						visitor.setLastMessage(data.getString("srcid"));
						visitor.setVisitorNote(data.getString("srcname"));
						// The countdown timer comes in as a Serializable extra and is stored on
						// the row as its detail.
						visitor.setVisitorDetail((TextCountDownTimer) data.getSerializable("countdowntime"));
					}
					break;
				case 117:
					// Unlike the other codes, 117 carries the user id as msg.obj rather than in
					// the bundle.
					visitor = findVisitor((String) msg.obj);
					if (null != visitor) {
						visitor.setUnreadMsgCount(0);
					}
					break;
				case 118:
					if (msg.obj instanceof BaseUserInfo) {
						String userId = ((BaseUserInfo) msg.obj).getUserID();
						// Walks backwards, so removing an entry does not shift the entries still
						// to be checked. A row is dropped if it is the same object or has the same
						// user id.
						for (int i = pendingUserList.size() - 1; i >= 0; i--) {
							if (msg.obj == pendingUserList.get(i)
									|| (null != userId && userId.equals(pendingUserList.get(i).getUserID()))) {
								pendingUserList.remove(i);
							}
						}
					}
					if (null != pendingAdapter) {
						pendingAdapter.notifyDataSetChanged();
					}
					refreshTitle();
					break;
				default:
					// Unknown codes return here and skip the adapter redraw below.
					return;
			}
			if (null != consultationAdapter) {
				consultationAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("UIDispatcher # handleMessage # what: " + msg.what + "; exception: " + e.toString());
		}
	}

	private VisitorUserInfo findVisitor(String userId) {
		// A null id, or a null list, finds nothing, and the message then only redraws.
		if (null == userId || null == recentUserList) {
			return null;
		}
		for (BaseUserInfo user : recentUserList) {
			if (user instanceof VisitorUserInfo && userId.equals(user.getUserID())) {
				return (VisitorUserInfo) user;
			}
		}
		return null;
	}

	/**
	 * Rebuilds the rows from MessageHandler's visitor list. A visitor sent again by the server
	 * keeps what this screen knows of it (unread count, last message, transfer state).
	 */
	private void reloadRecentUsers() {
		ArrayList<VisitorUserInfo> latest = MessageHandler.getInstance().recentUserList;
		// Maps each shown visitor by id, so a fresh object for the same visitor can take over that
		// row's state.
		HashMap<String, VisitorUserInfo> shown = new HashMap<String, VisitorUserInfo>();
		if (null != recentUserList) {
			for (BaseUserInfo user : recentUserList) {
				if (user instanceof VisitorUserInfo && null != user.getUserID()) {
					shown.put(user.getUserID(), (VisitorUserInfo) user);
				}
			}
		} else {
			recentUserList = new ArrayList<BaseUserInfo>();
		}

		ArrayList<BaseUserInfo> rows = new ArrayList<BaseUserInfo>();
		for (VisitorUserInfo visitor : latest) {
			VisitorUserInfo old = shown.get(visitor.getUserID());
			// When MessageHandler still holds the very same object, its fields are already current
			// and nothing is copied.
			if (null != old && old != visitor) {
				keepRowState(old, visitor);
			}
			rows.add(visitor);
		}
		Collections.sort(rows, new SessionOrderComparator());
		// The list is cleared and refilled rather than replaced, because the adapters were built
		// around this same list object.
		recentUserList.clear();
		recentUserList.addAll(rows);
		if (null != consultationAdapter) {
			consultationAdapter.setSessions(recentUserList);
		}
	}

	/**
	 * The unread count and the queue and detail fields always come from the old row. The latest
	 * message only fills a null. The later of the two times wins: an old 1200 against a new 900
	 * keeps 1200. The waiting position is taken from the old row only when the new one is -1.
	 */
	private void keepRowState(VisitorUserInfo old, VisitorUserInfo visitor) {
		visitor.setUnreadMsgCount(old.getUnreadMsgCount());
		if (null == visitor.getLatestMessage()) {
			visitor.setLatestMessage(old.getLatestMessage());
		}
		if (old.getUpdateRecentTime() > visitor.getUpdateRecentTime()) {
			visitor.setUpdateRecentTime(old.getUpdateRecentTime());
		}
		if (-1 == visitor.getWaitingPosition()) {
			visitor.setWaitingPosition(old.getWaitingPosition());
		}
		visitor.setQueuePosition(old.getQueuePosition());
		visitor.setQueueTotal(old.getQueueTotal());
		visitor.setLastMessage(old.getLastMessage());
		visitor.setVisitorNote(old.getVisitorNote());
		visitor.setVisitorDetail(old.getVisitorDetail());
	}

	/**
	 * Network banner and login progress after MessageHandler.networkStatus: 0 disconnected shows the
	 * banner, 1 connecting the progress bar, 2 logged in neither.
	 */
	private void refreshStatusViews() {
		int status = MessageHandler.getInstance().networkStatus;
		// A ready network forces the logged-in view whatever status was last reported.
		if (GlobalParams.networkReady) {
			status = 2;
		}
		// Status -1 (nothing reported yet) leaves the banner and progress views as they are, but
		// the title is still refreshed.
		if (status >= 0) {
			if (null != progressBar) {
				progressBar.setVisibility(1 == status ? View.VISIBLE : View.GONE);
			}
			if (null != networkLayout) {
				networkLayout.setVisibility(0 == status ? View.VISIBLE : View.GONE);
			}
			if (null != networkText && 0 == status) {
				networkText.setText(AppResources.string.no_network);
			}
		}
		refreshTitle();
	}

	/** The pending tab shows the number of queued visitors after its title. */
	private void refreshTitle() {
		if (null == titleView || null == titleText) {
			return;
		}
		int count = (null == pendingUserList) ? 0 : pendingUserList.size();
		// With three queued visitors and a base title "Pending", the view shows "Pending(3)"; with
		// none it shows the base title alone.
		titleView.setText(count > 0 ? titleText + "(" + count + ")" : titleText);
	}
}
