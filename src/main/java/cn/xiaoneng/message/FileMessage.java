/*
 * Models a file message with msgType 4 and converts it to and from two wire forms. fromJson
 * rebuilds a message from the string toJson produced, taking the id, user, setting and session
 * from its arguments rather than from the JSON. fromParams builds one from a string parameter map
 * plus a JSONObject of sender details. Both parsers leave unset fields null, and fromParams also
 * derives a local icon path from AppState's URL config, returning null if that lookup throws.
 */
package cn.xiaoneng.message;

import java.util.Map;

import cn.xiaoneng.client.AppState;
import cn.xiaoneng.log.Logger;
import org.json.JSONObject;

public class FileMessage extends BaseMessage {
    public String fileName = null;
    public String fileType = null;
    public String fileUrl = null;
    /**
     * Only fromJson fills this, from "filelocal"; fromParams leaves it null.
     */
    public String fileLocal = null;
    /**
     * Kept as the string the source sent, with no numeric parsing.
     */
    public String fileSize = null;

    public FileMessage() {
        this.msgType = 4;
    }

    /**
     * The argument fields are set before parsing, so malformed JSON still yields a message
     * carrying msgId, user, setting, session and timestamp; the inner catch logs and returns that
     * partial message.
     */
    public static FileMessage fromJson(String msgId, String msgUserId, String msgSettingId, String msgSessionId, String jsonstring, long msgTimestamp) {
        try {
            FileMessage message = new FileMessage();
            message.msgId = msgId;
            message.msgType = 4;
            message.userId = msgUserId;
            message.settingId = msgSettingId;
            message.sessionId = msgSessionId;
            message.timestamp = msgTimestamp;
            try {
                JSONObject jsonobj = new JSONObject(jsonstring);
                // Each key is guarded by has(), so an absent key keeps the field's null or 0
                // default. A read that throws skips every later key but keeps those already read.
                if (jsonobj.has("sendstatus")) {
                    message.sendStatus = jsonobj.getInt("sendstatus");
                }
                if (jsonobj.has("settingname")) {
                    message.settingName = jsonobj.getString("settingname");
                }
                if (jsonobj.has("settingicon")) {
                    message.settingIcon = jsonobj.getString("settingicon");
                }
                if (jsonobj.has("textmsg")) {
                    message.text = jsonobj.getString("textmsg");
                }
                if (jsonobj.has("filename")) {
                    message.fileName = jsonobj.getString("filename");
                }
                if (jsonobj.has("filetype")) {
                    message.fileType = jsonobj.getString("filetype");
                }
                if (jsonobj.has("filelocal")) {
                    message.fileLocal = jsonobj.getString("filelocal");
                }
                if (jsonobj.has("fileurl")) {
                    message.fileUrl = jsonobj.getString("fileurl");
                }
                if (jsonobj.has("filesize")) {
                    message.fileSize = jsonobj.getString("filesize");
                }
                if (jsonobj.has("uname")) {
                    message.userName = jsonobj.getString("uname");
                }
                if (jsonobj.has("uiconlocal")) {
                    message.userIconLocal = jsonobj.getString("uiconlocal");
                }
                if (jsonobj.has("uicon")) {
                    message.userIcon = jsonobj.getString("uicon");
                }
                if (jsonobj.has("usignature")) {
                    message.userSignature = jsonobj.getString("usignature");
                }
            } catch (Exception e) {
                Logger.error("Exception " + e.toString());
            }
            return message;
        } catch (Exception e2) {
            Logger.error("Exception " + e2.toString());
            return null;
        }
    }

