/*
 * Bridges chat-library callbacks to the consultation screens. In setup, and again in p, it
 * registers itself with ChatManager for chat and session callbacks; setup also prepares a
 * MediaPlayer with the bundled notification sound. Most callbacks pack their arguments into a
 * Bundle under fixed string keys, tag a Message with a numeric what code and post it to the static
 * ConsultationFragment.messageHandler, dropping the event when that handler is null. New chat
 * messages may also raise a system notification, a lock-screen activity and the sound, depending
 * on app and screen state.
 */
package cn.xiaoneng.t2dui.consultation;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.c.util.TextCountDownTimer;
import cn.xiaoneng.client.AppState;
import cn.xiaoneng.t2d.config.GlobalParams;
import cn.xiaoneng.t2d.session.connection.T2DConnectionManager;
import cn.xiaoneng.t2d.user.model.VisitorUserInfo;
import cn.xiaoneng.t2dui.activity.ConsultationActivity;
import cn.xiaoneng.t2dui.activity.ConsultationSumActivity;
import cn.xiaoneng.t2dui.activity.PhraseBookActivity;
import cn.xiaoneng.t2dui.activity.ScreenNotificationActivity;
import cn.xiaoneng.t2dui.activity.TransferListActivity;
import cn.xiaoneng.t2dui.connect.MessageHandler;
import cn.xiaoneng.t2dui.util.AppHelper;
import cn.xiaoneng.t2dui.util.TimeFormatter;
import cn.xiaoneng.tchatui.api.ActionListener;
import cn.xiaoneng.tchatui.api.ChatListener;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;
import cn.xiaoneng.xpush.notification.NotificationHelper;

import java.util.List;

public class BaseFragment extends Fragment implements ChatListener, ActionListener{
	/**
	 * Holds the value f() gave during setup; onClickFunctionIcon builds and starts its intents
	 * with it, so it stays null until setup has run.
	 */
	protected Context context = null;
	/**
	 * Created and prepared once in setup, started on each non-silent chat message, and released in
	 * t.
	 */
	private MediaPlayer notificationPlayer = null;
	
