/*
 * Holds a plain text chat message with font styling. It is built either from the attribute map of
 * a received type 1 message plus optional sender JSON (parseReceived) or from a stored JSON record
 * (fromHistoryJson), and toJson writes it back into that record form. toJson uses the same keys
 * fromHistoryJson reads, while the message id, user id, session id and setting id reach
 * fromHistoryJson as arguments. parseReceived returns null on an exception or a wrong type;
 * fromHistoryJson returns whatever it managed to read.
 */
package cn.xiaoneng.message;

import java.util.Map;

import org.json.JSONObject;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.client.AppState;

public class TextMessage extends BaseMessage{
	public int fontSize = 12;	//文本消息信息	--- 字体大小
	public String color = "0x000000";//文本消息信息	--- 字体颜色
	public boolean italic =	false;//文本消息信息	--- 是否斜体格式
	public boolean bold = false;	//文本消息信息	--- 是否粗体格式
	public boolean underline =	false;	//文本消息信息	--- 是否下划线格式
	
	public TextMessage(){
		msgType = 1;	//普通文本
	}
	
	//解析接收到的文本消息
	public static TextMessage parseReceived(String uid, JSONObject extmsg, long msgTime, Map<String, String> msgMap)
	{
		TextMessage result = null;
		try{
			result = new TextMessage();
			if(msgMap == null || msgMap.size() <= 0)
			{
				Logger.warn("createChatTextMessage Failed! paramsmap invalid");
				return null;
			}
			// A missing or non-numeric type makes Integer.valueOf throw, which ends in the catch
			// below and returns null.
			int type = Integer.valueOf(msgMap.get("type"));
			if(type != 1)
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
			// A missing "msg" leaves text null, so the unescape below throws and the parse returns
			// null. "&amp;" is replaced first, so "&amp;lt;" ends as "<" after both steps.
			result.text = msgMap.get("msg");
			
			//还原xml转义字符
			result.text = result.text
					.replace("&amp;", "&").replace("&apos;", "'").replace("&quot;", "\"")
					.replace("&lt;", "<").replace("&gt;",">");
			
			Logger.info("收到文本", result.text);
			// The font size is always reset to 12, whatever the message carries. A missing color
			// attribute sets color to null, replacing the default.
			result.fontSize = 12;	//文本消息信息	--- 字体大小
			result.color = msgMap.get("color");//文本消息信息	--- 字体颜色
			
			String italic = msgMap.get("italic");//文本消息信息	--- 是否斜体格式
			// The comparison ignores case, so "TRUE" gives true, while an absent flag or any other
			// value gives false; the same rule applies to bold and underline.
			if(italic != null && italic.toLowerCase().equals("true"))
				result.italic =	true;
			else
				result.italic =	false;
			String bold = msgMap.get("bold");	//文本消息信息	--- 是否粗体格式
			if(bold != null && bold.toLowerCase().equals("true"))
				result.bold = true;
			else
				result.bold =	false;
			String underline = msgMap.get("underline");	//文本消息信息	--- 是否下划线格式
			if(underline != null && underline.toLowerCase().equals("true"))
				result.underline =	true;
			else
				result.underline =	false;
			
			/*关于客服身份信息的存放处理
			 * 名称依次取externalname、nickname、username中第一个非空的值
			 */
			if(extmsg!=null){
				if(extmsg.has("externalname")) {
					result.userName = extmsg.getString("externalname");
				}
				
				// A name that is only whitespace, such as "  ", counts as empty and falls through
				// to the next key.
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
			
			String kf_icon_name = null;
			if(result.userIcon==null||result.userIcon.trim().length()==0) {
				// Without an icon URL the local name comes from the current time, so each parse
				// picks a new file name.
				kf_icon_name=System.currentTimeMillis() + "_kf_icon";
			}else{
				// Takes the text after the last "/", for example ".../a/b.png" gives "b.png". With
				// no slash, lastIndexOf returns -1 and the whole string is used.
				kf_icon_name = result.userIcon.substring(result.userIcon.lastIndexOf("/")+1);
			}
			//本地缓存icon的地址为xn_pic_dir+头像文件名(无头像时为当前时间戳_kf_icon)
			result.userIconLocal = AppState.getInstance().getUrlConfig().get("xn_pic_dir") + kf_icon_name;
			
			return result;
		}
		catch(Exception ex){
			Logger.warn("Exception " + ex.toString());
		}
		// Reached only after an exception has been caught.
		Logger.warn("createChatTextMessage Failed! Exception");
		return null;
	}
	
	/**
	 * 从json数据构建textmsg
	 * @param msgid 消息id
	 * @param userid 用户id
	 * @param settingid 内部客服id
	 * @param sessionid 会话id
	 * @param jsondata 该消息的json体
	 * @param timestamp 消息时间毫秒数
	 * @return
	 */
	public static TextMessage fromHistoryJson(String msgid, String userid, String settingid, String sessionid, String jsondata, long timestamp){
		TextMessage result = null;
		try{
			result = new TextMessage();
			result.msgId = msgid;
			result.msgType = 1;
			result.userId = userid;
			result.settingId = settingid;
			result.sessionId = sessionid;
			result.timestamp = timestamp;
			try
			{
				// If the JSON fails to parse, including when jsondata is null, the inner catch
				// logs it and the message is still returned with its id fields set. Keys are read
				// in order, so a value of the wrong type stops reading there and later keys keep
				// their defaults.
				JSONObject json = new JSONObject(jsondata);
				if(json.has("sendstatus")) result.sendStatus = json.getInt("sendstatus");
				if(json.has("settingname"))	result.settingName = json.getString("settingname");
				if(json.has("settingicon")) result.settingIcon = json.getString("settingicon");
				if(json.has("textmsg")) result.text = json.getString("textmsg");
				
				// 文本消息独有
				if(json.has("fontsize"))result.fontSize = json.getInt("fontsize");
				if(json.has("color")) result.color = json.getString("color");
				if(json.has("italic"))result.italic = json.getBoolean("italic");
				if(json.has("bold")) result.bold = json.getBoolean("bold");
				if(json.has("underline")) result.underline = json.getBoolean("underline");
				
				if(json.has("uname"))result.userName = json.getString("uname");
				if(json.has("uicon"))result.userIcon = json.getString("uicon");
				if(json.has("uiconlocal"))result.userIconLocal = json.getString("uiconlocal");
				if(json.has("usignature"))	result.userSignature = json.getString("usignature");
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
	 * Returns null if building the JSON fails. msgid is not written, because fromHistoryJson takes
	 * it as an argument.
	 */
	public String toJson()  {
		  String jsondata = null;
		  try
		        {
		            JSONObject datajson = new JSONObject();
		            //基本参数
		            datajson.put("sendstatus", sendStatus);
		            datajson.put("msgtype", msgType);
		            // 消息发送者id
		            datajson.put("uid", userId);
		            // 消息发送者信息
		            datajson.put("uname", userName);
		            datajson.put("usignature", userSignature);
		            datajson.put("uicon", userIcon);
		            //缓存到本地的用户头像的路径名称
		            datajson.put("uiconlocal", userIconLocal);
		            //会话id
		            datajson.put("sessionid", sessionId);
		            //内部客服id
		            datajson.put("settingid", settingId);
		            //内部客服name
		            datajson.put("settingname", settingName);
		            //内部客服icon
		            datajson.put("settingicon", settingIcon);
		            
		            //消息内容
		            datajson.put("textmsg", text);
		            
		            // 文本消息独有
		            datajson.put("fontsize", fontSize);
		            datajson.put("color", color);
		            datajson.put("italic", italic);
		            datajson.put("bold", bold);
		            datajson.put("underline", underline);
		      
		          
		            jsondata = datajson.toString();
		        }
		        catch (Exception ex)
		        {
		            Logger.warn("Exception "+ex.toString());
		        }
		  return jsondata;
	}
}
