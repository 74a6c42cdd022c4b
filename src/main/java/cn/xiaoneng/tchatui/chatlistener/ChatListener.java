package cn.xiaoneng.tchatui.chatlistener;

import android.content.res.Resources;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.core.chat.ChatCallback;
import cn.xiaoneng.core.chat.ChatEventListener;
import cn.xiaoneng.core.chat.ChatGoodsInfo;
import cn.xiaoneng.core.chat.LeaveWord;
import cn.xiaoneng.core.chat.MessageSender;
import cn.xiaoneng.core.evaluation.EvaluationData;
import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.message.SystemMessage;
import cn.xiaoneng.tchatui.listener.ActionListener;
import cn.xiaoneng.tchatui.listener.ChatMessageListener;

import java.util.List;

import org.json.JSONObject;

/**
 * Receives chat engine events and forwards each one to the callback of the chat data for that
 * session, or to the engine callback. Events whose chat data is missing are dropped.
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
	public ChatUiListener chatListener=null;
	public void setChatListener(ChatUiListener listener) {this.chatListener=listener;}
	public ChatMessageListener chatMsgListener =null;
	public void setChatMsgListener(ChatMessageListener listener) {this.chatMsgListener =listener;}
	public ActionListener sessionListener=null;
	public void setSessionListener(ActionListener listener) {this.sessionListener=listener;}
	
	@Override
	public void onChatStatus(String userId, int chatStatus) {
		if (ChatManager.getInstance()==null) return;
		if (ChatManager.getInstance().getChatEngine()!=null) ChatManager.getInstance().getChatEngine().getCallback().onChatStatus(userId, chatStatus);
	};
	@Override
	public void onConnectStatus(int connectStatus) {
		if (ChatManager.getInstance()==null) return;
		if (ChatManager.getInstance().getChatEngine()!=null) ChatManager.getInstance().getChatEngine().getCallback().onConnectStatus(connectStatus);
	};
	@Override
	public void onChatStatusChanged(String chatSessionId, int actionType, int applyId, int resultValue) {
		if (ChatManager.getInstance()==null) return;
		if (ChatManager.getInstance().getChatData(chatSessionId)!=null) ChatManager.getInstance().getChatData(chatSessionId).getCallback().onChatStatusChanged(chatSessionId, actionType, applyId, resultValue);
	};
	@Override
	public void onSendMessage(String chatSessionId,String groupID,ChatCallback callback,boolean tone) {
		if (ChatManager.getInstance()==null) return;
		EvaluationConfig chatData = ChatManager.getInstance().getChatData(chatSessionId);
		if (chatData==null) return;
		// isActivityCommited is set to 1 only when the group matches settingId. onMessageSent
		// resets it to 0.
		if (chatData.settingId!=null && chatData.settingId.equals(groupID)) ChatManager.getInstance().getChatData(chatSessionId).isActivityCommited=1;
		ChatManager.getInstance().getChatData(chatSessionId).getCallback().onSendMessage(chatSessionId,groupID,callback,tone);
	};
	@Override
	public void onMessageSent(String chatSessionId,String groupID,ChatCallback callback) {
		if (ChatManager.getInstance()==null) return;
		EvaluationConfig chatData = ChatManager.getInstance().getChatData(chatSessionId);
		if (chatData==null) return;
		if (chatData.settingId.equals(groupID)) ChatManager.getInstance().getChatData(chatSessionId).isActivityCommited=0;
		ChatManager.getInstance().getChatData(chatSessionId).getCallback().onMessageSent(chatSessionId,groupID,callback);
	};
	@Override
	public void onMessageStatus(String chatSessionId,String groupID,ChatCallback callback) {
		if (ChatManager.getInstance()==null) return;
		if (ChatManager.getInstance().getChatData(chatSessionId)!=null) ChatManager.getInstance().getChatData(chatSessionId).getCallback().onMessageStatus(chatSessionId,groupID,callback);
	};
	@Override
	public void onEvaluation(String chatSessionId, EvaluationData evaluation) {
		if (ChatManager.getInstance()==null) return;
		if (ChatManager.getInstance().getChatData(chatSessionId)!=null) ChatManager.getInstance().getChatData(chatSessionId).getCallback().onEvaluation(chatSessionId, evaluation);
	};
	@Override
	public void onSessionUpdate(String userId, String groupId) {
		if (ChatManager.getInstance()==null) return;
		if (ChatManager.getInstance().getChatData(userId)!=null) ChatManager.getInstance().getChatData(userId).getCallback().onSessionUpdate(userId, groupId);
	};

	//接收消息
	@Override
	public void onMessageReceived(String settingId,List<BaseMessage> historys,BaseMessage message,int unreadCount) {
		if (ChatManager.getInstance()==null) return;
		if(ChatManager.getInstance().getSessionService()==null || settingId==null || settingId.trim().length()==0) return;
		if(ChatManager.getInstance().getChatData(settingId)==null) return;
		EvaluationConfig chatData = ChatManager.getInstance().getChatData(settingId);
		if(chatData==null) return;
		saveChatMessage(settingId, message,chatData);
		chatData.getCallback().onMessageReceived(settingId, historys, message, unreadCount);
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
			for(BaseMessage message:chatData.messages) {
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
				// "type=json", is sent back out as a message, and handling stops there.
				if (chatMessage.msgType == 5 && chatMessage.subType == 59) {
					chatData.inviteJson = ((SystemMessage) chatMessage).inviteTitle.replace("type=2","type=json");
					MessageSender.getInstance().sendMessage(settingId,chatData.inviteJson, chatData.sessionTitle, true);
					return;
				}
				Resources resources = AppConfig.context.getResources();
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
			if (ChatManager.getInstance().keyguardManager.inKeyguardRestrictedInputMode() || !settingId.equals(chatData.currentSettingId) || !chatData.isSessionActive || chatData.isSessionClosed) {
				Logger.info("onChatShowMessage ", settingId, isFind + "");
				if (!isFind) {//如果是重复消息,则不保存
					// Messages are appended to the list only while the session is inactive. In the
					// other hidden cases the message is still counted as unread but not stored.
					if (!chatData.isSessionActive) {
						if (pendingSysMsg!=null) {
							chatData.messages.remove(pendingSysMsg);
							pendingSysMsg=null;
						}
						chatData.messages.add(chatMessage);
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
	public void onTransferStatus(String chatSessionId, String settingId, String channelId, int type, int action, String srcId, String sessionID, String reason, String reservedParam) {
		try {
			Logger.debug("XNSDKUIListener # onTransferAction # chatSessionId: " + chatSessionId + "; settingID: " + settingId + "; channelID: " + channelId + "; type: " + type + "; action: " + action + "; srcID: " + srcId + "; sessionID: " + sessionID + "; reason: " + reason + "; reservedParam: " + reservedParam);
			if (ChatManager.getInstance()==null) return;
			EvaluationConfig chatData = ChatManager.getInstance().getChatData(chatSessionId);
			Logger.debug("XNSDKUIListener # onTransferAction # chatdata: " + chatData);
			if (chatData==null) return;
			// A blank settingId from the transfer event falls back to the session's own settingId.
			if (settingId==null || settingId.trim().isEmpty()) settingId=chatData.settingId;
			Logger.debug("XNSDKUIListener # onTransferAction # settingID: " + settingId);
			chatData.getCallback().onTransferStatus(chatSessionId, settingId, channelId, type, action, srcId, sessionID, reason, reservedParam);
		} catch (Exception e) {
			e.printStackTrace();
		}
	};
	@Override
	public void onError(int errorType) {
		// The message listener is told about errors even when no ChatManager exists.
		if (chatMsgListener!=null) chatMsgListener.onError(errorType);
		if (ChatManager.getInstance()==null) return;
		if (ChatManager.getInstance().getChatEngine()!=null) ChatManager.getInstance().getChatEngine().getCallback().onError(errorType);
	}
	@Override
	public void onDeviceTypeChanged(String chatSessionId,String deviceId,String groupId,String deviceType,int type) {
		// The session listener hears about device changes before any session lookup, so it is
		// notified even for unknown sessions.
		if (sessionListener!=null) sessionListener.onDeviceType(deviceId, groupId, deviceType, type);
		if(ChatManager.getInstance()==null || chatSessionId==null || chatSessionId.trim().length()==0 ) return;
		if(ChatManager.getInstance().getChatData(chatSessionId)==null) return;
		EvaluationConfig chatData = ChatManager.getInstance().getChatData(chatSessionId);
		chatData.deviceType=deviceType;
		chatData.deviceTypeCode=type;
	}
	@Override
	public void onGoodsInfoReceived(String chatSessionId,String groupId) {
		if(chatSessionId==null) return;
		if(ChatManager.getInstance()==null) return;
		if (ChatManager.getInstance().getChatData(chatSessionId)==null) return;
		EvaluationConfig chatData = ChatManager.getInstance().getChatData(chatSessionId);
		// The groupId argument carries the goods JSON. It is parsed before the callback so the
		// callback can read chatData.goodsInfo.
		parseGoodsInfo(groupId,chatData);//解析商品信息
		if (ChatManager.getInstance().getChatData(chatSessionId).getCallback()!=null) ChatManager.getInstance().getChatData(chatSessionId).getCallback().onGoodsInfoReceived(chatSessionId,groupId);
	}
	//解析商品信息
	private void parseGoodsInfo(String goodsJson,EvaluationConfig chatData) {
		if(chatData==null) return;
		try {
			if(goodsJson==null || goodsJson.trim().length()==0) return;
			JSONObject jsonObject = new JSONObject(goodsJson);
			JSONObject item=jsonObject.getJSONObject("item");
			if (chatData.goodsInfo ==null) chatData.goodsInfo =new ChatGoodsInfo();
			if(item.has("name")) chatData.goodsInfo.name=item.getString("name");
			if(item.has("imageurl")) chatData.goodsInfo.imageUrl=item.getString("imageurl");
			if(item.has("url")) chatData.goodsInfo.url=item.getString("url");
			if(item.has("marketprice")) chatData.goodsInfo.marketPrice=item.getString("marketprice");
			if(item.has("size")) chatData.goodsInfo.size=item.getString("size");
			if(item.has("color")) chatData.goodsInfo.color=item.getString("color");
		} catch (Exception e) {
			Logger.debug("出错了","onGetedGoodsInfo()="+e.toString());
		}
	}
	@Override
	public void onSessionCount(int count) {
		if (sessionListener!=null) sessionListener.onChatSessionNum(count);
	}
	@Override
	public void onLeaveWords(String settingId,int leaveWordCount,String leavewords,List<LeaveWord> leaveWordList) {
		if(ChatManager.getInstance()==null) return;
		EvaluationConfig chatData = ChatManager.getInstance().getChatData(settingId);
		if(chatData==null) return;
		chatData.leaveWordCount=leaveWordCount;
		chatData.leaveWordText = leavewords;
		Logger.debug("留言设置", "chatData.leavewords="+chatData.leaveWordText);
		chatData.leaveWords = leaveWordList;
	}
	@Override
	public void onQueueInfo(String settingId, int queuePos, int waitNum, String msg) {
		if(ChatManager.getInstance()==null) return;
		EvaluationConfig chatData = ChatManager.getInstance().getChatData(settingId);
		if(chatData==null) return;
		chatData.queuePosition = queuePos;
		chatData.queueTotal = waitNum;
		chatData.queueInfo = msg;
	}
}
