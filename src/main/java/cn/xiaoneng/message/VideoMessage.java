/*
 * Holds a video message: its server URL, thumbnail URL, local file and thumbnail paths, length and
 * size. parseReceived builds it from the attribute map of a received type 8 message plus optional
 * sender JSON, and it also derives the local paths from the app's directory settings and the
 * message id. fromHistoryJson restores it from the JSON record that toJson writes, marking it as
 * sent. parseReceived returns null on any exception, on a wrong type, or when the message id
 * contains a path separator.
 */
package cn.xiaoneng.message;

import java.util.Map;

import org.json.JSONObject;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.client.AppState;

public class VideoMessage extends BaseMessage{
	/** 视频文件名 */
            public   String videoName = null;	//视频消息信息	--- 视频文件名
            /** 视频类型 */
            public   String videoType= null;	//视频消息信息	--- 视频类型
            /** 服务器端路径 */
            public   String videoUrl = null;	//视频消息信息	--- 服务器端路径
            /** 本地路径 */
            public   String videoLocal= null;	//视频消息信息	--- 本地路径
            /** 图片路径 */
            public   String pictureUrl= null;	//视频消息信息	--- 图片路径
            /*本地缩略图路径*/
            public	 String pictureLocal=null;
            /** 时间大小 */
            public   int videoLength = 0;	//视频消息信息	--- 时间大小
            /** 文件大小 */
            public   String fileSize =null;	//视频消息信息	--- 文件大小
            /** 长视频 */
            public   boolean moreLength = false;	//视频消息信息	--- 长视频
            /** 是否过期（动态） */
            public   boolean expired = false;	//视频消息信息	--- 是否过期（动态）
            /** 是否删除（动态） */
            public   boolean deleted = false;	//视频消息信息	--- 是否删除（动态）
	
	public VideoMessage(){
		msgType = 8;	//视频
		videoName = null;
        videoType= null;
        videoUrl = null;
        videoLocal= null;
        pictureUrl= null;
        pictureLocal=null;
        videoLength = 0;
        fileSize =null;
        moreLength = false;
        expired = false;
        deleted = false;
	}
	
	/***
     * 解析视频消息
     * @param uid
     * @param extmsg
     * @param msgTime
     * @param msgMap
     * @return
     */
    public static VideoMessage parseReceived(String uid, JSONObject extmsg, long msgTime, Map<String, String> msgMap)
    {
        VideoMessage result = null;
        try
        {
        	
                result = new VideoMessage();
                // Returns null without logging, unlike the text and voice parsers.
                if (msgMap == null || msgMap.size() <= 0)
                    return null;

                // A missing or non-numeric type throws and ends in the catch, which returns null.
                int type = Integer.valueOf(msgMap.get("type"));
                if (type != 8)
                    return null;

                result.userId = uid;
                result.timestamp = msgTime;
                result.msgType = type;
                result.msgId = msgMap.get("msgid");
                // The setting id is only assigned when the key is present, so an absent key leaves
                // settingId as it was.
                if(msgMap.containsKey("settingid"))
                result.settingId = msgMap.get("settingid");
                result.settingName = msgMap.get("settingname");
                result.sessionId = msgMap.get("sessionid");
                if (msgMap.get("msg") != null && msgMap.get("msg").trim().length() == 0)
                    result.text = msgMap.get("msg");

                // The length defaults to 0 when it is absent or not an integer; for example "30"
                // gives 30 and "12s" gives 0.
                String tempStr = msgMap.get("length");
                if (tempStr == null)
                    result.videoLength = 0;
                else
                {
                    try
                    {
                        result.videoLength = Integer.parseInt(tempStr);
                    }
                    catch (Exception ex)
                    {
                        result.videoLength = 0;
                    }
                }

                // "url" and "pictureurl" are both required; if either is absent, replace throws
                // and the whole parse returns null. Only "&amp;" is unescaped in URLs. The
                // thumbnail path comes from the current time, for example
                // "<xn_pic_thumb_dir>thumb_vedio_<millis>.jpg", so parsing the same message twice
                // gives two different paths.
                result.videoUrl = msgMap.get("url").replace("&amp;", "&");
                //添加时间戳
                String videoLocalName = "vedio_" + System.currentTimeMillis() + ".jpg";
                //缩略图本地路径
                result.pictureLocal = AppState.getInstance().getUrlConfig().get("xn_pic_thumb_dir") + "thumb_" + videoLocalName;
                result.pictureUrl = msgMap.get("pictureurl").replace("&amp;", "&");
                result.videoType = msgMap.get("extension");
                result.fileSize = msgMap.get("size");
                // The message id becomes a file name, so an id such as "a/b" or "a\b" is rejected.
                // The check runs after all attributes have been read, so a rejected message
                // discards that work.
                if (hasPathSeparator(result.msgId))
                    return null;
                // For example, msgId "m1" gives the xn_audio_dir value followed by "m1.mp4".
                result.videoLocal = AppState.getInstance().getUrlConfig().get("xn_audio_dir") + result.msgId + ".mp4";

                // The name is the first non-blank value among externalname, nickname and username.
                if (extmsg != null)
                {
                    if (extmsg.has("externalname"))
                        result.userName = extmsg.getString("externalname");

                    if (result.userName == null || result.userName.trim().length() == 0)
                        if (extmsg.has("nickname"))
                            result.userName = extmsg.getString("nickname");

                    if (result.userName == null || result.userName.trim().length() == 0)
                        if (extmsg.has("username"))
                            result.userName = extmsg.getString("username");

                    if (extmsg.has("signature"))
                        result.userSignature = extmsg.getString("signature");

                    if (extmsg.has("usericon"))
                        result.userIcon = extmsg.getString("usericon");
                }
                String kf_icon_name = null;
                if (result.userIcon == null || result.userIcon.trim().length() == 0)
                {
                    kf_icon_name = System.currentTimeMillis() + "_kf_icon";
                }
                else
                {
                    // Uses the text after the last "/", or the whole URL if it has no slash, for
                    // example ".../x/k.png" gives "k.png".
                    kf_icon_name = result.userIcon.substring(result.userIcon.lastIndexOf("/") + 1);
                }
                result.userIconLocal = AppState.getInstance().getUrlConfig().get("xn_pic_dir") + kf_icon_name;
                
                return result;
            
        }
        catch (Exception ex)
        {
            Logger.warn("Exception " + ex.toString());
            return null;
        }
        
    }

