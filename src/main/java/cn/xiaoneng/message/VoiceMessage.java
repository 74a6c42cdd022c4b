/*
 * Holds a voice message: the source and converted server URLs, the local file path, the length in
 * seconds and the size. parseReceived builds it from the attribute map of a received type 6
 * message plus optional sender JSON, and derives the local paths from directory settings and the
 * message id. fromHistoryJson restores it from the JSON record that toJson writes. parseReceived
 * returns null on any exception, on a wrong type, or when the id contains a path separator.
 * fromHistoryJson keeps whatever it read before a JSON error.
 */
package cn.xiaoneng.message;

import java.util.Map;

import org.json.JSONObject;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.client.AppState;

public class VoiceMessage extends BaseMessage{
	public String voiceName = null;	//		语音消息信息	--- 语音文件名
	public String voiceType = null;	//		语音消息信息	--- 语音类型
	public String voiceUrl =	null;	//语音消息信息	--- 语音源文件服务器路径
	public String voiceMp3Url =null;//语音消息信息	--- 服务器语音路径
	public String voiceLocal =	null;	//语音消息信息	--- 本地语音路径
	public int voiceLength = 0;//语音消息信息	--- 语音时长，单位秒
	public String fileSize = null;	//语音消息信息	--- 语音大小
	
	public VoiceMessage(){
		msgType = 6;	//语音
		voiceName = null;	//		语音消息信息	--- 语音文件名
		voiceType = null;	//		语音消息信息	--- 语音类型
		voiceUrl =	null;	//语音消息信息	--- 语音源文件服务器路径
		voiceMp3Url =	null;	//语音消息信息	--- 服务器语音路径
		voiceLocal =	null;	//语音消息信息	--- 本地语音路径
		voiceLength = 0; //语音消息信息	--- 语音时长，单位秒
		fileSize = null; //语音消息信息	--- 语音大小
	}
	
	
	//解析接收到的语音消息
	public static VoiceMessage parseReceived(String uid, JSONObject extmsg, long msgTime, Map<String, String> msgMap)
	{
		VoiceMessage result = null;
		try{
			result = new VoiceMessage();
			if(msgMap == null || msgMap.size() <= 0)
			{
				Logger.warn("createChatTextMessage Failed! paramsmap invalid");
				return null;
			}
			// A missing or non-numeric type throws and ends in the catch, which returns null.
			int type = Integer.valueOf(msgMap.get("type"));
			if(type != 6)
			{
				Logger.warn("createChatTextMessage Failed! type invalid");
				return null;
			}
			
			result.userId = uid;
			result.timestamp = msgTime;
			result.msgType = type;
			result.msgId=msgMap.get("msgid");
			result.settingId = msgMap.get("settingid");
			result.settingName = msgMap.get("settingname");
			result.sessionId = msgMap.get("sessionid");
			if(msgMap.get("msg") != null && msgMap.get("msg").trim().length() == 0)
				result.text=msgMap.get("msg");
	
			// The length defaults to 0 when it is absent or not an integer; for example "8" gives
			// 8 and "8.5" gives 0.
			String tempStr = msgMap.get("length");
			if(tempStr == null)
				result.voiceLength = 0;
			else
			{
				try
				{
					result.voiceLength = Integer.parseInt(tempStr);
				}
				catch(Exception ex)
				{
					result.voiceLength = 0;
				}
			}
			
			// The source file URL comes from sourceurl and the converted one from url. Both are
			// required: if either is missing, replace throws and the parse returns null. Only
			// "&amp;" is turned back into "&".
			result.voiceUrl = msgMap.get("sourceurl").replace("&amp;", "&");
			result.voiceMp3Url = msgMap.get("url").replace("&amp;", "&");
			result.voiceType = msgMap.get("extension");
			result.fileSize = msgMap.get("size");
			
			//本地语音路径为xn_audio_dir+消息id.amr
			if(hasPathSeparator(result.msgId))
			{
				// The message id is used as the file name, so an id such as "a/b" is rejected.
				Logger.warn("createChatTextMessage Failed! msgid invalid");
				return null;
			}
			// For example, msgId "m1" gives the xn_audio_dir value followed by "m1.amr".
			result.voiceLocal = AppState.getInstance().getUrlConfig().get("xn_audio_dir") + result.msgId + ".amr";
			Logger.info("接收到语音消息", "result.voiceurl=" + result.voiceUrl);
			
			/*
			 * 名称依次取externalname、nickname、username中第一个非空的值
			 */
			if(extmsg!=null){
				if(extmsg.has("externalname")) {
					result.userName = extmsg.getString("externalname");
				}
				
				if(result.userName == null || result.userName.trim().length() == 0) {
					if(extmsg.has("nickname"))
						result.userName = extmsg.getString("nickname");
				}
				
				if(result.userName == null || result.userName.trim().length() == 0){
					if(extmsg.has("username"))
						result.userName = extmsg.getString("username");
				}
				
				if(extmsg.has("signature"))
					result.userSignature = extmsg.getString("signature");
				
				if(extmsg.has("usericon"))
					result.userIcon = extmsg.getString("usericon");
			}
			
			//本地缓存icon的地址为xn_pic_dir+头像文件名(无头像时为当前时间戳_kf_icon)
			String kf_icon_name = null;
			// Without an icon URL, the name from the current time is new on each parse.
			if(result.userIcon ==null || result.userIcon.trim().length() == 0)
			{
				kf_icon_name = System.currentTimeMillis()+"_kf_icon";
				
			}
			else 
			{
				// Uses the text after the last "/", or the whole URL if it has no slash.
				kf_icon_name = result.userIcon.substring(result.userIcon.lastIndexOf("/")+1);
			}
			result.userIconLocal = AppState.getInstance().getUrlConfig().get("xn_pic_dir") + kf_icon_name;
				
			
			
			return result;
		}
		catch(Exception ex)
		{
			Logger.warn("Exception " + ex.toString());
		}
		// Reached only after an exception has been caught.
		Logger.warn("createChatTextMessage Failed! Exception");
		return null;
	}
	
