/*
 * Forwards chat and session events from the chat manager to the consultation screen and handles
 * foreground, notification and sound duties for every screen that extends it. Callbacks are
 * registered in onCreate and again in onResume; each event is logged and packed into an
 * android.os.Message, with the details in a Bundle or the obj field and a distinct what code, then
 * sent to ConsultationActivity.consultationDispatcher only when that handler exists. Some
 * callbacks (onDeviceType, onGuestInfoChangedFromTChat) only store values in fields, and onDestroy
 * later sends those stored values. Lifecycle methods also update the shared AppState flags that
 * onChatMsg reads to decide between a system notification and a sound.
 */
package cn.xiaoneng.t2dui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.client.AppState;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.c.util.TextCountDownTimer;
import cn.xiaoneng.t2d.config.GlobalParams;
import cn.xiaoneng.t2d.session.connection.T2DConnectionManager;
import cn.xiaoneng.t2d.user.model.VisitorUserInfo;
import cn.xiaoneng.t2dui.connect.MessageHandler;
import cn.xiaoneng.t2dui.util.AppHelper;
import cn.xiaoneng.t2dui.util.TimeFormatter;
import cn.xiaoneng.tchatui.api.ActionListener;
import cn.xiaoneng.tchatui.api.ChatListener;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;
import cn.xiaoneng.xpush.notification.NotificationHelper;

/**
 * Subclasses inherit both listener roles, so whichever subclass screen is created or resumed also
 * receives every chat and session callback.
 */
public class BaseActivity extends FragmentActivity implements ChatListener, ActionListener {
	
