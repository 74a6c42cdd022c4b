/*
 * Persists chat data in SQLite through the shared DatabaseManager. Messages go into the table
 * AppState names for each setting, session-info JSON into chatSessionsInfo keyed by settingid, and
 * a basic-info JSON into basicInfo. Each write first checks for existence and then updates or
 * inserts: saveMessage uses isMessageMissing, saveChatSessionInfo uses isChatSessionExist, and
 * saveBasicInfo uses isBasicInfoExist. Messages are serialized to JSON by type on save, and on
 * load the type embedded in that JSON picks the class to rebuild. Most methods catch and log
 * exceptions and return null or false instead, but the two delete methods do not.
 */
package cn.xiaoneng.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.xiaoneng.client.AppState;
import cn.xiaoneng.db.DatabaseHelper;
import cn.xiaoneng.db.DatabaseManager;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.message.FileMessage;
import cn.xiaoneng.message.PictureMessage;
import cn.xiaoneng.message.RichTextMessage;
import cn.xiaoneng.message.TextMessage;
import cn.xiaoneng.message.VideoMessage;
import cn.xiaoneng.message.VoiceMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 聊天数据库管理
 * 负责本地消息存储、聊天会话信息存储等
 * 使用 DatabaseManager 管理数据库连接
 */
public class ChatDatabase {

    /**
     * 构造函数
     * 
     * @param helper 数据库辅助类
     */
    public ChatDatabase(DatabaseHelper helper) {
        // Every method here obtains its database from DatabaseManager.getInstance(), which this
        // call sets up with the given helper.
        DatabaseManager.init(helper);
    }

