/*
 * Models a rich-text card with msgType 7 carrying a title, description, image and link. fromJson
 * restores it from the string toJson wrote, reading every key with optString or optInt, so absent
 * keys become "" or 0 instead of null. fromParams decodes XML entities in the card fields from a
 * parameter map and copies the description into text. Unlike the file and picture classes, both
 * parsers here also set isSent.
 */
package cn.xiaoneng.message;

import java.util.Map;

import cn.xiaoneng.client.AppState;
import cn.xiaoneng.log.Logger;
import org.json.JSONObject;

public class RichTextMessage extends BaseMessage {
    /**
     * Card fields start as "" rather than null, so a message built without parsing still writes
     * them in toJson.
     */
    public String image = "";
    public String url = "";
    public String title = "";
    public String desc = "";

    public RichTextMessage() {
        this.msgType = 7;
    }

    public static RichTextMessage fromJson(String msgId, String msgUserId, String msgSettingId, String msgSessionId, String jsonstring, long msgTimestamp) {
        try {
            RichTextMessage message = new RichTextMessage();
            message.msgId = msgId;
            message.msgType = 7;
            message.userId = msgUserId;
            message.settingId = msgSettingId;
            message.sessionId = msgSessionId;
            message.timestamp = msgTimestamp;
            // fromJson always marks the message sent; fromParams takes the flag from its caller.
            message.isSent = true;
            try {
                JSONObject jsonobj = new JSONObject(jsonstring);
                // optInt and optString return 0 and "" for absent keys, so every field here is
                // overwritten, and a non-string value comes back as its string form.
                message.sendStatus = jsonobj.optInt("sendstatus");
                message.settingName = jsonobj.optString("settingname");
                message.settingIcon = jsonobj.optString("settingicon");
                message.title = jsonobj.optString("title");
                message.desc = jsonobj.optString("desc");
                message.image = jsonobj.optString("image");
                message.url = jsonobj.optString("url");
                // text is read from "msg", the same key toJson uses for it.
                message.text = jsonobj.optString("msg");
                message.userName = jsonobj.optString("uname");
                message.userIcon = jsonobj.optString("uicon");
                message.userIconLocal = jsonobj.optString("uiconlocal");
                message.userSignature = jsonobj.optString("usignature");
            } catch (Exception e) {
                Logger.error("Exception " + e.toString());
            }
            return message;
        } catch (Exception e2) {
            Logger.error("Exception " + e2.toString());
            return null;
        }
    }

    public static RichTextMessage fromParams(String msgUserId, JSONObject appext, long msgTimestamp, Map<String, String> paramsmap, boolean isSent) {
        try {
            RichTextMessage message = new RichTextMessage();
            if (paramsmap == null || paramsmap.size() <= 0) {
                Logger.error("createChatTextMessage Failed! paramsmap invalid");
                return null;
            }
            Logger.debug("richtext_paramsmap=" + paramsmap);
            // A missing or non-numeric "type" throws into the outer catch, which returns null.
            int msgType = Integer.valueOf(paramsmap.get("type")).intValue();
            if (msgType != 7) {
                Logger.error("createChatTextMessage Failed! type invalid");
                return null;
            }
            message.isSent = isSent;
            message.userId = msgUserId;
            message.timestamp = msgTimestamp;
            message.msgType = msgType;
            message.msgId = paramsmap.get("msgid");
            if (paramsmap.containsKey("settingid")) {
                message.settingId = paramsmap.get("settingid");
            }
            message.settingName = paramsmap.get("settingname");
            message.sessionId = paramsmap.get("sessionid");
            // Decodes the five basic XML entities with "&amp;" first, so "&amp;lt;" becomes "&lt;"
            // and then "<"; this is a double decode, and the same order is used for each field.
            message.desc = paramsmap.get("desc").replace("&amp;", "&").replace("&apos;", "'").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">");
            // A missing "desc", "image" or "url" throws a NullPointerException and the method
            // returns null; only "title" has its own fallback.
            message.image = paramsmap.get("image").replace("&amp;", "&").replace("&apos;", "'").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">");
            message.url = paramsmap.get("url").replace("&amp;", "&").replace("&apos;", "'").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">");
            // text mirrors the decoded description, so toJson writes the same string under both
            // "msg" and "desc".
            message.text = message.desc;
            try {
                // A missing "title" throws here and is caught locally, leaving "" rather than
                // failing the message.
                message.title = paramsmap.get("title").replace("&amp;", "&").replace("&apos;", "'").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">");
            } catch (Exception e) {
                message.title = "";
            }
            // Name, signature and icon come from appext with the externalname, nickname, username
            // fallback. A blank or absent name at each step lets the next key win.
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
            // The icon path has its own try, so a failing config lookup leaves userIconLocal ""
            // and still returns the message, where the other fromParams methods return null.
            try {
                String localName = message.userIcon == null || message.userIcon.trim().length() == 0 ? System.currentTimeMillis() + "_kf_icon" : message.userIcon.substring(message.userIcon.lastIndexOf("/") + 1);
                message.userIconLocal = AppState.getInstance().getUrlConfig().get("xn_pic_dir") + localName;
            } catch (Exception e2) {
                message.userIconLocal = "";
                e2.printStackTrace();
            }
            return message;
        } catch (Exception e3) {
            Logger.error("Exception " + e3.toString());
            Logger.error("createChatTextMessage Failed! Exception");
            return null;
        }
    }

    /**
     * msgid is not written, since fromJson takes it from its argument. org.json's put drops a key
     * whose value is null, while "" fields stay.
     */
    public String toJson() {
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("sendstatus", this.sendStatus);
            jsonobj.put("msgtype", this.msgType);
            jsonobj.put("uid", this.userId);
            jsonobj.put("uname", this.userName);
            jsonobj.put("usignature", this.userSignature);
            jsonobj.put("uicon", this.userIcon);
            jsonobj.put("uiconlocal", this.userIconLocal);
            jsonobj.put("sessionid", this.sessionId);
            jsonobj.put("settingid", this.settingId);
            jsonobj.put("settingname", this.settingName);
            jsonobj.put("settingicon", this.settingIcon);
            jsonobj.put("msg", this.text);
            jsonobj.put("desc", this.desc);
            jsonobj.put("image", this.image);
            jsonobj.put("url", this.url);
            jsonobj.put("title", this.title);
            return jsonobj.toString();
        } catch (Exception e) {
            Logger.error("Exception " + e.toString());
            return null;
        }
    }
}
