/*
 * Builds the JSON request strings for the chat server and the XML payload of a single message.
 * Each builder returns an object of the form {"method": name, "params": [...]}. The array holds
 * arguments by position only, so the order of the put calls defines their meaning. On a
 * JSONException the stack trace is printed and the partly filled object is still returned as a
 * string. buildPacket picks a MessageXmlBuilder method by msgType and, for system messages, by
 * subType; MessageRouter then wraps that XML with buildSendMessage.
 */
package cn.xiaoneng.message;

import cn.xiaoneng.client.AppState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求消息构建类
 */
public class RequestBuilder {
	
	/**
	 * 连接参数
	 */
	public static String buildRoomConnect(String siteId, String key, String uid,
			String uname, String clientid, int clientlevel, int clinettype,
			int platformId, String settingId, int nettype, String machineId, String transferType,
			String dealedSessionId) {
		// jsbody is created first in each try, so the final toString always has an object to work
		// on, even after a failed put.
		JSONObject jsbody = null;
		try {
			jsbody = new JSONObject();
			jsbody.put("method", "roomConnect");
			JSONArray jparam = new JSONArray();
			jparam.put(siteId);
			jparam.put(key);
			jparam.put(uid);
			jparam.put(uname);
			jparam.put(clientid);
			jparam.put(clientlevel);
			jparam.put(clinettype);
			jparam.put(platformId);
			jparam.put(settingId);
			jparam.put(nettype);
			jparam.put(machineId);
			// Only transfer type "5" appends three more params: a literal "0", the type itself,
			// and a JSON string with dealtype 1 and the dealed session id. Example: type "5" gives
			// 14 params, and any other type gives the 11 base ones.
			if("5".equals(transferType)){
				jparam.put("0");
				jparam.put(transferType);
				JSONObject jsobj = new JSONObject();
				jsobj.put("dealtype", 1);
				jsobj.put("dealedsessionid", dealedSessionId);
				// The extra object is added as its string form, not as a nested JSON object.
				jparam.put(jsobj.toString());
				
			}
			jsbody.put("params", jparam);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsbody.toString();
	}

	public static String buildKeepAlive(String uid, String settingId) {
		JSONObject jsbody = null;
		try {
			jsbody = new JSONObject();
			jsbody.put("method", "remoteKeepAlive");
			JSONArray jparam = new JSONArray();
			jparam.put(uid);
			jparam.put(settingId);
			jsbody.put("params", jparam);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsbody.toString();
	}
	
	public static String buildEndConnection(String uid, String settingId) {
		JSONObject jsbody = null;
		try {
			jsbody = new JSONObject();
			jsbody.put("method", "remoteEndConnection");
			JSONArray jparam = new JSONArray();
			jparam.put(uid);
			jparam.put(settingId);
			jsbody.put("params", jparam);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsbody.toString();
	}

	/**
	 * The packet is the message XML from buildPacket, embedded as a string param; the timestamp
	 * goes in as a number.
	 */
	public static String buildSendMessage(String uid, String sourceId,
			String sessionId, String packet, long timestamp) {
		JSONObject jsbody = null;
		try {
			jsbody = new JSONObject();
			jsbody.put("method", "remoteSendMessage");
			JSONArray jparam = new JSONArray();
			jparam.put(uid);
			jparam.put(sourceId);
			jparam.put(sessionId);
			jparam.put(packet);
			jparam.put(timestamp);
			jsbody.put("params", jparam);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsbody.toString();
	}

	// 请求评价
	public static String buildRequestEvaluate(String uid, String sourceId,
			String sessionId, String kfid) {
		JSONObject jsbody = null;
		try {
			jsbody = new JSONObject();
			jsbody.put("method", "remoteRequestEvalute");
			JSONArray jparam = new JSONArray();
			jparam.put(uid);
			jparam.put(sourceId);
			jparam.put(sessionId);
			jparam.put(kfid);
			jsbody.put("params", jparam);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsbody.toString();
	}

	// 访客转接，邀请应答
	public static String buildTransferAction(int invittype, String uid, String kfid,
			int action, String kfname, String orderKey, String rid,
			String machineID) {
		JSONObject jsbody = null;
		try {
			jsbody = new JSONObject();
			jsbody.put("method", "remoteTransferAction");
			JSONArray jparam = new JSONArray();
			jparam.put(invittype);
			jparam.put(uid);
			jparam.put(kfid);
			jparam.put(action);
			jparam.put(kfname);
			jparam.put(orderKey);
			jparam.put(rid);
			jparam.put(machineID);
			jsbody.put("params", jparam);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsbody.toString();
	}

	/**
	 * 请求人工
	 */
	public static String buildRequestUserManager(String uid, String kfid,
			int goodValue, String sessionId) {
		JSONObject jsbody = null;
		try {
			jsbody = new JSONObject();
			jsbody.put("method", "remoteRequestUserManager");
			JSONArray jparam = new JSONArray();
			jparam.put(uid);
			jparam.put(kfid);
			jparam.put(goodValue);
			// The fourth param is the literal 0, placed between goodValue and sessionId.
			jparam.put(0);
			jparam.put(sessionId);
			jsbody.put("params", jparam);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsbody.toString();
	}

	// 留言，离线留言
	public static String buildTransferSession(int sysid, String uid, String sourceId,
			String content, String contact, String sessionId) {
		JSONObject jsbody = null;
		try {
			jsbody = new JSONObject();
			jsbody.put("method", "remoteTransferSession");
			JSONArray jparam = new JSONArray();
			jparam.put(sysid);
			jparam.put(uid);
			jparam.put(sourceId);
			jparam.put(content);
			jparam.put(contact);
			jparam.put(sessionId);
			jsbody.put("params", jparam);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsbody.toString();
	}

	/**
	 * 消息打包，根据不同的消息类型构建不同的数据包
	 */
	public static String buildPacket(BaseMessage m) {
		// Each cast requires the object's class to match msgType, or a ClassCastException is
		// thrown. Returns null for any msgType other than 1, 2, 6, 8, 4 and 5, and for system
		// subtypes other than 53, 58, 55, 57 and 515.
		if (m.msgType == 1) { // 文本
			return MessageXmlBuilder.getInstance().buildTextXml(m.msgId,
					((TextMessage) m).text, ((TextMessage) m).fontSize,
					((TextMessage) m).color, ((TextMessage) m).italic,
					((TextMessage) m).bold, ((TextMessage) m).underline);
		} else if (m.msgType == 2) { // 图片
			return MessageXmlBuilder.getInstance().buildImageXml(m.msgId,
					((PictureMessage) m).pictureThumb, ((PictureMessage) m).pictureSource,
					((PictureMessage) m).isEmotion, ((PictureMessage) m).pictureName,
					((PictureMessage) m).fileSize,
					((PictureMessage) m).pictureType);
		} else if (m.msgType == 6) { // 语音
			return MessageXmlBuilder.getInstance().buildVoiceXml(m.msgId,
					((VoiceMessage) m).voiceMp3Url, ((VoiceMessage) m).voiceUrl,
					((VoiceMessage) m).fileSize, ((VoiceMessage) m).voiceLength);
		} else if (m.msgType == 8) { // 视频
			return MessageXmlBuilder.getInstance().buildVideoXml(m.msgId,
					((VideoMessage) m).videoUrl, ((VideoMessage) m).pictureUrl,
					((VideoMessage) m).videoType, ((VideoMessage) m).fileSize,
					((VideoMessage) m).videoLength);
		} else if (m.msgType == 4) { // 文件
			return MessageXmlBuilder.getInstance().buildFileXml(m.msgId,
					((FileMessage) m).fileUrl, ((FileMessage) m).fileName,
					((FileMessage) m).fileSize, ((FileMessage) m).fileType);
		} else if (m.msgType == 5) { // 系统消息
			if (m.subType == 53) {
				return MessageXmlBuilder.getInstance()
						.buildEvaluateXml(m.msgId, ((SystemMessage) m).rating,
								((SystemMessage) m).problemId,
								((SystemMessage) m).proposal);
			} else if (m.subType == 58) { // 访客咨询商品信息
				// This is the only branch that takes a value from AppState, the user level, rather
				// than from the message.
				return MessageXmlBuilder.getInstance()
						.buildParentPageXml(m.msgId,
								((SystemMessage) m).goodsName,
								((SystemMessage) m).goodsImage,
								AppState.getInstance().userLevel,
								((SystemMessage) m).goodsPrice);
			} else if (m.subType == 55) {
					// sendToNet fills tipTitle with the goods URL before it calls this method for
					// subtype 55.
					String goodsurl = ((SystemMessage) m).tipTitle;
					return MessageXmlBuilder.getInstance().buildProductXml(
							m.msgId,
							goodsurl);
			} else if (m.subType == 57) {
				// The parameter text is taken unchanged from tipText.
				String param = ((SystemMessage) m).tipText;
				return MessageXmlBuilder.getInstance().buildParamXml(m.msgId,
						param);
			} else if (m.subType == 515) {
				return MessageXmlBuilder.getInstance().buildConsultXml(m.msgId,
						((SystemMessage) m).consultTime);
			}
			else {
				// A system message with an unlisted subtype yields null, and that null becomes the
				// packet passed to buildSendMessage.
				return null;
			}
		} else {
			return null;
		}
	}

}