    /**
     * 存储消息
     * 
     * @param message 消息对象
     * @param settingId 会话设置ID
     */
    public void saveMessage(BaseMessage message, String settingId) {
        if (message == null)
            return;
        try {
            String msg = null;
            Object[] bindArgs = null;

            // Supported types are 1 text, 2 picture, 4 file, 6 voice, 7 rich text and 8 video.
            // Each is cast to its subclass only to call its toJson, and all bind the same six
            // columns. Any other type leaves bindArgs null, so nothing is written.
            switch (message.msgType) {
                case 1: {
                    // If msgType disagrees with the object's real class, this cast throws
                    // ClassCastException; the outer catch logs it and the message is not saved.
                    TextMessage m = (TextMessage) message;
                    msg = m.toJson();
                    bindArgs = new Object[] { 
                        m.msgId, m.userId, m.settingId, m.sessionId, msg, m.timestamp 
                    };
                    break;
                }
                case 2: {
                    PictureMessage m = (PictureMessage) message;
                    msg = m.toJson();
                    bindArgs = new Object[] { 
                        m.msgId, m.userId, m.settingId, m.sessionId, msg, m.timestamp 
                    };
                    break;
                }
                case 6: {
                    VoiceMessage m = (VoiceMessage) message;
                    msg = m.toJson();
                    bindArgs = new Object[] { 
                        m.msgId, m.userId, m.settingId, m.sessionId, msg, m.timestamp 
                    };
                    break;
                }
                case 4: {
                    FileMessage m = (FileMessage) message;
                    msg = m.toJson();
                    bindArgs = new Object[] { 
                        m.msgId, m.userId, m.settingId, m.sessionId, msg, m.timestamp 
                    };
                    break;
                }
                case 7: {
                    RichTextMessage m = (RichTextMessage) message;
                    msg = m.toJson();
                    bindArgs = new Object[] { 
                        m.msgId, m.userId, m.settingId, m.sessionId, msg, m.timestamp 
                    };
                    break;
                }
                case 8: {
                    VideoMessage m = (VideoMessage) message;
                    msg = m.toJson();
                    bindArgs = new Object[] { 
                        m.msgId, m.userId, m.settingId, m.sessionId, msg, m.timestamp 
                    };
                    break;
                }
                default:
                    break;
            }

            // Stops before touching the database when the type was not handled or serialization
            // produced null or whitespace-only JSON.
            if (bindArgs == null || msg == null || msg.trim().length() == 0)
                return;

            SQLiteDatabase db = DatabaseManager.getInstance().openWritableDatabase();
            // loadMessages resolves the table through the same AppState call, so a message saved
            // under a settingId is read back from the same table.
            String tableName = AppState.getInstance().getMessageTableName(settingId);
            // Upsert by msgId: a missing message gets a full row inserted, while an existing one
            // has only msgjson replaced, keeping its uid, sessionid and msgtime as first stored.
            // Because isMessageMissing returns false on error, a failed lookup leads to the update
            // branch.
            boolean isMissing = isMessageMissing(message.msgId, tableName);
            if (isMissing) {
                String sql = "insert into " + tableName + 
                    "(msgid,uid,settingid,sessionid,msgjson,msgtime)values(?,?,?,?,?,?)";
                db.execSQL(sql, bindArgs);
            } else {
                ContentValues cv = new ContentValues();
                cv.put("msgjson", msg);
                // The update matches on msgid only within this table, so the same msgId in another
                // setting's table is unaffected.
                db.update(tableName, cv, "msgid=?", new String[] { message.msgId });
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so the caller gets no signal that the message was
            // not stored.
            Logger.error("Exception " + e.toString());
        }
    }

    /**
     * 加载本地消息
     * 
     * @param settingId 会话设置ID
     * @return 消息列表
     */
    public List<BaseMessage> loadMessages(String settingId) {
        try {
            List<BaseMessage> messageList = new ArrayList<>();
            String sql = "";
            String[] selectionArgs = null;
            SQLiteDatabase db = DatabaseManager.getInstance().openReadableDatabase();
            String tableName = AppState.getInstance().getMessageTableName(settingId);
            // Rows for several settings can share the "listMsg" table, so it is filtered by
            // settingid. Any other table is read whole with no settingid filter and no bound
            // arguments.
            if (tableName.equals("listMsg")) {
                // Orders by time and then by msgid, so messages with equal timestamps still come
                // back in a fixed order.
                sql = "select * from listMsg where settingid=? order by msgtime,msgid asc";
                selectionArgs = new String[] { settingId };
            } else {
                sql = "select * from " + tableName + " order by msgtime,msgid asc";
            }
            Cursor cursor = db.rawQuery(sql, selectionArgs);
            Logger.info("本地消息", "cursor.getCount()=" + cursor.getCount());
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String msgId = cursor.getString(cursor.getColumnIndex("msgid"));
                    String userId = cursor.getString(cursor.getColumnIndex("uid"));
                    String setId = cursor.getString(cursor.getColumnIndex("settingid"));
                    String sessionId = cursor.getString(cursor.getColumnIndex("sessionid"));
                    String msgjson = cursor.getString(cursor.getColumnIndex("msgjson"));
                    // msgtime is read as text and parsed. A non-numeric value throws
                    // NumberFormatException, which aborts the whole load, and the method then
                    // returns null instead of a partial list.
                    long msgTime = Long.parseLong(cursor.getString(cursor.getColumnIndex("msgtime")));
                    BaseMessage message = null;
                    // The type comes from the stored JSON, not from a column. Rows whose type is
                    // none of the six cases below are skipped. Text, voice and video are rebuilt
                    // with fromHistoryJson; picture, file and rich text use fromJson.
                    int msgType = BaseMessage.parseMsgType(msgjson);
                    switch (msgType) {
                        case 1:
                            message = TextMessage.fromHistoryJson(msgId, userId, setId, sessionId, msgjson, msgTime);
                            messageList.add(message);
                            break;
                        case 2:
                            message = PictureMessage.fromJson(msgId, userId, setId, sessionId, msgjson, msgTime);
                            messageList.add(message);
                            break;
                        case 6:
                            message = VoiceMessage.fromHistoryJson(msgId, userId, setId, sessionId, msgjson, msgTime);
                            messageList.add(message);
                            break;
                        case 4:
                            message = FileMessage.fromJson(msgId, userId, setId, sessionId, msgjson, msgTime);
                            messageList.add(message);
                            break;
                        case 7:
                            message = RichTextMessage.fromJson(msgId, userId, setId, sessionId, msgjson, msgTime);
                            messageList.add(message);
                            break;
                        case 8:
                            message = VideoMessage.fromHistoryJson(msgId, userId, setId, sessionId, msgjson, msgTime);
                            messageList.add(message);
                            break;
                    }
                }
            }
            cursor.close();
            // An empty table yields an empty list; null is returned only when an exception was
            // caught.
            return messageList;
        } catch (Exception e) {
            Logger.error("Exception " + e.toString());
        }
        return null;
    }

    /**
     * 检查消息是否在本地数据库中不存在
     * 
     * @param msgId 消息ID
     * @param tableName 表名
     * @return true=消息不存在 false=消息已存在
     */
    public boolean isMessageMissing(String msgId, String tableName) {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openReadableDatabase();
            String sql = "select * from " + tableName + " where msgid=?";
            String[] selectionArgs = new String[] { msgId };
            Cursor cursor = db.rawQuery(sql, selectionArgs);
            // Starts as missing and turns false only when a row for this msgid has a non-null
            // msgid column.
            boolean missing = true;
            while (cursor.moveToLast()) {
                String id = cursor.getString(cursor.getColumnIndex("msgid"));
                if (id != null) {
                    missing = false;
                    break;
                }
            }
            cursor.close();
            return missing;
        } catch (Exception e) {
            Logger.error("Exception " + e.toString());
        }
        // On error this reports the message as present, which sends saveMessage down its update
        // path rather than inserting.
        return false;
    }

    /**
     * 存储聊天会话信息
     * 
     * @param settingId 会话设置ID
     * @param chatInfoJson 会话信息JSON字符串
     */
    public void saveChatSessionInfo(String settingId, String chatInfoJson) {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openWritableDatabase();
            // Null or blank JSON is ignored, leaving any stored info for this setting unchanged.
            if (chatInfoJson == null || chatInfoJson.trim().length() == 0)
                return;
            
            // Upsert keyed by settingid: an existing row has its chatinfojson replaced, otherwise
            // a new row is inserted.
            boolean isExist = isChatSessionExist(settingId);
            if (isExist) {
                Logger.info("addChatSessionInfo ", "update chatSessionInfo:", chatInfoJson);
                ContentValues cv = new ContentValues();
                cv.put("chatinfojson", chatInfoJson);
                db.update("chatSessionsInfo", cv, "settingid=?", new String[] { settingId });
            } else {
                Logger.info("addChatSessionInfo ", "insert chatSessionInfo:", chatInfoJson);
                String sql = "insert into chatSessionsInfo(settingid,chatinfojson)values(?,?)";
                db.execSQL(sql, new Object[] { settingId, chatInfoJson });
            }
        } catch (Exception e) {
            Logger.error("addChatSessionInfo=" + e.toString());
        }
    }

    /**
     * 检查会话信息是否存在
     * 
     * @param settingId 会话设置ID
     * @return true=存在 false=不存在
     */
    public boolean isChatSessionExist(String settingId) {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openReadableDatabase();
            String sql = "select * from chatSessionsInfo where settingid=?";
            String[] selectionArgs = new String[] { settingId };
            Cursor cursor = db.rawQuery(sql, selectionArgs);
            // The finally block closes the cursor even when returning true from inside the try.
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    return true;
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } catch (Exception e) {
            Logger.error("Exception checkChatSessionExist " + e.toString());
        }
        // false covers both "no matching row" and "lookup failed".
        return false;
    }

    /**
     * 从数据库中恢复会话信息
     * 
     * @return 会话信息Map
     */
    public Map<String, String> loadChatSessions() {
        try {
            Map<String, String> chatSessionMap = new HashMap<>();
            String sql = "select * from chatSessionsInfo";
            String[] selectionArgs = null;
            SQLiteDatabase db = DatabaseManager.getInstance().openReadableDatabase();
            Cursor cursor = db.rawQuery(sql, selectionArgs);
            Logger.info("恢复会话个数", "cursor.getCount()=" + cursor.getCount());
            if (cursor != null && cursor.getCount() > 0) {
                Logger.info("恢复会话个数", "cursor.getCount()2=" + cursor.getCount());
                while (cursor.moveToNext()) {
                    Logger.info("恢复会话个数", "cursor.getCount()3=" + cursor.getCount());
                    String sId = cursor.getString(cursor.getColumnIndex("settingid"));
                    String chatInfoJson = cursor.getString(cursor.getColumnIndex("chatinfojson"));
                    Logger.info("恢复会话个数", "settingid,chatinfojson=" + sId + "," + chatInfoJson);
                    // settingid becomes the map key, so if two rows share a settingid, the one
                    // read later overwrites the earlier one.
                    chatSessionMap.put(sId, chatInfoJson);
                }
            }
            cursor.close();
            return chatSessionMap;
        } catch (Exception e) {
            Logger.error("Exception selectChatSessionsInfo " + e.toString());
        }
        // null is returned only after an exception; an empty table gives an empty map.
        return null;
    }

    /**
     * 存储基础信息
     * 
     * @param basicInfoJson 基础信息JSON字符串
     */
    public void saveBasicInfo(String basicInfoJson) {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openWritableDatabase();
            if (basicInfoJson == null || basicInfoJson.trim().length() == 0)
                return;
            
            Logger.info("addBasicInfo ", "basicinfojson:", basicInfoJson);
            // basicInfo is treated as holding one record: if any row exists it is rewritten,
            // otherwise one row is inserted.
            boolean isExist = isBasicInfoExist();
            if (isExist) {
                ContentValues cv = new ContentValues();
                cv.put("basicinfojson", basicInfoJson);
                // A null where-clause updates every row in basicInfo, so all rows end up holding
                // the same JSON.
                db.update("basicInfo", cv, null, null);
            } else {
                String sql = "insert into basicInfo(basicinfojson)values(?)";
                db.execSQL(sql, new Object[] { basicInfoJson });
            }
        } catch (Exception e) {
            Logger.error("Exception addChatSessionInfo=" + e.toString());
        }
    }

    /**
     * 检查基础信息是否存在
     * 
     * @return true=存在 false=不存在
     */
    public boolean isBasicInfoExist() {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openReadableDatabase();
            String sql = "select * from basicInfo";
            Cursor cursor = db.rawQuery(sql, null);
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    return true;
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } catch (Exception e) {
            Logger.error("Exception " + e.toString());
        }
        return false;
    }

    /**
     * 从数据库中加载基础信息
     * 
     * @return 基础信息JSON字符串
     */
    public String loadBasicInfo() {
        try {
            String basicInfoJson = null;
            String sql = "";
            String[] selectionArgs = null;
            Logger.info("查看", "   3");
            SQLiteDatabase db = DatabaseManager.getInstance().openReadableDatabase();
            Logger.info("查看", "   5");
            sql = "select * from basicInfo";
            Cursor cursor = db.rawQuery(sql, selectionArgs);
            Logger.info("基础信息", "cursor.getCount()=" + cursor.getCount());
            // A value is returned only when exactly one row exists. For example, with two rows
            // getCount() is 2, the block is skipped, and the method returns null; an empty table
            // also returns null.
            if (cursor != null && cursor.getCount() == 1) {
                if (cursor.moveToNext()) {
                    basicInfoJson = cursor.getString(cursor.getColumnIndex("basicinfojson"));
                    Logger.info("addBasicInfo selectBasicInfo", "basicinfojson:", basicInfoJson);
                    cursor.close();
                    return basicInfoJson;
                }
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            Logger.error("Exception checkBasicInfoExist " + e.toString());
        }
        return null;
    }

    /**
     * 删除聊天会话
     * 
     * @param settingId 会话设置ID
     */
    public void deleteChatSession(String settingId) {
        // Unlike the save and load methods, there is no try/catch here, so database exceptions
        // reach the caller. Only the session-info row is removed; message rows are left in place.
        SQLiteDatabase db = DatabaseManager.getInstance().openWritableDatabase();
        db.delete("chatSessionsInfo", "settingid=?", new String[] { settingId });
    }

    /**
     * 删除所有聊天会话
     */
    public void deleteAllChatSessions() {
        SQLiteDatabase db = DatabaseManager.getInstance().openWritableDatabase();
        // A null where-clause deletes every row, but the table itself remains.
        db.delete("chatSessionsInfo", null, null);
    }
}
