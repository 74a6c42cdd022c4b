/*
 * Holds the fields that every message kind here shares, as public mutable state. It also reads
 * back the integer "msgtype" key that the subclasses' toJson methods write.
 */
package cn.xiaoneng.message;

import org.json.JSONObject;

public abstract class BaseMessage {
    public String sessionId = null;
    public String settingId = null;
    public String settingName = null;
    public String settingIcon = null;
    public int sendStatus = 0;
    public int msgType = 0;
    public int subType = 0;
    public int state = 0;
    public String text = null;
    public String msgId = null;
    public long timestamp = 0;
    public String userId = null;
    public String userName = null;
    public String userIcon = null;
    public String userIconLocal = null;
    public String userSignature = null;
    public long updateTime = 0;
    public boolean isRead = false;
    public boolean isSent = false;
    public boolean isDeleted = false;
    public boolean isHistory = false;
    public boolean isSendStateMsg = false;

    /**
     * Returns 0 for null, blank or malformed input, and when "msgtype" is missing or can't be read
     * as an int, so a 0 result can't be told apart from a stored type of 0.
     */
    public static int parseMsgType(String json) {
        try {
            if (json != null) {
                if (json.trim().length() != 0) {
                    return new JSONObject(json).getInt("msgtype");
                }
                return 0;
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