	/**
	 * Set to this activity in onCreate; onClickFunctionIcon uses it to start the function screens.
	 */
	protected Context context = null;
	/**
	 * Plays the raw msgnotifyvoice clip for incoming messages; created in onCreate and released
	 * and nulled in onDestroy.
	 */
	private MediaPlayer notificationPlayer = null;
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;			
		// The casts choose which listener role this activity is registered for with the chat
		// manager.
		ChatManager.getInstance().addChatCallback((ChatListener) this);
		ChatManager.getInstance().addSessionCallback((ActionListener) this);							
		// The android.resource URI has the form package/resource-id, which lets MediaPlayer load
		// the bundled raw sound through setDataSource.
		Uri notificationUri = Uri.parse("android.resource://" + getPackageName() + "/" + AppResources.raw.msgnotifyvoice);
		Logger.log("BaseActivity # notification music: " + notificationUri);
		// Any failure while building or preparing the player is only printed, so onCreate still
		// completes and the player field may remain non-null but unprepared.
		try {
			notificationPlayer = new MediaPlayer();
			notificationPlayer.setDataSource(getApplicationContext(), notificationUri);
			notificationPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			notificationPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registration is repeated on every resume, so a screen returning to the front is again a
		// target for callbacks.
		ChatManager.getInstance().addChatCallback((ChatListener) this);
		ChatManager.getInstance().addSessionCallback((ActionListener) this);
		// Loads the untreated message count back from the connection manager each time the screen
		// comes to the front.
		T2DConnectionManager.getInstance().restoreUntreatedMsgNum(); //读取未处理的消息
		try {
			// These flags are set before the branch below and are reset in the opposite direction
			// by onBackPressed.
			AppState.isBackground = false;
			AppState.isForeground = true;
			AppState.isBackPressed = false;
			long currentTime = System.currentTimeMillis();
			Logger.log("BaseActivity # onResume: " + currentTime + "; isUseXPush: " + AppState.isUseXPush);
			// Example: if lastUpdateTime was 4000 ms ago, the difference is at most 10000, so the
			// task still waiting on mainHandler is removed and both shared fields are cleared; at
			// 15000 ms the else branch may run instead.
			if(currentTime - AppHelper.lastUpdateTime <= 10 * 1000) { //如果时间小于10s则取消待执行任务
				Logger.log("BaseActivity # onResume # in if");
				// mainHandler may already be null, so the check is needed before removeCallbacks;
				// pendingTask is cleared either way.
				if(AppHelper.mainHandler != null) {
					AppHelper.mainHandler.removeCallbacks(AppHelper.pendingTask);
				}
				AppHelper.pendingTask = null;
				AppHelper.mainHandler = null;
			} else if(AppState.isUseXPush && AppState.shouldRegain) { //如果使用了PUSH press home后再回来
				Logger.log("BaseActivity # onResume # in else if----2");
				// getInstance is called only for its side effect of creating the handler singleton
				// before the regain request is sent.
				MessageHandler.getInstance();
				T2DConnectionManager.getInstance().requestUserRegain();
				AppHelper.pendingTask = null;
				AppHelper.mainHandler = null;				
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// The flags change before super.onBackPressed, so callbacks that arrive while the screen
		// is finishing already see the app as in the background.
		AppState.isBackground = true;
		AppState.isForeground = false;
		AppState.isBackPressed = true;
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() { //app退到了后台
		super.onPause();
		releaseResources();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// If the dispatcher is null, none of the stored guest data is sent, but the player is
		// still released below.
		if(ConsultationActivity.consultationDispatcher != null) {
			Message guestMsg = Message.obtain();
			Bundle dataBundle_1 = new Bundle();
			// These values come from the last onDeviceType call; if it never ran, the strings are
			// null and devicetype is 0.
			dataBundle_1.putString("guestuserid", guestUserId);
			dataBundle_1.putString("guestusername", guestUserName);
			dataBundle_1.putString("source", source);
			dataBundle_1.putInt("devicetype", deviceType);
			guestMsg.setData(dataBundle_1);
			guestMsg.what = 106;	
			ConsultationActivity.consultationDispatcher.sendMessage(guestMsg);
			
			Message strMsg = Message.obtain();
			Bundle dataBundle_2 = new Bundle();
			// These values come from the last onGuestInfoChangedFromTChat call, with the same null
			// and 0 defaults if it never ran.
			dataBundle_2.putString("guestuserid", tChatGuestId);
			dataBundle_2.putString("guestusername", tChatGuestName);
			dataBundle_2.putInt("status", status);
			dataBundle_2.putInt("reported", reported);
			strMsg.setData(dataBundle_2);
			strMsg.what = 113;
			ConsultationActivity.consultationDispatcher.sendMessage(strMsg);
		}		
		releaseResources();
		// Releasing and then nulling the player means the null check in onChatMsg skips the sound
		// after destruction.
		if(notificationPlayer != null) {
			notificationPlayer.release();
			notificationPlayer = null;
		}
	}

	@Override
	public void onError(int arg0) {
				
	}

	@Override
	public void onUnReadMsg(String settingid, String settingname, String nickname, String lastmsgcontent, int messagecount) {
		Logger.log("BaseActivity # onUnReadMsg # " + "settingid: " + settingid + "; settingname: " + settingname + "; messagecount: " + messagecount);
		// The message is always built, but it is sent only when the dispatcher exists; otherwise
		// the unread count is dropped.
		Message unReadMsg = Message.obtain();
		Bundle dataBundle = new Bundle();
		dataBundle.putString("guestuserid", settingid);
		dataBundle.putString("guestusername", settingname);
		dataBundle.putInt("msgcount", messagecount);
		unReadMsg.setData(dataBundle);
		unReadMsg.what = 102;
		
		if(ConsultationActivity.consultationDispatcher != null) {
			ConsultationActivity.consultationDispatcher.sendMessage(unReadMsg);
		}
	}

	@Override
	public void onInvitationResponse(String settingid, String settingname, int from, String srcname, int action) {
		try {
			Logger.log("BaseActivity # onInvitationResponse # setttingid: " + settingid + "; settingname: " + 
					 settingname + "; action: " + from + "; srcName: " + srcname + "; type: " + action);
			Message invitationMsg = Message.obtain();
			Bundle dataBundle = new Bundle();
			dataBundle.putString("guestuserid", settingid);
			dataBundle.putString("guestusername", settingname);
			// The bundle key "action" receives the from argument, while the action argument only
			// selects the label text below.
			dataBundle.putInt("action", from);			
			Resources resource = getResources();
			String tipInfo = null;
			// A tip is added only when from is 0. Action 0 selects the transfer label and 1 the
			// invite label; any other value leaves operatorType null when it is formatted into the
			// cancel message.
			if(from == 0) {
				String operatorType = null;
				if(action == 0) {
					operatorType = resource.getString(AppResources.string.xncustomerui_transfer);
				}
				if(action == 1) {
					operatorType = resource.getString(AppResources.string.xncustomerui_invite);
				}
				tipInfo = String.format(resource.getString(AppResources.string.xncustomerui_invitation_response_cancel), srcname, operatorType);
				dataBundle.putString("tip", tipInfo);
			} 			
			invitationMsg.setData(dataBundle);
			invitationMsg.what = 111;
			if(ConsultationActivity.consultationDispatcher != null) {
				ConsultationActivity.consultationDispatcher.sendMessage(invitationMsg);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTransferActionResult(int from, String settingid, String settingname, int type, int action, String srcid, String srcname, TextCountDownTimer countdowntime) {
		Logger.log("BaseActivity # onTransferActionResult # from: " + from + "; setttingid: " + settingid + "; settingname: " + 
				 settingname + "; type: " + type + "; action: " + action + "; srcName: " + srcname + "; countDownTime: " + countdowntime);
		Message transferMsg = Message.obtain();
		Bundle dataBundle = new Bundle();
		dataBundle.putInt("from", from);
		dataBundle.putString("guestuserid", settingid);
		dataBundle.putString("guestusername", settingname);
		dataBundle.putInt("type", type);
		dataBundle.putInt("action", action);
		dataBundle.putString("srcid", srcid);
		dataBundle.putString("srcname", srcname);
		// putSerializable accepts the timer object, so it travels inside the Bundle to the
		// dispatcher.
		dataBundle.putSerializable("countdowntime", countdowntime);
		transferMsg.setData(dataBundle);
		transferMsg.what = 114;
		if(ConsultationActivity.consultationDispatcher != null) {
			ConsultationActivity.consultationDispatcher.sendMessage(transferMsg);
		}
	}
	
	/**
	 * Filled in by onDeviceType and read only by onDestroy when it builds message 106.
	 */
	private String guestUserId, guestUserName, source;
	private int deviceType;
	@Override
	public void onDeviceType(String settingid, String settingname, String source, int devicetype) {
		Logger.log("BaseActivity # onDeviceType # settingid: " + settingid + "; settingname: " + settingname +
				 "; source: " + source + "; deviceType: " + devicetype);
		guestUserId = settingid;
		guestUserName = settingname;
		this.source = source;
		deviceType = devicetype;
	}

	/**
	 * Set on each onChatMsg call with the guest id, latest text and time of the most recent
	 * message.
	 */
	private String chatGuestUserId;
	private String latestMessage;
	private long msgTime;
	@Override
	public void onChatMsg(boolean withxn, String settingid, String settingname, String username, String lastmsgcontent, long msgtime) {
		Logger.log("BaseActivity # onLastMsg # settingid: " + settingid + "; setingname: " + settingname + "; lastmsgcontent: " + 
		         lastmsgcontent + "; username: " + username + "; msgtime: " + msgtime);
		
		// The background flag comes from onBackPressed and onResume; while it is true a system
		// notification is shown instead of the sound.
		if(AppState.isBackground) { //如果app处于后台则创建通知
			NotificationHelper.showNotification(getApplicationContext(), 0, lastmsgcontent,
					      			settingid, settingname, username, "");
		}		
		// With the screen off the message is also shown on the lock-screen notice.
		if(!AppHelper.isScreenOn(getApplicationContext())) {
			Intent screenIntent = new Intent(getApplicationContext(), ScreenNotificationActivity.class);
			screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			screenIntent.putExtra("content", lastmsgcontent);
			// msgtime is passed to the formatter as a decimal string of the raw long.
			screenIntent.putExtra("time", TimeFormatter.getInstance().formatDateTime(String.valueOf(msgtime)));
			startActivity(screenIntent);
		}
		
		if(!withxn && !AppState.isBackground && notificationPlayer != null) {
			// The player is prepared once in onCreate and is released only in onDestroy, so repeated
			// starts reuse it. If prepare failed there, the player may be unusable, or null if
			// construction itself threw. This call is not wrapped in a try block.
			notificationPlayer.start(); //触发通知响声
		}
				
		// The fields are updated after the notifications, whether or not any notification or sound
		// was triggered.
		chatGuestUserId = settingid;
		latestMessage = lastmsgcontent;
		this.msgTime = msgtime;
		
		Message dispatchMsg = Message.obtain();
		Bundle dataBundle = new Bundle();
		dataBundle.putString("guestuserid", settingid);
		dataBundle.putString("latestmessage", lastmsgcontent);
		dataBundle.putLong("msgtime", msgtime);
		dispatchMsg.setData(dataBundle);
		// Code 101 carries the guest id, text and time to the consultation screen.
		dispatchMsg.what = 101;		
		
		if(ConsultationActivity.consultationDispatcher != null) {
			ConsultationActivity.consultationDispatcher.sendMessage(dispatchMsg);
		}	
	}

	@Override
	public void onClickMatchedStr(String matchedStr, String matchedTip) {
		
	}

	@Override
	public void onClickShowGoods(int type, int state, String goodsName, String goodsPrice, String extra1, String extra2, String extra3, String extra4) {
		
	}

	public void onClickUrlorEmailorNumber(int type, String extra, String extra1, String extra2) {
		
	}

	@Override
	public void onClickFunctionIcon(String settingId, String functionName) {
		try {
			// The names are read from resources on each click and compared with functionName, so
			// matching follows the current locale's strings.
			String consultationSumName = getApplicationContext().getResources()
					.getString(AppResources.string.xnchatui_function_name_consultation_sum);
			String phraseName = getApplicationContext().getResources()
					.getString(AppResources.string.xnchatui_function_name_phrase);
			String transferName = getApplicationContext().getResources()
					.getString(AppResources.string.xnchatui_function_name_transfer);
			// A null functionName throws here and is caught below; a name that matches none of the
			// three starts nothing.
			if(functionName.equals(consultationSumName)) { //接待总览
				Intent sumIntent = new Intent(context, ConsultationSumActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is added to each intent because it is started through the
				// context field.
				sumIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(sumIntent);
			} else if(functionName.equals(phraseName)) { //常用语
				Intent phraseIntent = new Intent(context, PhraseBookActivity.class);
				phraseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(phraseIntent);
			} else if(functionName.equals(transferName)) { //转接
				Intent transferIntent = new Intent(context, TransferListActivity.class);
				transferIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(transferIntent);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onChatSessionNum(int sessionNum) {
		// The session count reported by the chat manager is written into GlobalParams.retryCount.
		GlobalParams.retryCount = sessionNum;
	}

	@Override
	public void onRefuseVisitor(String visitorId, int reasonCode) {
		Logger.log("BaseActivity # onRefuseVisitor # visitorid: " + visitorId + "; action: " + reasonCode);
		// The refusal request goes to the connection manager before the screen is told, so the
		// request is sent even when no dispatcher exists.
		T2DConnectionManager.getInstance().requestUserManager(reasonCode, visitorId);
		Message refuseMsg = Message.obtain();
		Bundle dataBundle = new Bundle();
		dataBundle.putString("guestuserid", visitorId);
		dataBundle.putInt("action", reasonCode);
		refuseMsg.setData(dataBundle); //复制数据
		refuseMsg.what = 107; //表示拒绝访客类型
		if(ConsultationActivity.consultationDispatcher != null) {
			ConsultationActivity.consultationDispatcher.sendMessage(refuseMsg);
		}
	}

	/**
	 * Filled in by onGuestInfoChangedFromTChat and read only by onDestroy when it builds message
	 * 113.
	 */
	private String tChatGuestId;
	private String tChatGuestName;
	private int status;
	private int reported;
	@Override
	public void onGuestInfoChangedFromTChat(String setttingId, String settingName, int status, int isReported) {
		try {
			Logger.log("BaseActivity # onGuestInfoChangedFromTChat # settingID: " + setttingId + "; setttingName: " + settingName
				 + "; status: " + status + "; isReported: " + isReported);
			tChatGuestId = setttingId;
			tChatGuestName = settingName;
			this.status = status;
			reported = isReported;
		} catch(Exception e) {
			e.printStackTrace();
		}				
	}
	
	// Nothing is released here; the notification player is kept.
	private void releaseResources() {
	}

	@Override
	public void onPendingConsultationDealed(VisitorUserInfo guestUserInfo) {
		try {
			Logger.log("BaseActivity # onPendingConsultationDealed # guestUserInfo111: " + guestUserInfo);
			Message guestMsg = Message.obtain();
			// Unlike the other callbacks, this one passes the whole visitor object in obj with no
			// Bundle.
			guestMsg.obj = guestUserInfo;
			guestMsg.what = 118;			
			if(ConsultationActivity.consultationDispatcher != null) {
				ConsultationActivity.consultationDispatcher.sendMessage(guestMsg);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
}
