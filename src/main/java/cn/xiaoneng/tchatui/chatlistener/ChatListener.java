package cn.xiaoneng.tchatui.chatlistener;

import android.content.res.Resources;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.core.message.ChatCallback;
import cn.xiaoneng.core.message.ChatEventListener;
import cn.xiaoneng.core.message.ChatGoodsInfo;
import cn.xiaoneng.core.message.LeaveWord;
import cn.xiaoneng.core.message.MessageSender;
import cn.xiaoneng.chat.session.EvaluationData;
import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.message.SystemMessage;
import cn.xiaoneng.tchatui.api.ActionListener;

import java.util.List;

import org.json.JSONObject;

/**
 * Receives chat engine events and forwards each one to the callback of the chat data for that
 * session, or, for events without a session, to the current session's callback. Events whose chat
 * data is missing are dropped.
 */
public class ChatListener implements ChatEventListener {
	private static ChatListener instance=null;
	/**
	 * Lazily creates the shared instance. Nothing synchronizes this, so two threads calling at
	 * once can each create one.
	 */
	public static ChatListener getInstance() {
		if (instance == null) instance =new ChatListener();
		return instance;
	}
	public ChatListener(){}
	public ChatEventListener toListener() {return this;}
	/**
	 * Holds the stored message with subType 517 that was found while scanning for an incoming 517.
	 * It is removed before the next message is appended to an inactive session.
	 */
	private BaseMessage pendingSysMsg=null;
	public ChatUiCallback chatListener=null;
	public void setChatListener(ChatUiCallback listener) {this.chatListener=listener;}
	public cn.xiaoneng.tchatui.api.ChatListener chatMsgListener =null;
	public void setChatMsgListener(cn.xiaoneng.tchatui.api.ChatListener listener) {this.chatMsgListener =listener;}
	public ActionListener sessionListener=null;
	public void setSessionListener(ActionListener listener) {this.sessionListener=listener;}
	
	@Override
	public void notifyStatus(String userId, int chatStatus) {
		if (ChatManager.getInstance()==null) return;
		if (ChatManager.getInstance().sessions.get(userId)!=null) ChatManager.getInstance().sessions.get(userId).getCallback().notifyStatus(userId, chatStatus);
	};
	//留言结果, sent for the current chat
	@Override
	public void onStatusChanged(int connectStatus) {
		if (ChatManager.getInstance()==null) return;
		if (ChatManager.getInstance().getCurrentSession()!=null) ChatManager.getInstance().getCurrentSession().getCallback().onStatusChanged(connectStatus);
	};
	@Override
	public void notifyVisitorEvent(String chatSessionId, int actionType, int applyId, int resultValue) {
		if (ChatManager.getInstance()==null) return;
		if (ChatManager.getInstance().sessions.get(chatSessionId)!=null) ChatManager.getInstance().sessions.get(chatSessionId).getCallback().notifyVisitorEvent(chatSessionId, actionType, applyId, resultValue);
	};
	@Override
	public void notifyUserActionFlag(String chatSessionId,String groupID,ChatCallback callback,boolean tone) {
		if (ChatManager.getInstance()==null) return;
		EvaluationConfig chatData = ChatManager.getInstance().sessions.get(chatSessionId);
		if (chatData==null) return;
		// isActivityCommited is set to 1 only when the group matches settingId. notifyUserAction
		// resets it to 0.
		if (chatData.settingId!=null && chatData.settingId.equals(groupID)) ChatManager.getInstance().sessions.get(chatSessionId).isActivityCommited=1;
		ChatManager.getInstance().sessions.get(chatSessionId).getCallback().notifyUserActionFlag(chatSessionId,groupID,callback,tone);
	};
	@Override
	public void notifyUserAction(String chatSessionId,String groupID,ChatCallback callback) {
		if (ChatManager.getInstance()==null) return;
		EvaluationConfig chatData = ChatManager.getInstance().sessions.get(chatSessionId);
		if (chatData==null) return;
		if (chatData.settingId.equals(groupID)) ChatManager.getInstance().sessions.get(chatSessionId).isActivityCommited=0;
		ChatManager.getInstance().sessions.get(chatSessionId).getCallback().notifyUserAction(chatSessionId,groupID,callback);
	};
	@Override
	public void notifyUserMessage(String chatSessionId,String groupID,ChatCallback callback) {
		if (ChatManager.getInstance()==null) return;
		if (ChatManager.getInstance().sessions.get(chatSessionId)!=null) ChatManager.getInstance().sessions.get(chatSessionId).getCallback().notifyUserMessage(chatSessionId,groupID,callback);
	};
	@Override
	public void notifyEvaluation(String chatSessionId, EvaluationData evaluation) {
		if (ChatManager.getInstance()==null) return;
		if (ChatManager.getInstance().sessions.get(chatSessionId)!=null) ChatManager.getInstance().sessions.get(chatSessionId).getCallback().notifyEvaluation(chatSessionId, evaluation);
	};
	@Override
	public void notifyNotice(String userId, String groupId) {
		if (ChatManager.getInstance()==null) return;
		if (ChatManager.getInstance().sessions.get(userId)!=null) ChatManager.getInstance().sessions.get(userId).getCallback().notifyNotice(userId, groupId);
	};