    /**
     * Returns null when paramsmap is null or empty, when "type" is not 4, or when any step throws;
     * a missing "type" makes Integer.valueOf throw and lands in the catch.
     */
    public static FileMessage fromParams(String msgUserId, JSONObject appext, long msgTimestamp, Map<String, String> paramsmap) {
        try {
            FileMessage message = new FileMessage();
            if (paramsmap != null && paramsmap.size() > 0) {
                int msgtype = Integer.valueOf(paramsmap.get("type")).intValue();
                // Accepts only type 4, the msgType the constructor sets.
                if (msgtype == 4) {
                    // Absent map keys simply give null fields here; of the map keys, only "type"
                    // is required.
                    message.userId = msgUserId;
                    message.timestamp = msgTimestamp;
                    message.msgId = paramsmap.get("msgid");
                    message.settingId = paramsmap.get("settingid");
                    message.settingName = paramsmap.get("settingname");
                    message.sessionId = paramsmap.get("sessionid");
                    if (paramsmap.get("msg") != null && paramsmap.get("msg").trim().length() == 0) {
                        message.text = paramsmap.get("msg");
                    }
                    // The name comes from "oldfile" and the type from "extension", not from keys
                    // named like the fields.
                    message.fileName = paramsmap.get("oldfile");
                    message.fileUrl = paramsmap.get("url");
                    message.fileType = paramsmap.get("extension");
                    message.fileSize = paramsmap.get("size");
                    // The display name falls through externalname, nickname and username, taking
                    // each only while the name is still null or blank. For example, externalname "
                    // " with nickname "Amy" ends as "Amy", while a present externalname "Bob"
                    // stops the chain.
                    if (appext != null) {
                        if (appext.has("externalname")) {
                            message.userName = appext.getString("externalname");
                        }
                        if ((message.userName == null || message.userName.trim().length() == 0) && appext.has("nickname")) {
                            message.userName = appext.getString("nickname");
                        }
                        if ((message.userName == null || message.userName.trim().length() == 0) && appext.has("username")) {
                            message.userName = appext.getString("username");
                        }
                        if (appext.has("signature")) {
                            message.userSignature = appext.getString("signature");
                        }
                        if (appext.has("usericon")) {
                            message.userIcon = appext.getString("usericon");
                        }
                    }
                    // The local icon name is the part of userIcon after its last "/", so
                    // "a/b/face.png" gives "face.png". When there is no icon URL it is
                    // "<millis>_kf_icon".
                    String localName = message.userIcon == null || message.userIcon.trim().length() == 0 ? System.currentTimeMillis() + "_kf_icon" : message.userIcon.substring(message.userIcon.lastIndexOf("/") + 1);
                    // Plain concatenation adds no separator, so the "xn_pic_dir" value has to end
                    // with one. A failing config lookup throws into the catch and the method
                    // returns null.
                    message.userIconLocal = AppState.getInstance().getUrlConfig().get("xn_pic_dir") + localName;
                    return message;
                }
                Logger.error("createChatTextMessage Failed! type invalid");
                return null;
            }
            Logger.error("createChatTextMessage Failed! paramsmap invalid");
            return null;
        } catch (Exception e) {
            Logger.error("Exception " + e.toString());
            Logger.error("createChatTextMessage Failed! Exception");
            return null;
        }
    }

    /**
     * org.json's put with a null value removes the key, so null fields are left out, and
     * fromJson's has() checks then leave them null again. msgid, uid, sessionid and settingid are
     * written, but fromJson takes those from its arguments.
     */
    public String toJson() {
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("msgid", this.msgId);
            jsonobj.put("sendstatus", this.sendStatus);
            jsonobj.put("msgtype", this.msgType);
            jsonobj.put("uid", this.userId);
            jsonobj.put("uname", this.userName);
            jsonobj.put("uicon", this.userIcon);
            jsonobj.put("uiconlocal", this.userIconLocal);
            jsonobj.put("usignature", this.userSignature);
            jsonobj.put("textmsg", this.text);
            jsonobj.put("sessionid", this.sessionId);
            jsonobj.put("settingid", this.settingId);
            jsonobj.put("settingname", this.settingName);
            jsonobj.put("settingicon", this.settingIcon);
            jsonobj.put("filename", this.fileName);
            jsonobj.put("filetype", this.fileType);
            jsonobj.put("fileurl", this.fileUrl);
            jsonobj.put("filelocal", this.fileLocal);
            jsonobj.put("filesize", this.fileSize);
            return jsonobj.toString();
        } catch (Exception e) {
            Logger.error("Exception " + e.toString());
            return null;
        }
    }
}
