/*
 * Models a picture message with msgType 2, following the same two build paths as the other message
 * classes here. fromJson restores a message from the string toJson wrote. fromParams turns a
 * parameter map into one: it decodes the thumbnail and source URLs, adds fixed thumbnail size
 * parameters, and derives local paths for the picture, its thumbnail and the sender icon from
 * AppState's URL config. The picture and thumbnail paths share one generated file name, kept apart
 * by directory and a "thumb_" prefix.
 */
package cn.xiaoneng.message;

import java.util.Map;

import cn.xiaoneng.client.AppState;
import cn.xiaoneng.log.Logger;
import org.json.JSONObject;

public class PictureMessage extends BaseMessage {
    public String pictureName = null;
    public String pictureType = null;
    /**
     * Remote thumbnail URL; fromParams ends it with "&sw=300&sh=300".
     */
    public String pictureThumb = null;
    public String pictureThumbLocal = null;
    public String pictureSource = null;
    public String pictureLocal = null;
    /**
     * Parsed as an int from "emotion" or "isemotion"; it is 0 whenever the value is absent or not
     * a number.
     */
    public int isEmotion = 0;
    /**
     * Copied as text from "size" or "filesize".
     */
    public String fileSize = null;

    public PictureMessage() {
        this.msgType = 2;
    }

