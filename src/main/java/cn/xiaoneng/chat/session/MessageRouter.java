/*
 * Tracks the chat messages of one session through sending, acknowledgement, retry and storage, and
 * passes status changes to the session's UI callbacks. sentMessages holds every known message by
 * msgId: the history loaded at construction plus everything sent or received. pendingQueue and
 * pendingMap together hold the messages waiting for a send result. Messages other than types 2, 6,
 * 4 and 8 are queued and published at once by sendMessage; upload types wait for onPostFileAck
 * before they are queued. onSendMessageAck records results, and each call of run clears finished
 * messages and resends at most one timed-out message.
 */
package cn.xiaoneng.chat.session;

import cn.xiaoneng.client.AppState;
import cn.xiaoneng.core.message.ChatCallback;
import cn.xiaoneng.session.OnceChatHelper;
import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.message.FileMessage;
import cn.xiaoneng.message.PictureMessage;
import cn.xiaoneng.message.RequestBuilder;
import cn.xiaoneng.message.SystemMessage;
import cn.xiaoneng.message.VideoMessage;
import cn.xiaoneng.message.VoiceMessage;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.c.util.AppConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MessageRouter implements Runnable {
	private ChatSession connection = null;
	/**
	 * All known messages by msgId, used to drop duplicate incoming messages and to find a message
	 * when its result arrives. The history thread writes it while other callers read it, hence the
	 * synchronized wrapper.
	 */
	private Map<String, BaseMessage> sentMessages = Collections.synchronizedMap(new HashMap<String, BaseMessage>());
	/**
	 * pendingQueue keeps send order for run, and pendingMap indexes the same messages by msgId.
	 * Entries are added to both together and removed from both by removeMessage.
	 */
	private Vector<BaseMessage> pendingQueue = new Vector<BaseMessage>(100);
	private Map<String, BaseMessage> pendingMap = new HashMap<String, BaseMessage>();
	/**
	 * History list assigned by the constructor's thread; it stays null until that thread finishes,
	 * or for good if nothing is loaded. flushPending hands it to the UI after a recovery.
	 */
	List<BaseMessage> dbMessages = null;
	
	public ChatSession getConnection() {
		return connection;
	}
	// 消息路由管理
	public MessageRouter(ChatSession connection) {
		try{
			this.connection = connection;
			//从数据库中读取历史消息记录，避免阻塞，新开线程
            new Thread(new Runnable() {
	              
				@Override
				public void run() {				
                    try{
	                    // Loading needs both the DAO and a setting id; without them dbMessages
	                    // stays null and no history is registered.
	                    if(AppState.getInstance().chatDao != null && connection.getSettingId() != null){
	                        dbMessages = AppState.getInstance().chatDao.loadMessages(connection.getSettingId());
	        	        }
	
	                    if(dbMessages == null){
	                        return;
	                    }
	                    // 加入到已处理消息列表,遍历所有消息，将未发送成功的消息置为失败状态
	                    for(int i = 0; i < dbMessages.size(); i++){
	                   	    // After this, no stored message is left in status 0 or 1; only 2
	                   	    // (sent) and 3 (failed) remain.
	                   	    if(dbMessages.get(i).sendStatus != 2){
		                    	dbMessages.get(i).sendStatus = 3;
		                    }
	                   	    // Registering history here makes receiveMessage treat a later message
	                   	    // with the same msgId as a duplicate.
	                   	    sentMessages.put(dbMessages.get(i).msgId, dbMessages.get(i));
	           	    	}
                    }catch(Exception e1){
	       	  		     Logger.error("Exception MessageRouter selectMsg:", e1.toString());	       	  		      
	                }
			    }

            }).start();
		}catch(Exception e){
   			Logger.error("Exception MessageRouter:", e.toString());
   		}
	}

	// 保存消息到数据库
	public void saveMessageToDb(final BaseMessage msg) {
        // Each call starts its own thread, so the caller does not wait for the database; with no
        // DAO the write is skipped.
        try{
		    new Thread(new Runnable(){
              
			    @Override
			    public void run() {
                   try{
	                   if(AppState.getInstance().chatDao != null){
		                   AppState.getInstance().chatDao.saveMessage(msg, connection.getSettingId());
                       }
	           	   }catch(Exception ex){
	           		   Logger.error("Exception saveMsgToDB run addMsg:",
	   		     				ex.toString());
	           	   }
			    }
		
	        }).start();
        }catch(Exception e){
        	 Logger.error("Exception saveMsgToDB:", e.toString());
        }
	}

	public void updateUserInfo(ChatCallback select){
		// Only acts for a userId containing the marker string. For each message from that user it
		// copies the new icon path and saves the message, but the whole scan stops at the first
		// such message that already has this icon.
		try{
			if(!select.userId.contains("_ISME9754_T2D_"))
				return;
			// Iterating a Collections.synchronizedMap view requires holding the map's lock, or
			// concurrent writes can break the loop.
			synchronized (sentMessages) {
				for (BaseMessage message : sentMessages.values()) {
					if(!message.userId.equals(select.userId))
						continue;
					if(message.userIcon.equals(select.userIconPath)){
						return;
					}
					message.userIcon = select.userIconPath;
					saveMessageToDb(message);
				}
			}
		}catch(Exception e){
			Logger.error("Exception updateUserInfoToDB:", e.toString());
		}
	}
	
	/**
	 * Removes msg by msgId from both pending structures. The loop stops right after queue.remove
	 * because iterating a Vector further after removing from it throws
	 * ConcurrentModificationException.
	 */
	private void removeMessage(Vector<BaseMessage> queue,
			Map<String, BaseMessage> smap, BaseMessage msg) {
		try {
			if (queue != null && smap != null && msg != null
					&& msg.msgId != null) {
				smap.remove(msg.msgId);
				for (BaseMessage m : queue) {
					if (m != null && m.msgId.equals(msg.msgId)) {
						queue.remove(m);
						break;
					}
				}
			}
		} catch (Exception ex) {
			Logger.error("Exception removeMessage:", ex.toString());
		}
	}

	public void receiveMessage(BaseMessage msg) {
		if (msg == null) {
			return;
		}
		try {
			Logger.info("receiveMessage,msgsubtype:", msg.subType
					+ "");
			OnceChatHelper.getInstance().markOnceChatted();
			// 判断该消息是否已经发送处理过了
			if (sentMessages.containsKey(msg.msgId)) {
				msg.isDeleted = true;
				return;
			}
            // Incoming messages are stored as already delivered (status 2).
            msg.sendStatus = 2;
            sentMessages.put(msg.msgId, msg);
			saveMessageToDb(msg); // 保存每一条消息到数据库
			connection.notifyChatMessage2UI(null, msg, 1);
		} catch (Exception ex) {
			Logger.error("Exception receiveMessage:", ex.toString());
		}
	}
/**
 * 不通知ui主界面等待网络返回状态再通知
 * @param msg
 */
	private void sendMessageWithPost(BaseMessage msg) {
		if (msg == null) {
			return;
		}
		try {
			Logger.info("sendMessageWithPost,msgid:", msg.msgId);
			// 判断消息是否已经发送处理过了,已经发送成功
			if (sentMessages.containsKey(msg.msgId) && msg.sendStatus == 2) {
				return;
			}
			// Status 0 while the upload runs. The message is recorded, saved and shown, but not
			// queued or published here; onPostFileAck does that once the upload reports back.
			msg.sendStatus = 0;
			if (!sentMessages.containsKey(msg.msgId)) {
				sentMessages.put(msg.msgId, msg);
			}
			saveMessageToDb(msg);
			connection.notifyChatMessage2UI(null, msg, 1);			
		} catch (Exception ex) {
			Logger.error("Exception sendMessageWithPost:", ex.toString());
		}
	}

	private void sendMessageWithoutPost(BaseMessage msg) {
		if (msg == null) {
			return;
		}
		try {
			Logger.info("sendMessageWithoutPost,msgid:", msg.msgId);

			// 判断消息是否已经发送处理过了,已经发送成功,则跳过
			if (sentMessages.containsKey(msg.msgId) && msg.sendStatus == 2) {
				return;
			}
			// 添加到缓存列表,并重置状态
			msg.sendStatus = 0;

			// pendingMap stops the same msgId from being queued twice when a message is sent
			// again. The sendToNet call below raises state and stamps updateTime, which run uses
			// for the 5 s retry and the limit of four sends.
			if (!sentMessages.containsKey(msg.msgId)) {
			    sentMessages.put(msg.msgId, msg);
	        }
			if (!pendingMap.containsKey(msg.msgId)) {
				pendingMap.put(msg.msgId, msg);
				pendingQueue.add(msg);
			}

			// 发送到后台
			sendToNet(msg);
			saveMessageToDb(msg);
			connection.notifyChatMessage2UI(null, msg, 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Example: a text message (type 1) goes to sendMessageWithoutPost and is published at once,
	 * while a picture (type 2) goes to sendMessageWithPost and waits for onPostFileAck.
	 */
	public void sendMessage(BaseMessage msg) {
		if (msg == null) {
			return;
		}

		try {
			// 图片、语音、文件、视频消息需等待上传完成
			if ((msg.msgType == 2)
					|| (msg.msgType == 6)
					|| (msg.msgType == 4)
					|| (msg.msgType == 8)) {
				sendMessageWithPost(msg);
			} else {
				sendMessageWithoutPost(msg);
			}
		} catch (Exception ex) {
			Logger.error("Exception sendMessage:", ex.toString());
		}
	}

	/**
	 * A message of type 2, 6, 4 or 8 whose URL field is still null counts as a failed upload:
	 * status 3, UI update, error 10004 and a database write. Any other message joins the pending
	 * structures and is published.
	 */
	public void onPostFileAck(boolean success, BaseMessage msg) {
		try {
			if (msg == null || msg.msgId == null) {
				return;
			}
			Logger.info("onPostFileACK,msgid:", msg.msgId);
			// 已经发送成功,而且待提交缓存中还有,则跳过
			if (pendingMap.containsKey(msg.msgId) && msg.sendStatus == 2) {
				return;
			}
			// 重置状态
			msg.sendStatus = 0;
			// 检查URL
			boolean flag = true;

			// Each cast sits behind its msgType test with &&, so a message is only cast to the
			// subclass matching its type.
			if ((msg.msgType == 2 && ((PictureMessage) msg).pictureThumb == null)) {
				flag = false;
			}
			if ((msg.msgType == 6 && ((VoiceMessage) msg).voiceUrl == null)) {
				flag = false;
			}
			if ((msg.msgType == 4 && ((FileMessage) msg).fileUrl == null)) {
				flag = false;
			}
			if ((msg.msgType == 8 && ((VideoMessage) msg).videoUrl == null)) {
				flag = false;
			}

			// 添加到缓存列表
			if (flag) {
				// A message retried after an earlier failure may still be pending; the check keeps
				// it from being queued twice.
				if (!pendingMap.containsKey(msg.msgId)) {
					pendingMap.put(msg.msgId, msg);
					pendingQueue.add(msg);
				}
				sendToNet(msg);
			} else {
				msg.sendStatus = 3;
				connection.notifyChatMessage2UI(null, msg, 1);
				// 文件上传失败
				connection.notifyError2UI(10004);
				// 更新数据库
				saveMessageToDb(msg);
			}
		} catch (Exception ex) {
			Logger.error("Exception onPostFileACK:", ex.toString());
		}
	}

	public void onSendMessageAck(boolean success, String msgId) {
		try {
			if (msgId == null || msgId.trim().length() == 0) {
				return;
			}
			Logger.info("onSendMessageACK,success:",
					success + "", "msgid:", msgId);
			// Both maps are checked because a message can be in sentMessages without being
			// pending, for example a received or history message, or one whose upload is still
			// running.
			BaseMessage msg = sentMessages.get(msgId);
			BaseMessage msgPending = pendingMap.get(msgId);
			if (msgPending != null) {
				// A failure result (3) leaves the message queued, so run resends it after 5 s for
				// as long as its state stays below 4.
				msgPending.sendStatus = success ? 2 : 3;
			}
			
			if(msg != null){
				msg.sendStatus = success ? 2 : 3;
			}
			
			saveMessageToDb(msgPending);
			connection.notifyChatMessage2UI(null, msgPending, 1);

		} catch (Exception ex) {
			Logger.error("Exception onSendMessageACK:", ex.toString());
		}
	}
	
	/**
	 * Runs at the start of every run but acts only on the first call after the session enters
	 * recovery. It clears the flag, replays kefuInfo to the UI once, and re-sends the history
	 * list. In this class, mode 0 carries a list and mode 1 a single message.
	 */
	private void flushPending() {
		if(connection.isInRecovery()){
			connection.setInRecovery(false);
			//关联消息列表重连时刷新消息内容
			if(connection.kefuInfo != null){
			   connection.notifyUserChanged2UI(connection.kefuInfo, 1, true);
			   connection.kefuInfo = null;
			}			
			//此处不做排序处理
            connection.notifyChatMessage2UI(dbMessages, null, 0);
		}
	}

	@Override
	public void run() {
		try {
			flushPending();
			if (connection == null) {
				return;
			}
			if (pendingQueue.size() <= 0) {
				return;
			}
			// smap collects messages that succeeded and fmap those that gave up; both are handled
			// after the scan, so pendingQueue is not changed while it is iterated.
			Map<String, BaseMessage> smap = new HashMap<String, BaseMessage>();
			Map<String, BaseMessage> fmap = new HashMap<String, BaseMessage>();
			// Example: a message sent at t=0 with state 1 and no result is resent by the first run
			// after t=5000 (state 2), and again each time a further 5 s passes. The run after its
			// fourth send sees state 4 and fails it at once, without waiting for a timeout.
			long curTime = System.currentTimeMillis();
			// 1、检查超时且未发送的消息ID
			for (BaseMessage m : pendingQueue) {
				if (m == null) {
					continue;
				}
				// 不处理已发送消息
				if (m.sendStatus == 2) {
					smap.put(m.msgId, m);
					continue; // 不处理已经发送成功的消息
				}
				// 检查消息发送次数
				if (m.state >= 4) {
					// The state limit is checked before the timeout, so a message that has used up
					// its sends fails even when its last send is recent.
					m.sendStatus = 3; // 发送失败
					fmap.put(m.msgId, m);
					Logger.info("发送失败001，msg.sendcount=" + m.state
							+ ",msg.textmsg=" + m.text);
					continue;
				}

				// 检查普通消息发送超时情况
				if (curTime - m.updateTime > 5000L) {
					Logger.info("失败重发003，msg.sendcount=" + m.state
							+ ",msg.msgtype="+m.msgType+",msg.msgsubtype="+m.subType+",msg.msgid="+m.msgId+",msg.textmsg="
							+ m.text);
					sendToNet(m);
					// Only the messages before the resent one in queue order are sorted into smap
					// or fmap on this call; the rest wait for the next run.
					break; // 本次只处理一条消息，请务必保证这个break
				}
			}

			// 2、通知已发送成功和失败的消息
			if (smap.size() <= 0 && fmap.size() <= 0) {
				return;
			}
			Logger.error("successmsg:", smap.size() + "",
					"failedmsgs:", fmap.size() + "");
			// Each finished message leaves both pending structures and gets a final UI update with
			// its status of 2 or 3.
			for (BaseMessage m : smap.values()) {
				if (m == null) {
					continue;
				}
				removeMessage(pendingQueue, pendingMap, m);
				connection.notifyChatMessage2UI(null, m, 1);
			}

			for (BaseMessage m : fmap.values()) {
				if (m == null) {
					continue;
				}
				removeMessage(pendingQueue, pendingMap, m);
				// 通知发送失败的消息
				connection.notifyChatMessage2UI(null, m, 1);
			}
		} catch (Exception ex) {
			Logger.error("Exception run:", ex.toString());
		}
	}

	/**
	 * The attempt is counted and timed before the session is checked. With no userId or sessionId
	 * yet, nothing is published but the attempt still counts toward run's limit of four.
	 */
	private void sendToNet(BaseMessage msg) {
		msg.state++;
		msg.updateTime = System.currentTimeMillis();
        if(connection.getSessionState().userId != null && connection.getSessionState().sessionId != null){
    		// Status 1 marks a message handed to the network and not yet confirmed.
    		msg.sendStatus = 1;
    		// 消息打包
    		String packet = null;
    		String sendMessage = null;
    		if (msg.msgType == 1) {
    			// '&' is escaped first, so the entities added afterwards are not escaped again.
    			// For example, "a<b&c" becomes "a&lt;b&amp;c". The escaping is reversed after
    			// publishing, so msg.text keeps the raw text.
    			msg.text = msg.text.replace("&", "&amp;")
    					.replace("<", "&lt;").replace(">", "&gt;");
    		}
    		Logger.info("sendtonet", "router,m.textmsg:" + msg.text);
    		
    		if (msg.msgType == 5) {
    			// tipTitle must hold the goods URL before buildPacket runs, because buildPacket
    			// reads it for subtype 55.
    			if (msg.subType == 55) {
    				((SystemMessage)msg).tipTitle = ((SystemMessage)msg).buildGoodsUrl(
                            connection.getSettingId(), 
                            connection.getServerInfo().manageServer,
                            ((SystemMessage)msg).orderId);
    			} 
    		}
    					
    		// packet is only used by the final branch; subtypes 56, 51, 513 and 60 build their own
    		// request instead of wrapping the message XML.
    		packet = RequestBuilder.buildPacket(msg);
    		if (msg.subType == 56) {
    			//请求转接到坐席
    			if(connection.pendingKefuId == null){
    				// Subtypes 56, 51 and 60 need a pendingKefuId and clear it, so each pending id
    				// allows one such request. Without one, nothing is published and the message
    				// keeps status 1.
    				return;
    			}
    			connection.pendingKefuId = null;
    			int invittype1 = -1;
    			if(msg != null){
    				invittype1 = ((SystemMessage) msg).invitationState;
    			}
    			// States 0 and 1 or 2 fill the kfname and machineID slots differently: the session
    			// id and an empty string, or the listener's kefuName and the id from
    			// AppConfig.getKFId.
    			if(invittype1 == 0){
    				sendMessage = RequestBuilder.buildTransferAction(
    					((SystemMessage) msg).rank, 
    					AppState.getInstance().uid,
    					AppState.getInstance().clientId, 
    					((SystemMessage) msg).invitationState, 
    					connection.getSessionState().sessionId, 
    					((SystemMessage) msg).tag, 
    					"", "");
    			}
    			if(invittype1 == 1 || invittype1 == 2){
    				String kfid = AppConfig.getKFId(AppState.getInstance().uid);
    				sendMessage = RequestBuilder.buildTransferAction(
        					((SystemMessage) msg).rank, 
        					AppState.getInstance().uid,
        					AppState.getInstance().clientId, 
        					((SystemMessage) msg).invitationState,
        					AppState.getInstance().statusListener.kefuName, 
        					((SystemMessage) msg).tag, 
        					"", kfid);
    		    }	
    		} else if (msg.subType == 51) {
    			//人工接待中请求评价
    			if(connection.pendingKefuId == null){
    				return;
    			}
    			connection.pendingKefuId = null;
    			sendMessage = RequestBuilder.buildRequestEvaluate(connection.getSessionState().userId,
    					connection.getSessionState().sessionId,
    					AppState.getInstance().uid, AppState.getInstance().clientId);
    		} else if (msg.subType == 513) {
    			sendMessage = RequestBuilder.buildRequestUserManager(
    				AppState.getInstance().uid, AppState.getInstance().clientId, 
    				((SystemMessage) msg).goodsCount, connection.getSettingId());
    		} else if (60 == msg.subType) {
    			//用户留言
    			if(connection.pendingKefuId == null){
    				return;
    			}
    			connection.pendingKefuId = null;
    			sendMessage = RequestBuilder.buildTransferSession(((SystemMessage) msg).position, 
    				    AppState.getInstance().uid, connection.getSessionState().userId,
    				    ((SystemMessage) msg).remark,
    				    ((SystemMessage) msg).evaluateTip, "");
    		}    else {
    			sendMessage = RequestBuilder.buildSendMessage(
    					    AppState.getInstance().uid,
    					    connection.getSessionState().userId,
    					    connection.getSessionState().sessionId, packet,
    						System.currentTimeMillis());
    		}

    		// Text messages are still escaped here and are restored right after publishing.
    		Logger.info("sendtonet", "router:" + sendMessage);
    		// 发送
    		connection.publishVisitorMsgWithAck(sendMessage);
    		if (msg.msgType == 1) {
    			msg.text = msg.text.replace("&amp;", "&").replace("&lt;", "<")
    					.replace("&gt;", ">");
    		}
        }
	}
}