	private static boolean hasPathSeparator(String name)
	{
		return name != null && (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0);
	}
	
	/**
	 * The ids and timestamp come from the arguments, while everything else comes from the stored
	 * JSON. The "voicemp3" key maps to voiceMp3Url and "voiceurl" to the source URL. Unlike the
	 * video restore, isSent is not set here.
	 */
	public static VoiceMessage fromHistoryJson(String msgid, String userid, String settingid, String sessionid, String jsondata, long timestamp){
		VoiceMessage result = null;
		try{
			result = new VoiceMessage();
			result.msgId = msgid;
			result.msgType = 6;
			result.userId = userid;
			result.settingId = settingid;
			result.sessionId = sessionid;
			result.timestamp = timestamp;
			try
			{
				// If the JSON fails to parse, the error is logged and the message keeps its id
				// fields. A value of the wrong type stops reading at that key, and later keys keep
				// their defaults.
				JSONObject json = new JSONObject(jsondata);
				if(json.has("sendstatus")) result.sendStatus = json.getInt("sendstatus");
				if(json.has("settingname"))	result.settingName = json.getString("settingname");
				if(json.has("settingicon")) result.settingIcon = json.getString("settingicon");
				if(json.has("textmsg")) result.text = json.getString("textmsg");
				if(json.has("voicename")) result.voiceName = json.getString("voicename");
				if(json.has("voicetype")) result.voiceType = json.getString("voicetype");
				if(json.has("voicelocal")) result.voiceLocal = json.getString("voicelocal");
				if(json.has("voiceurl")) result.voiceUrl = json.getString("voiceurl");
				if(json.has("voicemp3")) result.voiceMp3Url = json.getString("voicemp3");
				if(json.has("filesize")) result.fileSize = json.getString("filesize");
				if(json.has("voicelength")) result.voiceLength = json.getInt("voicelength");
				if(json.has("uname")) result.userName = json.getString("uname");
				if(json.has("uicon")) result.userIcon = json.getString("uicon");
				if(json.has("uiconlocal")) result.userIconLocal = json.getString("uiconlocal");
				if(json.has("usignature")) result.userSignature = json.getString("usignature");
			}
			catch(Exception ex){
				Logger.warn("Exception " + ex.toString());
			}

		}
		catch(Exception ex){
			Logger.warn("Exception " + ex.toString());
			return null;
		}
		return result;
	}

	/**
	 * Writes msgid and every voice field that fromHistoryJson reads, using the same keys. Returns
	 * null if building the JSON fails.
	 */
	public String toJson()
	  {
	      String jsondata = null;
	      try
	      {
	          JSONObject datajson = new JSONObject();
	          datajson.put("msgid", msgId);
	          datajson.put("sendstatus", sendStatus);
	          datajson.put("msgtype", msgType);
	          datajson.put("uid", userId);
	          datajson.put("uname", userName);
	          datajson.put("uicon", userIcon);
	          datajson.put("uiconlocal", userIconLocal);
	          datajson.put("usignature", userSignature);
	          datajson.put("textmsg", text);

	          datajson.put("sessionid", sessionId);
	          datajson.put("settingid", settingId);
	          datajson.put("settingname", settingName);
	          datajson.put("settingicon", settingIcon);
	          datajson.put("voicename", voiceName);
	          datajson.put("voicetype", voiceType);
	          datajson.put("voiceurl", voiceUrl);
	          datajson.put("voicemp3", voiceMp3Url);
	          datajson.put("voicelocal", voiceLocal);
	          datajson.put("voicelength", voiceLength);
	          datajson.put("filesize", fileSize);
	          
	          jsondata = datajson.toString();
	      }
	      catch (Exception ex)
	      {
	          Logger.warn("Exception "+ex.toString());
	          jsondata = null;
	      }
	      return jsondata;
	  }
}