    /**
     * Same shape as the other fromJson methods: argument fields first, then has()-guarded reads,
     * and on malformed JSON a partial message rather than null.
     */
    public static PictureMessage fromJson(String msgId, String msgUserId, String msgSettingId, String msgSessionId, String jsonstring, long msgTimestamp) {
        try {
            PictureMessage message = new PictureMessage();
            message.msgId = msgId;
            message.msgType = 2;
            message.userId = msgUserId;
            message.settingId = msgSettingId;
            message.sessionId = msgSessionId;
            message.timestamp = msgTimestamp;
            try {
                JSONObject jsonobj = new JSONObject(jsonstring);
                // A key that fails to read, such as a non-numeric "isemotion", skips all later
                // keys, while earlier ones stay set.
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
                if (jsonobj.has("picturename")) {
                    message.pictureName = jsonobj.getString("picturename");
                }
                if (jsonobj.has("picturetype")) {
                    message.pictureType = jsonobj.getString("picturetype");
                }
                if (jsonobj.has("picturelocal")) {
                    message.pictureLocal = jsonobj.getString("picturelocal");
                }
                if (jsonobj.has("uiconlocal")) {
                    message.userIconLocal = jsonobj.getString("uiconlocal");
                }
                if (jsonobj.has("picturethumblocal")) {
                    message.pictureThumbLocal = jsonobj.getString("picturethumblocal");
                }
                if (jsonobj.has("picturethumb")) {
                    message.pictureThumb = jsonobj.getString("picturethumb");
                }
                if (jsonobj.has("picturesource")) {
                    message.pictureSource = jsonobj.getString("picturesource");
                }
                if (jsonobj.has("filesize")) {
                    message.fileSize = jsonobj.getString("filesize");
                }
                if (jsonobj.has("isemotion")) {
                    message.isEmotion = jsonobj.getInt("isemotion");
                }
                if (jsonobj.has("uname")) {
                    message.userName = jsonobj.getString("uname");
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

    public static PictureMessage fromParams(String msgUserId, JSONObject appext, long msgTimestamp, Map<String, String> paramsmap) {
        try {
            PictureMessage message = new PictureMessage();
            if (paramsmap != null && paramsmap.size() > 0) {
                // A missing or non-numeric "type" throws into the outer catch, and the method
                // returns null.
                int msgType = Integer.valueOf(paramsmap.get("type")).intValue();
                if (msgType == 2) {
                    message.userId = msgUserId;
                    message.timestamp = msgTimestamp;
                    message.msgType = msgType;
                    message.msgId = paramsmap.get("msgid");
                    message.settingId = paramsmap.get("settingid");
                    message.settingName = paramsmap.get("settingname");
                    message.sessionId = paramsmap.get("sessionid");
                    // Copies "msg" only when it is not blank, so a blank value leaves text null.
                    if (paramsmap.get("msg") != null && paramsmap.get("msg").trim().length() != 0) {
                        message.text = paramsmap.get("msg");
                    }
                    // Non-blank values go through parseInt in their own try, so "1" gives 1 and
                    // "yes" gives 0 without failing the whole message.
                    String emotion = paramsmap.get("emotion");
                    if (emotion == null || emotion.trim().length() == 0) {
                        message.isEmotion = 0;
                    } else {
                        try {
                            message.isEmotion = Integer.parseInt(emotion);
                        } catch (Exception e) {
                            message.isEmotion = 0;
                        }
                    }
                    // Turns "&amp;" back into "&" so the thumbnail URL can take query parameters.
                    message.pictureThumb = paramsmap.get("url").replace("&amp;", "&");
                    // The suffix starts with "&", so it expects the URL to already have a query
                    // string; for example, "p?id=1&amp;t=2" becomes "p?id=1&t=2&sw=300&sh=300".
                    message.pictureThumb += "&sw=300&sh=300";
                    // Unlike the thumbnail, the source URL gets no suffix. A missing "url" or
                    // "sourceurl" throws here or just above and the method returns null, so these
                    // two keys are required.
                    message.pictureSource = paramsmap.get("sourceurl").replace("&amp;", "&");
                    message.pictureName = paramsmap.get("oldfile");
                    // The file name is the current millis, then "_kf_", then the last path segment
                    // of "oldfile". "pics\\cat.jpg" gives "<millis>_kf_cat.jpg", and a missing
                    // "oldfile" gives "<millis>_kf_null", because string concatenation prints
                    // null.
                    String localname = System.currentTimeMillis() + "_kf_" + baseName(message.pictureName);
                    message.pictureLocal = AppState.getInstance().getUrlConfig().get("xn_pic_dir") + localname;
                    // The thumbnail reuses that name under "xn_pic_thumb_dir" with a "thumb_"
                    // prefix, so both local files derive from one timestamp.
                    message.pictureThumbLocal = AppState.getInstance().getUrlConfig().get("xn_pic_thumb_dir") + "thumb_" + localname;
                    message.pictureType = paramsmap.get("extension");
                    message.fileSize = paramsmap.get("size");
                    // Sender name, signature and icon come from appext, using the same
                    // externalname, nickname, username fallback as in the file message.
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
                    // This calls currentTimeMillis again, so a generated icon name can carry a
                    // different timestamp from the picture name.
                    String localName = message.userIcon == null || message.userIcon.trim().length() == 0 ? System.currentTimeMillis() + "_kf_icon" : message.userIcon.substring(message.userIcon.lastIndexOf("/") + 1);
                    // As with the picture paths, the directory value is joined with no separator
                    // added.
                    message.userIconLocal = AppState.getInstance().getUrlConfig().get("xn_pic_dir") + localName;
                    return message;
                }
                Logger.error("createChatTextMessage Failed! type invalid");
                return null;
            }
            Logger.error("createChatTextMessage Failed! paramsmap invalid");
            return null;
        } catch (Exception e2) {
            Logger.error("Exception " + e2.toString());
            Logger.error("createFromNET Failed! Exception");
            return null;
        }
    }

    /**
     * Cuts after whichever of '/' or '\\' comes last. With neither, both lookups give -1 and the
     * whole name is kept: "a/b\\c.png" gives "c.png", and "c.png" stays "c.png".
     */
    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(index + 1);
    }

    /**
     * Null fields drop out because org.json's put removes a key for a null value. Every key
     * fromJson reads is written, plus msgid, msgtype, uid, sessionid and settingid, which fromJson
     * takes from its arguments or sets itself.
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
            jsonobj.put("picturename", this.pictureName);
            jsonobj.put("picturetype", this.pictureType);
            jsonobj.put("picturethumb", this.pictureThumb);
            jsonobj.put("picturethumblocal", this.pictureThumbLocal);
            jsonobj.put("picturesource", this.pictureSource);
            jsonobj.put("picturelocal", this.pictureLocal);
            jsonobj.put("isemotion", this.isEmotion);
            jsonobj.put("filesize", this.fileSize);
            return jsonobj.toString();
        } catch (Exception e) {
            Logger.error("Exception " + e.toString());
            return null;
        }
    }
}