    /**
     * Returns true only for a non-null name that contains '/' or '\'; a null name gives false.
     */
    private static boolean hasPathSeparator(String name)
    {
        return name != null && (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0);
    }

	//从JSON创建VideoMessage
    public static VideoMessage  fromHistoryJson(String msgid, String userid, String settingid, String sessionid, String jsondata, long timestamp)
    {
    	VideoMessage result = null;
        try
        {
        	
                result = new VideoMessage();
                result.msgId = msgid;
                result.msgType = 8;
                result.userId = userid;
                result.settingId = settingid;
                result.sessionId = sessionid;
                result.timestamp = timestamp;
                // Restored history is always marked as sent; parseReceived does not set this
                // field.
                result.isSent = true;
                try
                {
                	
                    // A parse failure prints the stack trace and the partly filled message is
                    // still returned. Keys are read in order, so a value of the wrong type stops
                    // reading there and later keys keep their defaults.
                    JSONObject json = new JSONObject(jsondata);
                    if (json.has("sendstatus")) result.sendStatus = json.getInt("sendstatus");
                    if (json.has("settingname")) result.settingName = json.getString("settingname");
                    if (json.has("settingicon")) result.settingIcon = json.getString("settingicon");
                    if (json.has("textmsg")) result.text = json.getString("textmsg");
                    if (json.has("videoname")) result.videoName = json.getString("videoname");
                    if (json.has("videotype")) result.videoType = json.getString("videotype");
                    if (json.has("videolocal")) result.videoLocal = json.getString("videolocal");
                    if (json.has("videourl")) result.videoUrl = json.getString("videourl");
                    if (json.has("pictureurl")) result.pictureUrl = json.getString("pictureurl");
                    if (json.has("picturelocal")) result.pictureLocal = json.getString("picturelocal");
                    if (json.has("filesize")) result.fileSize = json.getString("filesize");
                    if (json.has("videolength")) result.videoLength = json.getInt("videolength");
                    if (json.has("uname")) result.userName = json.getString("uname");
                    if (json.has("uicon")) result.userIcon = json.getString("uicon");
                    if (json.has("uiconlocal")) result.userIconLocal = json.getString("uiconlocal");
                    if (json.has("usignature")) result.userSignature = json.getString("usignature");
                    if (json.has("morelength")) result.moreLength = json.getBoolean("morelength");
                    }
                    catch (Exception ex)
                    {
                    ex.printStackTrace();
                    }
                
            
	    	}
	    catch (Exception ex)
	    {
	        Logger.warn("Exception " + ex.toString());
	        result = null;
	    }
	    return result;
    }

    /**
     * Writes msgid and every video field that fromHistoryJson reads, plus the ids that
     * fromHistoryJson takes as arguments. Returns null if building the JSON fails.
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
            datajson.put("videoname", videoName);
            datajson.put("videotype", videoType);
            datajson.put("videourl", videoUrl);
            datajson.put("pictureurl", pictureUrl);
            datajson.put("picturelocal", pictureLocal);
            datajson.put("videolocal", videoLocal);
            datajson.put("videolength", videoLength);
            datajson.put("filesize", fileSize);
            datajson.put("morelength", moreLength);
            
            jsondata = datajson.toString();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            jsondata = null;
        }
        return jsondata;
    }
	
}