	@Override
	public void f(Bundle savedInstanceState) {
		super.f(savedInstanceState);
		
		context = f();
		
		/* 聊天事件回调 */
		ChatManager.getInstance().addChatCallback((ChatListener)this);
		/* 操作事件回调 */
		ChatManager.getInstance().addSessionCallback((ActionListener)this);
		/*新消息提示音*/		
		Uri notificationUri = Uri.parse("android.resource://"+f().getPackageName()+"/"+AppResources.raw.msgnotifyvoice);
		Logger.debug("BaseFragment # notification music: "+notificationUri);
        try {
        	notificationPlayer = new MediaPlayer();
        	notificationPlayer.setDataSource(f().getApplicationContext(), notificationUri);
        	notificationPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        	// prepare() loads the sound synchronously, so onChatMsg can start it at once; any
        	// failure here is only printed and setup carries on.
        	notificationPlayer.prepare();
        }  catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void p() {
		super.p();
		
		/* 聊天事件回调 */
		ChatManager.getInstance().addChatCallback((ChatListener)this);
		/* 操作事件回调 */
		ChatManager.getInstance().addSessionCallback((ActionListener)this);
		
		try {
			AppState.isBackground = false;
			AppState.isReceptionPage = true;//标识当前界面为客户接待
			AppState.isChatWindowShown = false;//初始化
			long t2 = System.currentTimeMillis();
			Logger.debug("BaseActivity # onResume: "+t2+"; isUseXPush: "+AppState.isUseXPush);
			// Within 10 seconds of AppHelper.lastUpdateTime, the pending task is removed from the
			// main handler and both fields are cleared. For example, 8000 ms elapsed takes this
			// branch, while 12000 ms falls to the XPush branch.
			if(t2 - AppHelper.lastUpdateTime <= 10*1000){
				Logger.debug("BaseActivity # onResume # in if");
				if(AppHelper.mainHandler != null){
					AppHelper.mainHandler.removeCallbacks(AppHelper.pendingTask);
				}
			    AppHelper.pendingTask = null;
			    AppHelper.mainHandler = null;
			}else if(AppState.isUseXPush){		
				Logger.debug("BaseActivity # onResume # in else if---1");
				// With XPush in use and more than 10 seconds elapsed, the MessageHandler singleton
				// is fetched before the connection manager is asked to regain the user, and then
				// both pending-task fields are set to null.
				MessageHandler.getInstance();
				T2DConnectionManager.getInstance().requestUserRegain();
				AppHelper.pendingTask = null;
				AppHelper.mainHandler = null;
			}			
	    } catch (Exception e) { 
			e.printStackTrace();
		}		
	}
	
	@Override
	public void q() {
		super.q();
		
		releaseResources();
	}
	
	@Override
	public void t() {
		super.t();
		
		releaseResources();
		if(notificationPlayer != null) {
			// After release() the player cannot be reused, which is why the field is cleared as
			// well.
			notificationPlayer.release();
			notificationPlayer = null;
		}
	}
	
	@Override
	public void onError(int errorcode) {}

	@Override
	public void onUnReadMsg(String settingid, String settingname, String city, String xncid,int messagecount) {
		Logger.debug("BaseFragment # onUnReadMsg # settingid: "+settingid+"; settingname: "+settingname+"; messagecount: "+messagecount);
		// The receiver reads guestuserid, guestusername and msgcount from the Bundle under what
		// code 102.
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putString("guestuserid", settingid);
		bundle.putString("guestusername", settingname);
		bundle.putInt("msgcount", messagecount);
		msg.setData(bundle);
		msg.what = 102;
		if(ConsultationFragment.messageHandler != null){
			ConsultationFragment.messageHandler.sendMessage(msg);
		}
	}
	
	@Override
	public void onInvitationResponse(String setttingid, String settingname, int action, String srcName, int type) {
		try {
			Logger.debug("BaseFragment # onInvitationResponse # setttingid: "+setttingid+"; settingname: "+settingname+"; action: "+action+"; srcName: "+srcName+"; type: "+type);

	        Message msg = Message.obtain();
	        Bundle bundle = new Bundle();
	        bundle.putString("guestuserid", setttingid);
	        bundle.putString("guestusername", settingname);
	        bundle.putInt("action", action);
	        Resources r = g();
	        // Only action 0 adds a "tip" text built from srcName and a word for type 0 or 1. Other
	        // type values leave sType null, and other actions send the Bundle with no tip.
	        if(action == 0){			//取消
	        	String sType = null;
	        	if(type == 0){		//转接
	        		sType = r.getString(AppResources.string.xncustomerui_transfer);
	        	}
	        	if(type == 1){		//邀请
	        		sType = r.getString(AppResources.string.xncustomerui_invite);
	        	}
	        	String str = String.format(r.getString(AppResources.string.xncustomerui_invitation_response_cancel), srcName, sType);
	        	bundle.putString("tip", str);
	        }
	        msg.setData(bundle);
	        msg.what = 111;
	        if(ConsultationFragment.messageHandler != null){
	        	ConsultationFragment.messageHandler.sendMessage(msg);
	        }
        } catch (Exception e) {
			// A missing resource or a format error is printed here, and the message is then not
			// sent.
			e.printStackTrace();
		}		
    }

	@Override
	public void onClickMatchedStr(String groupName, String clickedString) {
		
	}

	@Override
	public void onClickShowGoods(int msgid, int userType, String xncid, String urlinfo, String imageurl, String schemaurl, String infocontent, String goodsdesc) {
		
	}
	
	@Override
	public void onTransferActionResult(int error, String settingid, String settingname, int type, int action, String srcid, String srcname, TextCountDownTimer countDownTime) {
		Logger.debug("BaseFragment # onTransferActionResult # from: "+error+"; setttingid: "+settingid+"; settingname: "+settingname+"; type: "+type+"; action: "+action+"; srcName: "+srcname+"; countDownTime: "+countDownTime);
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		// The error code travels under the key "from", not "error".
		bundle.putInt("from", error);
		bundle.putString("guestuserid", settingid);
		bundle.putString("guestusername", settingname);
		bundle.putInt("type", type);
		bundle.putInt("action", action);
		bundle.putString("srcid", srcid);
		bundle.putString("srcname", srcname);
		// Stored with putSerializable, so the receiver reads the timer back with getSerializable
		// under "countdowntime".
		bundle.putSerializable("countdowntime", countDownTime);
		msg.setData(bundle);
		msg.what = 114;
		if(ConsultationFragment.messageHandler != null){
			ConsultationFragment.messageHandler.sendMessage(msg);
		}
	}
	
	@Override
	public void onDeviceType(String settingid, String settingname, String city, int type) {
		Logger.debug("BaseFragment # onDeviceType # settingid: "+settingid+"; settingname: "+settingname+"; source: "+city+"; deviceType: "+type);
        
		Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("guestuserid", settingid);
        bundle.putString("guestusername", settingname);
        // The city argument is stored under the key "source".
        bundle.putString("source", city);
        bundle.putInt("devicetype", type);
        msg.setData(bundle);
        msg.what = 106;
        if(ConsultationFragment.messageHandler != null){
            ConsultationFragment.messageHandler.sendMessage(msg);
        }
    }
	
	/**
	 * Scans the running processes for one at IMPORTANCE_FOREGROUND whose name equals this app's
	 * process name. A null ActivityManager, a null process list or no match gives false.
	 */
	public boolean isAppInForeground() {								//判断应用是否在前台
        ActivityManager am = (ActivityManager) f().getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
    	if (processInfos != null) {
    		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
				if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					if (info.processName.equals(f().getApplicationInfo().processName)) {
					    return true;
					}
				}
			}
    	}
        