	//接收消息
	@Override
	public void notifyHistory(String settingId,List<BaseMessage> historys,BaseMessage message,int unreadCount) {
		if (ChatManager.getInstance()==null) return;
		if(MessageSender.getInstance()==null || settingId==null || settingId.trim().length()==0) return;
		if(ChatManager.getInstance().sessions.get(settingId)==null) return;
		EvaluationConfig chatData = ChatManager.getInstance().sessions.get(settingId);
		if(chatData==null) return;
		saveChatMessage(settingId, message,chatData);
		chatData.getCallback().notifyHistory(settingId, historys, message, unreadCount);
	}
	private void saveChatMessage(String settingId, BaseMessage chatMessage, EvaluationConfig chatData) {
		if(chatMessage==null) return;//防止意外错误引起app崩溃
		try {
			Logger.debug("通知消息", "chatMessage.msgtype0="+chatMessage.msgType+",chatMessage.msgsubtype0="+chatMessage.subType);
			// A msgType of 0 is never stored or announced. A msgType of 5 with subType 0 is
			// treated the same way.
			if(chatMessage.msgType==0) return;

			if(chatMessage.msgType==5) {
				if(chatMessage.subType==0) return;
			}
			//以下子类型的消息直接忽略
			if(chatMessage.subType==57) return;
			if(chatMessage.subType==55) return;
			if(chatMessage.subType==53) return;
			if(chatMessage.subType==51) return;
			if(chatMessage.subType==52) return;
			if(chatMessage.subType==513) return;
			if(chatMessage.subType==58) return;
			if(chatMessage.subType==56) return;
			if(chatMessage.subType==511) return;
			// Matching by msgId only copies the sendStatus onto the stored copy. A repeated
			// message is then neither announced nor appended.
			boolean isFind=false;
			for(BaseMessage message:chatData.messageList) {
				// Stored 517 messages are skipped for msgId matching. If the incoming message is
				// also 517, the last stored one is remembered for replacement.
				if(message.subType==517) {
					if(chatMessage.subType==517) pendingSysMsg=message;
					continue;
				}
				if (message.msgId.equals(chatMessage.msgId)) {
					message.sendStatus = chatMessage.sendStatus;
					isFind=true;
					continue;
				}
			}
			if(isFind==false) {
				Logger.info("通知消息，chatMessage.msgtype1="+chatMessage.msgType+",chatMessage.msgsubtype1="+chatMessage.subType);
				// A 59 system message is not shown. Its inviteTitle, with "type=2" rewritten to
				// "type=json", is the goods info address; the goods info is fetched from it (anew
				// unless the session's goods are unchanged), and handling stops there.
				if (chatMessage.msgType == 5 && chatMessage.subType == 59) {
					chatData.inviteJson = ((SystemMessage) chatMessage).inviteTitle.replace("type=2","type=json");
					MessageSender.getInstance().connect(settingId,chatData.inviteJson, chatData.needsRefresh, true);
					return;
				}
				Resources resources = AppConfig.application.getResources();
				// Media messages get a localized placeholder text, so the notification listeners
				// receive readable text instead of the raw body.
				if (chatMessage.msgType == 2)
					chatMessage.text = resources.getString(AppResources.StringRes.xnchatui_image_msg);
				if (chatMessage.msgType == 6)
					chatMessage.text = resources.getString(AppResources.StringRes.xnchatui_voice_msg);
				if (chatMessage.msgType == 4)
					chatMessage.text = resources.getString(AppResources.StringRes.xnchatui_file_msg);
				if (chatMessage.msgType == 8)
					chatMessage.text = resources.getString(AppResources.StringRes.xnchatui_video_msg);
				if (chatMsgListener!=null) chatMsgListener.onChatMsg(chatMessage.isRead, chatMessage.settingId, chatMessage.settingName, chatMessage.userName, chatMessage.text, chatMessage.timestamp);
			}
			// The message is only queued as unread when it cannot be seen right now. That is the
			// case when the screen is locked, a different setting is current, or the session is
			// inactive or closed.
			if (ChatManager.getInstance().keyguardManager.inKeyguardRestrictedInputMode() || !settingId.equals(chatData.currentSettingId) || !chatData.visible || chatData.isEnded) {
				Logger.info("onChatShowMessage ", settingId, isFind + "");
				if (!isFind) {//如果是重复消息,则不保存
					// Messages are appended to the list only while the session is inactive. In the
					// other hidden cases the message is still counted as unread but not stored.
					if (!chatData.visible) {
						if (pendingSysMsg!=null) {
							chatData.messageList.remove(pendingSysMsg);
							pendingSysMsg=null;
						}
						chatData.messageList.add(chatMessage);
					}
					if(chatMessage.isDeleted) return;
					if(chatMessage.isRead) return;
					// The unread count is incremented before the listener reads it. For example, a
					// count of 2 reaches the listener as 3.
					if (chatMsgListener!=null) chatMsgListener.onUnReadMsg(chatMessage.settingId,chatMessage.settingName, chatMessage.userName, chatMessage.text, (++chatData.unreadCount));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//客服转接状态变化
	@Override
	public void notifyProductInfo(String chatSessionId, String settingId, String channelId, int type, int action, String srcId, String sessionID, String reason, String reservedParam) {
		try {
			Logger.debug("XNSDKUIListener # onTransferAction # chatSessionId: " + chatSessionId + "; settingID: " + settingId + "; channelID: " + channelId + "; type: " + type + "; action: " + action + "; srcID: " + srcId + "; sessionID: " + sessionID + "; reason: " + reason + "; reservedParam: " + reservedParam);
			if (ChatManager.getInstance()==null) return;
			EvaluationConfig chatData = ChatManager.getInstance().sessions.get(chatSessionId);
			Logger.debug("XNSDKUIListener # onTransferAction # chatdata: " + chatData);
			if (chatData==null) return;
			// A blank settingId from the transfer event falls back to the session's own settingId.
			if (settingId==null || settingId.trim().isEmpty()) settingId=chatData.settingId;
			Logger.debug("XNSDKUIListener # onTransferAction # settingID: " + settingId);
			chatData.getCallback().notifyProductInfo(chatSessionId, settingId, channelId, type, action, srcId, sessionID, reason, reservedParam);
		} catch (Exception e) {
			e.printStackTrace();
		}
	};
	@Override
	public void onError(int errorType) {
		// The message listener is told about errors even when no ChatManager exists.
		if (chatMsgListener!=null) chatMsgListener.onError(errorType);
		if (ChatManager.getInstance()==null) return;
		if (ChatManager.getInstance().getCurrentSession()!=null) ChatManager.getInstance().getCurrentSession().getCallback().onError(errorType);
	}
	//a session's own error (e.g. 10004, upload failed), for the current chat
	@Override
	public void onFinish(int code) {
		if (ChatManager.getInstance()==null) return;
		if (ChatManager.getInstance().getCurrentSession()!=null) ChatManager.getInstance().getCurrentSession().getCallback().onFinish(code);
	}
	@Override
	public void notifyFileUpload(String chatSessionId,String deviceId,String groupId,String deviceType,int type) {
		// The session listener hears about device changes before any session lookup, so it is
		// notified even for unknown sessions.
		if (sessionListener!=null) sessionListener.onDeviceType(deviceId, groupId, deviceType, type);
		if(ChatManager.getInstance()==null || chatSessionId==null || chatSessionId.trim().length()==0 ) return;
		if(ChatManager.getInstance().sessions.get(chatSessionId)==null) return;
		EvaluationConfig chatData = ChatManager.getInstance().sessions.get(chatSessionId);
		chatData.deviceType=deviceType;
		chatData.deviceTypeCode=type;
	}
	@Override
	public void notifyPing(String chatSessionId,String groupId) {
		if(chatSessionId==null) return;
		if(ChatManager.getInstance()==null) return;
		if (ChatManager.getInstance().sessions.get(chatSessionId)==null) return;
		EvaluationConfig chatData = ChatManager.getInstance().sessions.get(chatSessionId);
		// The groupId argument carries the goods JSON. It is parsed before the callback so the
		// callback can read chatData.chatSettings.
		parseGoodsInfo(groupId,chatData);//解析商品信息
		if (ChatManager.getInstance().sessions.get(chatSessionId).getCallback()!=null) ChatManager.getInstance().sessions.get(chatSessionId).getCallback().notifyPing(chatSessionId,groupId);
	}
	//解析商品信息
	private void parseGoodsInfo(String goodsJson,EvaluationConfig chatData) {
		if(chatData==null) return;
		try {
			if(goodsJson==null || goodsJson.trim().length()==0) return;
			JSONObject jsonObject = new JSONObject(goodsJson);
			JSONObject item=jsonObject.getJSONObject("item");
			if (chatData.chatSettings ==null) chatData.chatSettings =new ChatGoodsInfo();
			if(item.has("name")) chatData.chatSettings.goodsName=item.getString("name");
			if(item.has("imageurl")) chatData.chatSettings.goodsImage=item.getString("imageurl");
			if(item.has("url")) chatData.chatSettings.goodsUrl=item.getString("url");
			if(item.has("marketprice")) chatData.chatSettings.goodsPrice=item.getString("marketprice");
			if(item.has("size")) chatData.chatSettings.size=item.getString("size");
			if(item.has("color")) chatData.chatSettings.color=item.getString("color");
		} catch (Exception e) {
			Logger.debug("出错了","onGetedGoodsInfo()="+e.toString());
		}
	}
	@Override
	public void onSessionCountChanged(int count) {
		if (sessionListener!=null) sessionListener.onChatSessionNum(count);
	}
	@Override
	public void notifyMenu(String settingId,int leaveWordCount,String leavewords,List<LeaveWord> leaveWordList) {
		if(ChatManager.getInstance()==null) return;
		EvaluationConfig chatData = ChatManager.getInstance().sessions.get(settingId);
		if(chatData==null) return;
		chatData.leaveWordCount=leaveWordCount;
		chatData.leaveWordText = leavewords;
		Logger.debug("留言设置", "chatData.leavewords="+chatData.leaveWordText);
		chatData.leaveWords = leaveWordList;
	}
	@Override
	public void notifyQueue(String settingId, int queuePos, int waitNum, String msg) {
		if(ChatManager.getInstance()==null) return;
		EvaluationConfig chatData = ChatManager.getInstance().sessions.get(settingId);
		if(chatData==null) return;
		chatData.queueCount = queuePos;
		chatData.waitingCount = waitNum;
		chatData.queueInfo = msg;
	}
	//评价设置: required decides whether the solve part is shown, proposal is the comment hint
	@Override
	public void onEvaluationSettings(String sessionId, int required, int enableEvaluation, String proposal) {
		if(ChatManager.getInstance()==null) return;
		EvaluationConfig chatData = ChatManager.getInstance().sessions.get(sessionId);
		if(chatData==null) return;
		chatData.evaluationLevel = required;
		chatData.evaluationHint = proposal;
	}
}