        return false;
    }

	@Override
	public void onChatMsg(boolean issilent, String settingid, String settingname, String guestname, String lastmsg, long msgtime) {
		Logger.debug("BaseFragment # onLastMsg # settingid: "+settingid+"; setingname: "+settingname+"; lastmsgcontent: "+lastmsg+"; username: "+guestname+"; msgtime: "+msgtime);
		// A notification is raised when AppState flags the app as backgrounded or when no
		// foreground process of this app is found. The flag and the process check are tested
		// separately, and p only ever clears the flag.
		if(AppState.isBackground || !isAppInForeground()){//应用在前台时不需要通知
			NotificationHelper.showNotification(f(), 0, lastmsg, settingid, settingname, guestname, "");
		}
		// With the screen off the message is also shown on the lock-screen notice.
		if(!AppHelper.isScreenOn(f().getApplicationContext())){
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
			// application context, not from an activity. msgtime is turned into a string before it
			// is formatted.
			Intent screenIntent = new Intent(f().getApplicationContext(), ScreenNotificationActivity.class);
			screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			screenIntent.putExtra("content", lastmsg);
			screenIntent.putExtra("time", TimeFormatter.getInstance().formatDateTime(String.valueOf(msgtime)));
			f().getApplicationContext().startActivity(screenIntent);
		}
		if(!issilent && notificationPlayer != null){
			// notificationPlayer is null once the fragment is destroyed (t), or if it could not
			// be made in setup.
			notificationPlayer.start();
		}
		// The message goes out as code 101 with the sender id, text and time whatever the
		// foreground or screen state, as long as the handler exists.
		Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("guestuserid", settingid);
        bundle.putString("latestmessage", lastmsg);
        bundle.putLong("msgtime", msgtime);
        msg.setData(bundle);
        msg.what = 101;
        if(ConsultationFragment.messageHandler != null){
        	ConsultationFragment.messageHandler.sendMessage(msg);
        }
	}

	@Override
	public void onChatSessionNum(int sessionsnum) {
		GlobalParams.retryCount = sessionsnum;
	}
	
	@Override
	public void onRefuseVisitor(String visitorId, int action) {
		Logger.debug("BaseFragment # onRefuseVisitor # visitorid: "+visitorId+"; action: "+action);
		// The refusal request goes to the connection manager before the UI is told, so code 107 is
		// posted only after the request has been issued.
		T2DConnectionManager.getInstance().requestUserManager(action, visitorId);
		Message msg2 = Message.obtain();
		Bundle bundle2 = new Bundle();
		bundle2.putString("guestuserid", visitorId);
		bundle2.putInt("action", action);
		msg2.setData(bundle2);
		msg2.what = 107;
		if(ConsultationFragment.messageHandler != null){
			ConsultationFragment.messageHandler.sendMessage(msg2);
		}
	}
	
	private void releaseResources() {
	}
	
	@Override
	public void onClickFunctionIcon(String oprId, String oprName) {
		try {
			// The three labels are read from resources on each call and compared with oprName, so
			// icons are recognised by their displayed name. A name that matches none of them does
			// nothing, and a null oprName throws NullPointerException, which the catch below
			// prints.
			String consultation_sum = f().getApplicationContext().getResources().getString(AppResources.string.xnchatui_function_name_consultation_sum);
			String phrasebook = f().getApplicationContext().getResources().getString(AppResources.string.xnchatui_function_name_phrase);
			String transfer = f().getApplicationContext().getResources().getString(AppResources.string.xnchatui_function_name_transfer);
			if(oprName.equals(consultation_sum)){
				Intent intent = new Intent(context, ConsultationSumActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}else if(oprName.equals(phrasebook)){
				Intent intent = new Intent(context, PhraseBookActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}else if(oprName.equals(transfer)){
				Intent intent = new Intent(context, TransferListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onGuestInfoChangedFromTChat(String guestuserid, String guestusername, int city, int isblockset) {
		try {
			Logger.debug("BaseFragment # onGuestInfoChangedFromTChat # settingID: "+guestuserid+"; setttingName: "+guestusername+"; status: "+city+"; isReported: "+isblockset);
			Message msg = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.putString("guestuserid", guestuserid);
			bundle.putString("guestusername", guestusername);
			// The city argument is forwarded under "status" and isblockset under "reported", the
			// same names the log line above uses.
			bundle.putInt("status", city);
			bundle.putInt("reported", isblockset);
			msg.setData(bundle);
			msg.what = 113;
			if(ConsultationFragment.messageHandler != null){
				ConsultationFragment.messageHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPendingConsultationDealed(VisitorUserInfo guestUserInfo) {
		try {
			Logger.debug("BaseActivity # onPendingConsultationDealed # guestUserInfo222: "+guestUserInfo);
	        Message msg = Message.obtain();
	        // Unlike the other callbacks, this one passes the VisitorUserInfo object itself in
	        // msg.obj. It posts code 118 to ConsultationActivity.consultationDispatcher rather
	        // than to the fragment handler.
	        msg.obj = guestUserInfo;
	        msg.what = 118;
	        if(ConsultationActivity.consultationDispatcher != null){
	        	ConsultationActivity.consultationDispatcher.sendMessage(msg);
	        }
        } catch (Exception e) {
			e.printStackTrace();
		}		
	}
}
