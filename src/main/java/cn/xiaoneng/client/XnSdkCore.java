/*
 * Acts as the chat SDK's central entry point. It sets up global state in AppState, logs users in,
 * and opens and closes chat sessions kept in a map keyed by setting id. It sends text, media and
 * system messages through those sessions. Media messages are sent first and then uploaded by
 * uploadFile, whose callback fills in the remote URLs and acknowledges through the session's
 * MessageRouter. Session rows are saved as JSON through AppState's chatDao so that loadUrlConfig
 * and recreateChatSessions can rebuild sessions after a restart. Side requests for settings, goods
 * info, statistics and user tracks go out through HttpSender and return on Handlers that call the
 * ChatEventListener.
 */
package cn.xiaoneng.client;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.c.util.ChatTarget;
import cn.xiaoneng.c.util.DensityUtil;
import cn.xiaoneng.c.util.ExecutorHolder;
import cn.xiaoneng.c.util.HttpSender;
import cn.xiaoneng.c.util.Md5Util;
import cn.xiaoneng.c.util.PreferenceStore;
import cn.xiaoneng.c.util.ProgressTask;
import cn.xiaoneng.c.util.QueryBuilder;
import cn.xiaoneng.chat.session.ChatSession;
import cn.xiaoneng.chat.session.MessageRouter;
import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.message.FileMessage;
import cn.xiaoneng.message.PictureMessage;
import cn.xiaoneng.message.SystemMessage;
import cn.xiaoneng.message.TextMessage;
import cn.xiaoneng.message.VideoMessage;
import cn.xiaoneng.message.VoiceMessage;
import cn.xiaoneng.core.message.ChatEventListener;
import cn.xiaoneng.core.message.ChatParams;
import cn.xiaoneng.core.message.EvaluationMessage;
import cn.xiaoneng.core.message.ImageMessage;
import cn.xiaoneng.core.message.LeaveMsgInfo;
import cn.xiaoneng.core.message.LeaveWord;
import cn.xiaoneng.core.message.Route;
import cn.xiaoneng.core.message.Setting;
import cn.xiaoneng.core.message.TrackParams;
import cn.xiaoneng.session.OnceChatHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** SDK核心：管理会话，处理消息发送、文件上传、轨迹与统计上报 */
public class XnSdkCore implements ChatApi {

    /**
     * Last value handed out by nextMessageId; kept apart from lastSeqTimestamp so message ids and
     * timestamps advance on separate counters.
     */
    private AtomicLong lastIdTimestamp = new AtomicLong(0);
    private AtomicLong lastSeqTimestamp = new AtomicLong(0);

    /**
     * Builds a message id from a millisecond clock that each call moves forward: if the current
     * time is not past the stored value, the stored value is bumped by one instead. Two calls
     * within millisecond 5000 therefore give 5000 and then 5001. The suffix depends on AppState's
     * clientType: 0 appends "as", 1 appends "ac", and any other value leaves the result null.
     */
    public String nextMessageId() {
        long now = System.currentTimeMillis();
        if(now > lastIdTimestamp.get()) {
            lastIdTimestamp.set(now);
        }else{
            lastIdTimestamp.incrementAndGet();
        }
        String mid = null;
        if(AppState.getInstance().clientType == 0){
            // AtomicLong.toString gives the plain decimal value, so an id reads like 5001as.
            mid = lastIdTimestamp.toString()+"as";
        }else if (AppState.getInstance().clientType == 1){
            mid = lastIdTimestamp.toString()+"ac";
        }
        return mid;
    }

    /**
     * Uses the same forward-only clock as nextMessageId, but on its own counter, and shifts the
     * result by AppState's lastSyncTime while the stored counter stays unshifted. With a stored
     * 5000, a current time of 4990 and lastSyncTime 20, the counter becomes 5001 and the method
     * returns 5021.
     */
    public long nextTimestamp() {
        long now = System.currentTimeMillis();
        if(now > lastSeqTimestamp.get()) {
            lastSeqTimestamp.set(now);
        }else{
            lastSeqTimestamp.incrementAndGet();
        }
        return lastSeqTimestamp.get() + AppState.getInstance().lastSyncTime;
    }

    /**
     * Set each time sendFile opens a chat, before any validation, and later sent as htmlsid by
     * setUserLevel, so statistics carry the time of the latest chat opening.
     */
    private long chatStartTime= 0;
    /**
     * Live sessions keyed by setting id. sendFile and recreateChatSessions insert entries, setUid
     * removes one, and setNetType clears all of them together with their stored rows.
     */
    private Map<String, ChatSession> chatSessions = new HashMap<>();
    /**
     * Filled by loadChatInfo with one map per stored session, keyed by setting id, plus a
     * "basicinfo" entry. recreateChatSessions drops "basicinfo" and rebuilds sessions from the
     * remaining entries.
     */
    Map<String, Map<String, Object>> chatInfoCache = new HashMap<>();
    /**
     * Receives error codes, session counts and settings results; most paths check it for null
     * because setLoginListener may never have been called.
     */
    private ChatEventListener listener = null;
    /**
     * Set by loadUrlConfig after a restart and by sendMessage when a session id is unknown;
     * recreateChatSessions consumes it and clears it.
     */
    private boolean needRestore = false;

    @Override
    public int init(Context ctx, String siteid, String appkey, int netType, int platform) {
        int reSult = 0;
        try {
            AppState.getInstance().autoReconnect = false;
            AppState.getInstance().context = ctx;
            AppState.getInstance().siteId = siteid;

            reSult = AppState.getInstance().init(siteid, appkey, netType, platform);
            // Server info is taken from AppState's stored copy for this site; when none is stored,
            // a refresh is requested below, but init does not wait for it.
            AppState.getInstance().serverInfo = AppState.getInstance().getServers(siteid);
            if(AppState.getInstance().serverInfo == null) {
                // Built with the no-argument Handler constructor, so it is bound to the Looper of
                // the thread calling init and runs there. Only what 10 is handled: the body is
                // parsed by fetchServers into serverInfo, and an empty body is ignored.
                Handler refreshHandler = new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        switch (msg.what) {
                            case 10:
                                String serversInfo = msg.obj.toString();
                                if (serversInfo == null || serversInfo.trim().length() == 0) return;
                                AppState.getInstance().serverInfo = AppState.getInstance().fetchServers(siteid, serversInfo);
                                break;
                        }
                    }
                };
                Logger.e("onTimer: getServer!flashServerURL:", "" + AppState.getInstance().getFlashServerUrl(siteid));
                // No server fetch is made when AppState reports net type 0.
                if (AppState.getInstance().getNetType() != 0) {
                    HttpSender.getInstance().get(new ProgressTask(refreshHandler), AppState.getInstance().getFlashServerUrl(siteid), refreshHandler);
                }
            }
            if (reSult != 0){
                AppState.getInstance().autoReconnect = false;
                return reSult;
            }
            if(netType == 1){
                AppState.getInstance().autoReconnect = true;
                return reSult;
            }else{
                // Anonymous login: null uid and name, level 0 and no listener, unlike
                // loginInternal, which passes the user's details and the listener.
                reSult = AppState.getInstance().login(null, null, 0, null);
                if (reSult != 0){
                    AppState.getInstance().autoReconnect = false;
                    return reSult;
                }
                AppState.getInstance().trailFlag = "1";
                AppState.getInstance().autoReconnect = true;
                // initLogin's own return value is discarded; init still returns the login result.
                initLogin();
                return reSult;
            }
        } catch (Exception e) {
            Logger.e("Exception init:", e.toString());
            return 203;
        }
    }

    @Override
    public void setLoginListener(ChatEventListener listener) {
        if (listener == null) return;
        this.listener = listener;
    }

    @Override
    public int sendMessage(String uid, String uName, int uLevel) {
        return loginInternal(uid, uName, uLevel, true);
    }

    /**
     * Requires init to have succeeded (autoReconnect); otherwise it reports 404 or 501, depending
     * on okCallback, to the listener and returns that code. Before logging in it calls
     * setNetType(2), which destroys every open session and its stored row, so sessions of the
     * previous login do not carry over. On success it checks for a one-off chat and returns the
     * result of a login track whose title ends with AppState's shortUid.
     */
    private int loginInternal(String uid, String uName, int uLevel, boolean okCallback) {
        try {
            if (!AppState.getInstance().autoReconnect) {
                int errNo = okCallback? 404: 501;
                if (listener != null) listener.onError(errNo);
                return errNo;
            }

            setNetType(2);
            int reSult = AppState.getInstance().login(uid, uName, uLevel, listener);
            if (reSult != 0) return reSult;

            OnceChatHelper.getInstance().checkOnceChat();
            return trackAction("登录账号"+AppState.getInstance().shortUid);
        } catch (Exception e) {
            Logger.e("Exception login:", e.toString());
            int errNo = okCallback? 404: 501;
            if (listener != null) listener.onError(errNo);
            return errNo;
        }
    }

    /**
     * Writes the current manage server into the shared preferences file named by the "xn_spname"
     * URL config entry. It then records an app-open track and checks for a one-off chat. It
     * returns the track result; any exception is logged and yields 0.
     */
    private int initLogin() {
        try {
            String spName = AppState.getInstance().getUrlConfig().get("xn_spname");
            PreferenceStore fileP = new PreferenceStore(AppState.getInstance().context, spName);
            fileP.putString("manageserver", AppState.getInstance().serverInfo.manageServer);
            Logger.e("用户轨迹", "_manageserver=" + AppState.getInstance().serverInfo.manageServer);

            int res = trackAction("开启APP");
            OnceChatHelper.getInstance().checkOnceChat();
            return res;
        } catch (Exception e) {
            Logger.e("Exception initLogin:", e.toString());
            return 0;
        }
    }

    @Override
    public void setNetType(int location) {
        try {
            if (!AppState.getInstance().autoReconnect) {
                if (listener != null) listener.onError(203);
                return;
            }

            if (chatSessions == null || chatSessions.size() == 0) return;
            if(location != 1000) {
                for (ChatSession session : chatSessions.values()) session.destroy();
                Logger.e("清除会话，destroyAllChatSession,location=" + location);
                chatSessions.clear();
                AppState.getInstance().chatDao.deleteAllChatSessions();
            }
            if (listener != null) listener.onSessionCountChanged(chatSessions.size());
            OnceChatHelper.getInstance().release();
        } catch (Exception e) {
            Logger.e("Exception destroyAllChatSession:" + e.toString());
        }
    }

    /** 根据sessionId获取相关的对话 */
    private ChatSession findChatSessionById(String sessionId) {
        try {
            if (chatSessions == null || sessionId == null || sessionId.trim().length() == 0) return null;

            Logger.e("findChatSessionByChatSessionid _chatsessions.size():" + chatSessions.size());
            for (ChatSession session : chatSessions.values()) {
                if (session == null) continue;

                // 找到需要的会话
                if (sessionId.equals(session.getSessionId())) {
                    Logger.e("findChatSessionByChatSessionid success:" + sessionId);
                    return session;
                }
            }
        } catch (Exception e) {
            Logger.e("Exception findChatSessionByChatSessionid failed:" + e.toString());
        }
        return null;
    }

    /** 根据kefuId获取相关的对话 */
    private ChatSession findChatSessionByKefuId(String kefuId) {
        try {
            if (chatSessions == null) return null;
            if (kefuId == null || kefuId.trim().length() == 0) return null;
            for (ChatSession ls : chatSessions.values()) {
                if (ls == null) continue;
                // 找到需要的会话
                if (ls.containsKefuId(kefuId)) return ls;
            }
        } catch (Exception e) {
            Logger.e("Exception findChatSessionByKefuid:", e.toString());
        }
        return null;
    }

    /** 依次按settingid、客服id、会话id查找会话，找不到返回null */
    private ChatSession findChatSession(String settingid, String kefuId, String chatSessionId) {
        try {
            if (chatSessions == null) {
                Logger.e("_chatsessions=null:", settingid, "kefuid", kefuId);
                return null;
            }

            // 检查通过settingid是否能找到对应会话
            ChatSession ls = findChatSessionBySettingId(settingid);
            if (ls == null) {
                Logger.e("findChatSession findChatSessionBySettingid==null:", settingid, "kefuid", kefuId);
                // 检查通过客服id能否能找到对应会话
                ls = findChatSessionByKefuId(kefuId);
            }
            if (ls == null) {
                Logger.e("findChatSession findChatSessionByKefuid==null:", settingid, "kefuid", kefuId);
                // 检查通过会话id能否能找到对应会话
                ls = this.findChatSessionById(chatSessionId);
            }
            if (ls == null)
                Logger.e("findChatSession findChatSessionByChatSessionid==null:", settingid, "kefuid", kefuId);
            return ls;
        } catch (Exception e) {
            Logger.e("Exception findChatSession:", e.toString());
        }
        return null;
    }

    /**
     * A direct map lookup, since chatSessions is keyed by setting id; blank ids return null.
     */
    private ChatSession findChatSessionBySettingId(String settingid) {
        try {
            if (chatSessions == null) return null;
            if (settingid == null || settingid.trim().length() == 0) return null;
            return chatSessions.get(settingid);
        } catch (Exception e) {
            Logger.e("Exception findChatSessionBySettingid:", e.toString());
        }
        return null;
    }

    /**
     * Runs only while needRestore is set, and clears the flag first so that one request triggers
     * one restore. It rebuilds sessions in recovery mode (the true argument) from the rows
     * loadChatInfo placed in chatInfoCache. From each row it reads chatsessionid, settingid,
     * settingname, kfuid and kfuname.
     */
    private void recreateChatSessions() {
        if (needRestore) {
            needRestore = false;
            // "basicinfo" is not a session row; removing it keeps the loop below from building a
            // session out of it.
            chatInfoCache.remove("basicinfo");
            Logger.e("清除会话", "reCreatAllChatSession restoryOndestory");

            if(chatInfoCache == null){
                Map<String, Map<String, Object>> chatInfo = new HashMap<String, Map<String, Object>>();
                chatInfo.put("basicinfo", getBasicInfoFromDB());
                Map<String, Object> mapinfo = null;
                Iterator it = (Iterator) chatInfo.values().iterator();
                while (it.hasNext()) {
                    mapinfo = (Map<String, Object>) it.next();
                    String onechatsessionid = (String) mapinfo.get("chatsessionid");
                    String onesettingid = (String) mapinfo.get("settingid");
                    String onesettingname = (String) mapinfo.get("settingname");
                    String onekfuid = (String) mapinfo.get("kfuid");
                    String onekfuname = (String) mapinfo.get("kfuname");
                    Logger.i("XNSDKCore # reCreatAllChatSession # onechatsessionid: " + onechatsessionid + "; onesettingid: " + onesettingid
                            + "; onesettingname: " + onesettingname + "; onekfuid: " + onekfuid + "; onekfuname: " + onekfuname);
                    ChatSession chatSessionRecovery =
                            new ChatSession(this, true, onechatsessionid, listener, onesettingid, onesettingname, onekfuid, onekfuname);
                    if (chatSessions == null) chatSessions = new HashMap<>();
                    chatSessions.put(onesettingid, chatSessionRecovery);
                }
            }else{
                for (Map<String, Object> chatInfoEntry : chatInfoCache.values()) {
                    String oneChatSessionUId = (String) chatInfoEntry.get("chatsessionid");
                    String oneSettingId = (String) chatInfoEntry.get("settingid");
                    String oneSettingName = (String) chatInfoEntry.get("settingname");
                    String oneKefuId = (String) chatInfoEntry.get("kfuid");
                    String oneKefuName = (String) chatInfoEntry.get("kfuname");
                    // Setting ids that already have a live session are skipped, so a session
                    // opened after the restart is not replaced by its stored copy.
                    if (chatSessions != null && chatSessions.containsKey(oneSettingId)) continue;
                    Logger.i("XNSDKCore # reCreatAllChatSession # onechatsessionid: " + oneChatSessionUId + "; onesettingid: " + oneSettingId
                            + "; onesettingname: " + oneSettingName + "; onekfuid: " + oneKefuId + "; onekfuname: " + oneKefuName);
                    ChatSession chatSessionRecovery =
                            new ChatSession(this, true, oneChatSessionUId, listener, oneSettingId, oneSettingName, oneKefuId, oneKefuName);
                    if (chatSessions == null) chatSessions = new HashMap<>();
                    chatSessions.put(oneSettingId, chatSessionRecovery);
                }
            }
        }
    }

    @Override
    public String sendFile(final String settingid, final String settingname, final String kefuId,
                            final String kefuName, final ChatParams params) {
        try {
            if (!AppState.getInstance().autoReconnect) return "initsdkfailed";

            Logger.e("打开聊窗 startChatBySettingid:", settingid, "kefuid", kefuId);
            this.chatStartTime = System.currentTimeMillis();
            //检查settingid是否合法
            if (settingid == null || settingid.trim().length() == 0) {
                if (listener != null) listener.onError(602);
                return "settingiderror";
            }

            Logger.e("startChatBySettingid，settingid:", settingid, "kefuid", kefuId);
            // Pending restores run before the lookup, so a session rebuilt from storage is found
            // instead of a duplicate being created beside it.
            recreateChatSessions();

            ChatSession chatSession = findChatSession(settingid, kefuId, null);
            if (chatSession == null) {
                Logger.i("restore"," 12-2");
                chatSession = new ChatSession(this, false, null, listener,
                        settingid, settingname, kefuId, kefuName);
                if (chatSessions == null)
                    chatSessions = new HashMap<>();

                chatSessions.put(settingid, chatSession);
                if (listener != null) {
                    listener.onSessionCountChanged(chatSessions.size());
                }
                Logger.e("startChatBySettingid,settingid:save chatsession success");
            }
            final String sessionIdValue = chatSession.getSessionId();

            // A found session may be idle or may have stopped its requests; both are restarted so
            // the returned id refers to an active chat.
            if(!chatSession.isRunning()){
                chatSession.wakeUpChat();
            }

            if (chatSession.isStopRequest()) {
                chatSession.restartRequest();
            }

            String spName = AppState.getInstance().getUrlConfig().get("xn_spname");
            PreferenceStore fileP = new PreferenceStore(AppState.getInstance().context, spName);
            // loadUrlConfig later reads this value back as currentChatSessionid after a restart.
            fileP.putString("currentChatSessionid", sessionIdValue);
            if (params != null) AppState.getInstance().chatSettings = params.goodsInfo; // 当前聊窗的商品设置

            // Persistence runs on the shared executor, so the caller does not wait for the
            // database. For clientType 1 the per-user database for this setting id is prepared
            // first, and storeChatSession then writes the row that loadChatInfo reads back.
            ExecutorHolder.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if(AppState.getInstance().clientType == 1){
                        AppState.getInstance().initCurrentUsersDb(settingid);
                    }
                    storeChatSession(sessionIdValue, settingid, settingname, kefuId, kefuName, params);
                }
            });
            Logger.e("startChatBySettingid,chatsessionid:", sessionIdValue);

            // Both settings requests use the site id derived from the setting id and run only for
            // clientType 0. Their results arrive later through evaluationHandler and
            // leaveMsgHandler, tagged with this session id.
            String sourceSiteid = DensityUtil.getSiteIdFromSettingId(settingid);
            getLeaveMsgSettings(sessionIdValue,sourceSiteid);
            getEvaluationSettings(sessionIdValue,sourceSiteid);
            return sessionIdValue;
        } catch (Exception e) {
            Logger.e("Exception startChatBySettingid:", e.toString());
        }
        return null ;
    }

    @Override
    public void setUid(final String sessionId) {
        try {
            if (!AppState.getInstance().autoReconnect) return;

            Logger.i("stopChat,sessionid:", sessionId);
            final ChatSession chatSession = findChatSessionById(sessionId);
            if (chatSession == null) return;

            ExecutorHolder.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    AppState.getInstance().chatDao.deleteChatSession(chatSession.getSettingId());
                }
            });

            chatSession.destroy();
            Logger.e("清除会话", "stopChatBySession");
            chatSessions.remove(chatSession.getSettingId());

            if (listener != null) listener.onSessionCountChanged(chatSessions.size());

        } catch (Exception e) {
            Logger.e("Exception stopChatBySession:", e.toString());
        }
    }

    /**
     * Stamps the sender identity from AppState onto the message, with an empty icon and signature,
     * and hands the message to the session. If the id is unknown, needRestore is forced and
     * sessions are rebuilt from chatInfoCache before one more lookup. Returns 1 once the session
     * has taken the message, and 0 if any step threw.
     */
    private int sendMessage(String sessionId, BaseMessage baseMessage) {
        try {
            Logger.i("sendMessage,chatSessionId:", sessionId);
            recreateChatSessions();

            ChatSession chatSession = findChatSessionById(sessionId);
            if (chatSession == null) {
                Logger.e("sendMessage,chatsession invalid");
                needRestore = true;
                recreateChatSessions();
                chatSession = findChatSessionById(sessionId);
            }
            baseMessage.userId = AppState.getInstance().uid;

            baseMessage.userName = AppState.getInstance().uname;
            baseMessage.userIcon = "";
            baseMessage.userSignature = "";
            chatSession.sendMessage(baseMessage);
        } catch (Exception e) {
            Logger.e("Exception sendMessage:chatSessionId=",sessionId, e.toString());
            return 0;
        }
        return 1;
    }

    /**
     * 重发消息，图片、语音、文件未上传成功时重新上传
     */
    @Override
    public int registerHandler(String sessionId, BaseMessage basemsg) {
        if (basemsg == null) return 0;

        try {
            ChatSession chatSession = findChatSessionById(sessionId);
            chatSession.fillBaseMessage(basemsg);
            Logger.i("线程名称", "reSendMessage()所在线程：" + Thread.currentThread().getName() + "," + Thread.currentThread().getId());
            this.sendMessage(sessionId, basemsg);

            if (basemsg.msgType == 2 ||
                    basemsg.msgType == 6 || basemsg.msgType == 4 || basemsg.msgType == 8) {
                String localpath = null;
                if (basemsg.msgType == 2) {
                    localpath = ((PictureMessage) basemsg).pictureThumb;
                } else if (basemsg.msgType == 6) {
                    localpath = ((VoiceMessage) basemsg).voiceUrl;
                } else if (basemsg.msgType == 4) {
                    localpath = ((FileMessage) basemsg).fileUrl;
                } else if (basemsg.msgType == 8) {
                    localpath = ((VideoMessage) basemsg).pictureUrl;
                }
                if (localpath == null) {
                    Logger.e("reSendMessage repost!");
                    resendFlag = true;
                    uploadFile(chatSession.getSender(), basemsg);
                } else {
                    chatSession.getSender().onPostFileAck(true, basemsg); // 已上传，直接发送
                }
            }
        } catch (Exception e) {
            Logger.e("Exception reSendMessage:", e.toString());
        }
        return 0;
    }

    /** 发送文本消息 */
    @Override
    public int setUserListener(String sessionId, Setting sysSetting) {
        if (sysSetting == null) return 0;
        try {
            ChatSession chatSession = findChatSessionById(sessionId);
            TextMessage textmsg = new TextMessage();
            textmsg.timestamp = nextTimestamp();
            textmsg.msgId = nextMessageId();
            textmsg.msgType = 1;
            textmsg.text = sysSetting.name;
            textmsg.fontSize = sysSetting.type;
            textmsg.color = sysSetting.value;
            textmsg.italic = sysSetting.enabled;
            textmsg.bold = sysSetting.visible;
            textmsg.underline = sysSetting.required;

            if(chatSession != null) {
                chatSession.fillBaseMessage(textmsg);
            }
            sendMessage(sessionId, textmsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int setChatListener(String sessionId, ImageMessage imgMsg) {
        if (imgMsg == null) return 0;
        try {
            ChatSession chatSession = findChatSessionById(sessionId);
            String filePath = imgMsg.key;
            PictureMessage pictureMessage = new PictureMessage();
            pictureMessage.timestamp = nextTimestamp();
            pictureMessage.msgId = nextMessageId();
            pictureMessage.msgType = 2;
            pictureMessage.pictureLocal = filePath;
            pictureMessage.pictureThumbLocal = imgMsg.value;
            pictureMessage.isEmotion = imgMsg.count;
            // Name and type are cut at the last '/' and the last '.', so "/a/b/pic.jpg" gives
            // "pic.jpg" and "jpg". With no '.', lastIndexOf returns -1, so the type becomes the
            // whole path.
            pictureMessage.pictureName = filePath.substring(filePath.lastIndexOf("/") + 1);
            pictureMessage.pictureType = filePath.substring(filePath.lastIndexOf(".") + 1);

            chatSession.fillBaseMessage(pictureMessage);
            sendMessage(sessionId, pictureMessage);

            Logger.i("线程名称", "sendPictureMessage()所在线程：" + Thread.currentThread().getName() + "," +
                    Thread.currentThread().getId());
            // resendFlag is set before every upload start so the upload callback may retry a
            // failed upload once.
            resendFlag = true;
            uploadFile(chatSession.getSender(), pictureMessage);
        } catch (Exception e) {
            Logger.e("Exception sendPictureMessage:", e.toString());
        }
        return 0;
    }

    @Override
    public int setStatusListener(String sessionId, cn.xiaoneng.core.message.VoiceMessage voiceMessage) {
        if (voiceMessage == null) {
            return 0;
        }
        try {
            ChatSession chatSession = findChatSessionById(sessionId);
            String filePath = voiceMessage.name;
            VoiceMessage vmsg = new VoiceMessage();
            vmsg.timestamp = nextTimestamp();
            vmsg.msgId = nextMessageId();
            vmsg.msgType = 6;
            vmsg.voiceLocal = filePath;
            vmsg.voiceLength = voiceMessage.count;
            vmsg.voiceName = filePath.substring(filePath.lastIndexOf("/") + 1);
            vmsg.voiceType = filePath.substring(filePath.lastIndexOf(".") + 1);

            chatSession.fillBaseMessage(vmsg);
            sendMessage(sessionId, vmsg);
            resendFlag = true;
            uploadFile(chatSession.getSender(), vmsg);
        } catch (Exception e) {
            Logger.e("Exception sendVoiceMessage:", e.toString());
        }
        return 0;
    }

    @Override
    public int setServiceListener(String sessionId, cn.xiaoneng.core.message.VideoMessage videoMessage) {
        if (videoMessage == null) {
            return 0;
        }
        try {
            ChatSession chatSession = findChatSessionById(sessionId);
            String filePath = videoMessage.code;

            VideoMessage vmsg = new VideoMessage();
            vmsg.timestamp = nextTimestamp();
            vmsg.msgId = nextMessageId();
            vmsg.msgType = 8;
            vmsg.videoLocal = filePath;
            vmsg.videoLength = videoMessage.level;
            vmsg.videoName = filePath.substring(filePath.lastIndexOf("/") + 1);
            vmsg.videoType = filePath.substring(filePath.lastIndexOf(".") + 1);
            vmsg.pictureLocal = videoMessage.message;

            chatSession.fillBaseMessage(vmsg);
            sendMessage(sessionId, vmsg);

            Logger.i("上传视频文件，sendVideoMessage");
            resendFlag = true;
            uploadFile(chatSession.getSender(), vmsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /** 系统消息体，用来传递数据 */
    @Override
    public int setSessionListener(String sessionId, EvaluationMessage evaluationMessage) {
        if (evaluationMessage == null) {
            return 0;
        }

        try {
            ChatSession chatSession = findChatSessionById(sessionId);
            SystemMessage message = new SystemMessage();
            message.timestamp = nextTimestamp();
            message.msgId = nextMessageId();
            message.msgType = 5;

            if (evaluationMessage.settingType == 53) {
                message.subType = 53;
                message.proposal = evaluationMessage.proposal;
                message.rating = evaluationMessage.rating;
                message.problemId = evaluationMessage.problemId;
                if(message.proposal==null){
                    message.proposal = "";
                }
            }

            if (evaluationMessage.settingType == 51) {
                message.subType = 51;
                // Subtypes 51, 56 and 60 record this message's id in the session's pendingKefuId.
                chatSession.pendingKefuId = message.msgId;
            }

            if (evaluationMessage.settingType == 58) {
                message.subType = 58;
                message.goodsName = evaluationMessage.goodsName;
                message.goodsImage = evaluationMessage.goodsImage;
                if(evaluationMessage.goodsName!=null){
                    // Goods names arrive with HTML entities; &amp;, &lt; and &gt; are turned back
                    // into &, < and >, so "A &amp; B" becomes "A & B".
                    message.goodsName = evaluationMessage.goodsName.replace("&amp;","&").replace("&lt;","<").replace("&gt;",">");
                }
                if(evaluationMessage.goodsImage==null){
                    evaluationMessage.goodsImage = "";
                }
                // A missing price is sent as an empty string rather than null.
                if(evaluationMessage.goodsPrice==null){
                    evaluationMessage.goodsPrice = "";
                }
                message.goodsPrice = evaluationMessage.goodsPrice;
            }

            if (evaluationMessage.settingType == 55) {
                message.subType = 55;
                message.linkType = evaluationMessage.linkType;
                message.goodsId = evaluationMessage.goodsId;
                message.goodsLink = evaluationMessage.goodsLink;
                message.orderId = evaluationMessage.orderId;
            }

            if (evaluationMessage.settingType == 57) {
               message.subType = 57;
                message.tipText = evaluationMessage.tipText;
            }

            if (evaluationMessage.settingType == 513) {
                message.subType = 513;
                message.goodsCount = evaluationMessage.goodsCount;
            }

            if (evaluationMessage.settingType == 515) {
                message.subType = 515;
                message.consultSummary = evaluationMessage.consultSummary;
                message.consultTime = evaluationMessage.consultTime;
            }

            if (evaluationMessage.settingType == 56) {
                message.subType = 56;
                message.invitationState = evaluationMessage.invitationState;
                message.rank = evaluationMessage.rank;
                message.tag = evaluationMessage.tag;
                chatSession.pendingKefuId = message.msgId;
            }

            if (evaluationMessage.settingType == 60) {
                message.subType = 60;
                message.remark = evaluationMessage.remark;
                message.evaluateTip = evaluationMessage.evaluateTip;
                message.position = evaluationMessage.position;
                chatSession.pendingKefuId = message.msgId;
            }

            if (evaluationMessage.settingType == 50) {
                message.subType = 50;
            }

            this.sendMessage(sessionId, message);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("Exception sendSystemMessage:", e.toString());
        }
        return 0;
    }

    /**
     * Requests evaluation settings for a site, only when clientType is 0. The request is signed
     * with an MD5 of the site id, the current time in whole seconds and a fixed suffix, and the
     * same seconds value is sent as timestamp; at 1234567 ms that value is 1234. The session id
     * goes in as the request tag, which evaluationHandler reads back after the last '@' of the
     * response.
     */
    public void getEvaluationSettings(final String sessionId,String siteid) {
        try {
            if(AppState.getInstance().clientType != 0){
                return;
            }

            long timesmp = System.currentTimeMillis() / 1000;
            String url = "http://comment-api-test.service.example/index.php/api/comment/getConsulationComment?siteid=" + siteid + "&sign="
                    + Md5Util.md5(siteid + timesmp + "SIGN_SALT_PLACEHOLDER") + "&timestamp=" + timesmp;
            Logger.i("评价设置", "url=" + url);

            HttpSender.getInstance().getWithTag(new ProgressTask(evaluationHandler), url, sessionId, evaluationHandler);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("Exception getEvalueSettings:", e.toString());
        }
    }

    /**
     * Uses the same clientType gate, signing and tagging as getEvaluationSettings, against the
     * reply-list endpoint; the result goes to leaveMsgHandler.
     */
    public void getLeaveMsgSettings(final String sessionId,String siteid) {
        try {
            if(AppState.getInstance().clientType != 0){
                return;
            }

            long timesmp = System.currentTimeMillis() / 1000;
            String url = "http://comment-api-test.service.example/index.php/api/comment/getreplylist?siteid=" + siteid + "&sign="
                    + Md5Util.md5(siteid + timesmp + "SIGN_SALT_PLACEHOLDER") + "&timestamp=" + timesmp;
            Logger.i("留言设置", "url=" + url);

            HttpSender.getInstance().getWithTag(new ProgressTask(leaveMsgHandler), url, sessionId, leaveMsgHandler);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("Exception getLeaveMsgSettings:", e.toString());
        }
    }

    Handler evaluationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.i("评价设置", "msg.obj.toString()=" + msg.obj.toString());

            try {
                String returnStr = msg.obj.toString();
                if (returnStr == null || returnStr.trim().length() == 0) return;
                String chatSessionId = returnStr.substring(returnStr.lastIndexOf("@") + 1);
                switch (msg.what) {
                    case 10:
                        String jsonString = returnStr.substring(0, returnStr.indexOf("@"));
                        JSONObject jObject = new JSONObject(jsonString);
                        JSONObject jstat = jObject.optJSONObject("status");
                        String code = jstat.optString("code", null);
                        if (code == null || !code.equals("0000001")) return;

                        String message = jstat.optString("message", null);
                        JSONObject commentstyle = jstat.optJSONObject("commentstyle");
                        int enableevaluation = commentstyle.optInt("enableevaluation", 0);
                        int evaluation = commentstyle.optInt("evaluation", 0);
                        int evalualbe_msgnum = commentstyle.optInt("evalualbe_msgnum", 0);
                        int evalualbe_msgnum_force = commentstyle.optInt("evalualbe_msgnum_force", 0);

                        JSONObject commentcontent = jstat.optJSONObject("commentcontent");
                        int required = commentcontent.optInt("required", 1);
                        int progress = commentcontent.optInt("progress", 0);
                        String proposal = commentcontent.optString("proposal", "");

                        if (listener == null) return;
                        listener.onEvaluationSettings(chatSessionId, required, enableevaluation,proposal);
                        break;
                }
            } catch (Exception e) {
                Logger.e("Exception getEvalueSettings:", e.toString());
            }
        }
    };

    /**
     * Splits "json@sessionId" the same way as evaluationHandler. When status.data.isopen is 0
     * (default 1), each object in lwsetting becomes a LeaveWord with title, required and show, and
     * the list goes to notifyMenu. Any other isopen value passes a null list. Array entries that
     * are not objects are skipped.
     */
    Handler leaveMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.i("留言设置", "msg.obj.toString()=" + msg.obj.toString());

            try {
                String returnStr = msg.obj.toString();
                if (returnStr == null || returnStr.trim().length() == 0) return;
                String chatSessionId = returnStr.substring(returnStr.lastIndexOf("@") + 1);
                switch (msg.what) {
                    case 10:
                        String jsonString = returnStr.substring(0, returnStr.indexOf("@"));
                        JSONObject jObject = new JSONObject(jsonString);
                        JSONObject jstat = jObject.optJSONObject("status");
                        String code = jstat.optString("code", null);
                        if (code == null || !code.equals("0000001")) return;

                        String message = jstat.optString("message", null);
                        JSONObject data = jstat.optJSONObject("data");
                        int isopen = data.optInt("isopen", 1);
                        String leavewords = data.optString("leavewords", null);

                        if (isopen == 0) {
                            JSONArray lwsettingjson = data.optJSONArray("lwsetting");
                            List<LeaveWord> leaveMsgSettingList = new ArrayList<>();
                            for (int i = 0; i < lwsettingjson.length(); i++) {
                                JSONObject obj = lwsettingjson.optJSONObject(i);
                                if (obj != null) {
                                    LeaveWord msgSetting = new LeaveWord();
                                    msgSetting.title = obj.optString("title", null);
                                    msgSetting.required = obj.optInt("required", 0);
                                    msgSetting.show = obj.optInt("show", 0);
                                    leaveMsgSettingList.add(msgSetting);
                                }
                            }
                            Logger.i("留言设置","leaveMsgSettingList.size()=" +leaveMsgSettingList.size());
                            if (listener == null) return;
                            listener.notifyMenu(chatSessionId, isopen, leavewords,leaveMsgSettingList);
                        } else {
                            listener.notifyMenu(chatSessionId, isopen, leavewords,null);
                        }
                        break;
                }
            } catch (Exception e) {
                Logger.e("Exception leavemsgsettings:", e.toString());
            }
        }
    };

    /**
     * Reports the outcome of a submitted leave message: what 10 becomes status 1, what 20 becomes
     * status 0, and other codes are ignored.
     */
    Handler leaveMsgResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.i("留言返回", "msg.obj.toString()=" + msg.obj.toString());
            switch (msg.what) {
                case 10:
                    listener.onStatusChanged(1);
                    break;
                case 20:
                    listener.onStatusChanged(0);
                    break;
            }
        }
    };

    /** 提交留言 */
    @Override
    public void setMessageListener(String sessionId, LeaveMsgInfo leaveMsg) {
        try {
            ChatSession session = findChatSessionById(sessionId);
            if (session == null) {
                Logger.e("sendLeaveMessage,chatsession invalid");
                return;
            }
            if (leaveMsg.parentPageTitle == null) {
                leaveMsg.parentPageTitle = "";
            }
            if (leaveMsg.parentPageUrl == null) {
                leaveMsg.parentPageUrl = "";
            }
            String params = QueryBuilder.buildQuery(
                    "msg_name", leaveMsg.name,
                    "msg_tel", leaveMsg.tel,
                    "msg_email", leaveMsg.email,
                    "msg_content", leaveMsg.content,
                    "charset", "UTF-8",
                    "parentpagetitle", leaveMsg.parentPageTitle,
                    "parentpageurl", leaveMsg.parentPageUrl,
                    "myuid", AppState.getInstance().uid,
                    "destuid", session.getKefuId(),
                    "ntkf_t2d_sid", "",
                    "source", "AndroidSDK2.0.0.6012017");
            String domain = session.getServerInfo().manageServer;
            if (domain == null || domain.trim().length() == 0) return;
            // siteid carries this app's site, while sellerid is derived from the session's setting
            // id, so the request names both.
            String url = domain + "queryservice.php?m=Index&a=queryService&t=leaveMsg&siteid=" + AppState.getInstance().siteId
                    + "&sellerid=" + DensityUtil.getSiteIdFromSettingId(session.getSettingId()) + "&" + params;
            Logger.i("留言返回", "leavemsgurl=" + url);
            HttpSender.getInstance().postAsync(new ProgressTask(leaveMsgResultHandler), url, leaveMsgResultHandler, null);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("Exception sendStatisticalData:", e.toString());
        }
    }

    /** 搜索商品详情的地方 */
    @Override
    public void connect(String chatsessionid, String notifyData, final boolean status, boolean isStartByTransfer) {
        try {
            if (notifyData == null || notifyData.trim().length() == 0) return;

            ChatSession session = findChatSessionById(chatsessionid);
            if (!status && session.sessionTag != null) {
                if (listener != null) listener.notifyPing(chatsessionid, session.sessionTag);
                return;
            }

            session.chatTargetId = notifyData;
            if (isStartByTransfer) {
                session.pollEnabled = true;
                session.pollCounter = 0;
            }

            HttpSender.getInstance().getWithTag(new ProgressTask(goodsInfoHandler), notifyData, chatsessionid, goodsInfoHandler);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("Exception sendStatisticalData:", e.toString());
        }
    }

    Handler goodsInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.e("商品详情", "returnStr=" + msg.obj.toString());
            String returnStr = msg.obj.toString();
            if (returnStr == null || returnStr.trim().length() == 0) return;
            String chatSessionId = returnStr.substring(returnStr.lastIndexOf("@") + 1);
            ChatSession chatSession = findChatSessionById(chatSessionId);
            Logger.i("XNSDKCore # goodinfohandler # chatsession: "+chatSession+"; chatSessionId: "+chatSessionId);
            if (chatSession == null) return;
            switch (msg.what) {
                case 10:
                    String sessionTag = returnStr.substring(0, returnStr.lastIndexOf("@"));
                    chatSession.pollEnabled = false;
                    chatSession.sessionTag = sessionTag;
                    if (listener != null) listener.notifyPing(chatSessionId, sessionTag);
                    break;
                case 20:
                    chatSession.pollEnabled = true;
                    if (listener != null) listener.notifyPing(null, null);
                    break;
            }
        }
    };

    @Override
    public void setUserLevel(String sessionId, int action) {
        try {
            Logger.e("sendStatisticalData sendLeaveMessage,chatsession invalid");
            if(AppState.getInstance().clientType == 1) return;

            ChatSession session = findChatSessionById(sessionId);
            if (session == null) {
                Logger.e("sendStatisticalData,chatsession invalid");
                return;
            }

            String params = "&guestid=" + AppState.getInstance().uid + "&action=" + action + "&htmlsid="
                    + chatStartTime + "&chatsession=" + session.getSessionState().sessionId + "&settingid="+session.getSettingId();
            if(session.getServerInfo() == null) return;
            String domain = session.getServerInfo().manageServer;
            if(domain == null || domain.trim().length() == 0) return;
            String url;
            // When the setting id contains this app's site id, only siteid is sent; otherwise the
            // seller id derived from the setting id is added as sellerid.
            if(session.getSettingId().contains(AppState.getInstance().siteId)){
                url = domain+"statistic.php?m=Count&a=collection&type=chatjs&siteid=" + AppState.getInstance().siteId + params;
            }else {
                url = domain+"statistic.php?m=Count&a=collection&type=chatjs&siteid=" + AppState.getInstance().siteId
                        + "&sellerid=" + DensityUtil.getSiteIdFromSettingId(session.getSettingId()) + params;
            }
            Logger.i("统计服务","action,url="+action+","+url);
            HttpSender.getInstance().postAsync(new ProgressTask(statHandler), url, statHandler, null);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("Exception sendStatisticalData:", e.toString());
        }
    }

    /**
     * Only logs the response; statistics failures are not reported to the listener.
     */
    private Handler statHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.e("统计服务", "returnStr=" + msg.obj.toString());
        }
    };

    private int trackAction(String action) {
        try {
            TrackParams param = new TrackParams();
            param.title = action; //事件描述

            param.sellerId = "";
            param.orderId = "";
            param.orderPrice = "";
            param.ref = "";
            param.extraParam = "";
            param.url = "";
            param.isVip = 0;
            param.mode = 0;

            return startTrack(param);
        } catch (Exception e) {
            Logger.warn("Exception", e.toString());
            if(listener!=null) listener.onError(702);
            return 702;
        }
    }

    /**
     * One-shot retry permission shared by uploads: the upload callback retries a failed upload
     * only while this is true, and clears it on that retry. Each caller sets it to true before
     * starting an upload.
     */
    private boolean resendFlag = true;

    /** 上传用户轨迹 */
    public int startTrack(TrackParams params) {
        try {
            if(AppState.getInstance().clientType == 1)  return 0;

            if (!AppState.getInstance().autoReconnect){
                if(listener!=null) listener.onError(702);
                return 702;
            }

            if (params == null) {
                if(listener!=null) listener.onError(701);
                return 701;
            }


            Logger.e("用户轨迹", "startAction，trailbody.ttl=" + params.title);
            try {//用户轨迹页面地址
                if (params.url == null || params.url.trim().length() == 0) {
                    params.url = "app://" + params.title + "/" + AppState.getInstance().machineId + "/"
                            + System.currentTimeMillis();
                } else if (!params.url.startsWith("http://")) {
                    params.url = "app://" + params.title + "/" + AppState.getInstance().machineId + "/"
                            + System.currentTimeMillis();
                }
            } catch (Exception e) {
                params.url = "app://" + params.title + "/" + AppState.getInstance().machineId + "/"
                        + System.currentTimeMillis();
            }
            String device = "未知型号";
            try {
                device = android.os.Build.MODEL;// 手机型号
            } catch (Exception e) {
            }
            String apiVersion = "未知版本";
            try {
                apiVersion = android.os.Build.VERSION.RELEASE;// 固件版本
            } catch (Exception e) {
            }

            // QueryBuilder joins the name/value pairs in the order given. sid and log come from
            // AppState, and log is the flag that init sets to "1" after the anonymous login.
            String paramsStrToget = QueryBuilder.buildQuery(
                    "action", "save",
                    "url", params.url,
                    "siteid", AppState.getInstance().siteId,
                    "sellerid", params.sellerId,
                    "uid", AppState.getInstance().uid,
                    "uname", AppState.getInstance().uname,
                    "userlevel", String.valueOf(AppState.getInstance().userLevel),
                    "cid", AppState.getInstance().machineId,
                    "sid", AppState.getInstance().getTrailSessionId(),
                    "log", AppState.getInstance().trailFlag,
                    "orderid", params.orderId,
                    "orderprice", params.orderPrice,
                    "ref", params.ref,
                    "ts", String.valueOf(System.currentTimeMillis()),
                    "ttl", params.title,
                    "device", device,
                    "isvip", String.valueOf(params.isVip),
                    "productModel", device,
                    "apiVersion", apiVersion,
                    "netType", String.valueOf(AppState.getInstance().netType),
                    "ntalkerparam", params.extraParam);
            Logger.e("用户轨迹", "startAction，paramsStrToget=" + paramsStrToget);

            // Tracks without a seller id are sent under this app's own site id.
            String sellerid = "";
            if (params.sellerId == null || params.sellerId.trim().length() == 0) {
                sellerid = AppState.getInstance().siteId;
            } else {
                sellerid = params.sellerId;
            }

            // Overwrites AppState's shared serverInfo with the entry stored for this seller before
            // reading its trail server.
            AppState.getInstance().serverInfo = AppState.getInstance().getServers(sellerid);
            String _manageserver = null;
            if (AppState.getInstance().serverInfo != null) {
                _manageserver = AppState.getInstance().serverInfo.trailServer;
            }

            // Handles the result of the track post: what 20 becomes listener error 702, and what
            // 10 is only logged.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Logger.e("用户轨迹", "returnStr=" + msg.obj.toString());
                    switch (msg.what) {
                        case 10:
                            break;
                        case 20:
                            if(listener!=null) listener.onError(702);
                            break;
                    }
                }
            };

            // With a known trail server the record is posted at once. Otherwise the server list is
            // fetched from the site's flash server URL, and handlerServ posts the same query after
            // storing that list.
            if (_manageserver != null && _manageserver.trim().length() != 0) {
                HttpSender.getInstance().postAsync(new ProgressTask(handler), _manageserver + "/userinfo.php?" + paramsStrToget, handler, null);
            } else {
                final String siteid = sellerid;
                Handler handlerServ = new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        Logger.e("用户轨迹", "returnStr=" + msg.obj.toString());
                        switch (msg.what) {
                            case 10:
                                try {
                                    String serversInfo = msg.obj.toString();
                                    if (serversInfo == null || serversInfo.trim().length() == 0) return;

                                    // fetchServers stores the list for this site, and getServers
                                    // reads it back. The post happens only if a non-blank trail
                                    // server is now known; otherwise the track is not sent and
                                    // nothing is reported.
                                    AppState.getInstance().fetchServers(siteid, serversInfo);
                                    AppState.getInstance().serverInfo = AppState.getInstance().getServers(siteid);
                                    if (AppState.getInstance().serverInfo != null) {
                                        String _manageserver = AppState.getInstance().serverInfo.trailServer;
                                        if (_manageserver != null && _manageserver.trim().length() != 0) {
                                            HttpSender.getInstance().postAsync(new ProgressTask(handler), _manageserver + "/userinfo.php?"
                                                            + paramsStrToget, handler, null);
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.warn("Exception", e.toString());
                                }
                                break;
                        }
                    }
                };

                String domain = AppState.getInstance().getFlashServerUrl(siteid);
                if (domain == null || domain.trim().length() == 0) {
                    // Without a flash server URL the trail server cannot be looked up, so the
                    // track is skipped while 0 is still returned.
                    return 0;
                }
                HttpSender.getInstance().get(new ProgressTask(handlerServ), domain, null);
            }
        } catch (Exception e) {
            Logger.warn("Exception", e.toString());
            return 702;
        }
        return 0;
    }


    /**
     * Uploads the local file behind a picture, voice, file or video message to the router's file
     * server. It reports through router.onPostFileAck: true after the message's remote fields are
     * filled, false otherwise. Video takes two rounds, the video itself while videoUrl is empty
     * and then the thumbnail. A path for which AppState already holds a message is not uploaded
     * again; that message's results are copied over instead.
     */
    public void uploadFile(final MessageRouter router, final BaseMessage msg) {
        final Handler uploadhandler = new Handler() {
            @Override
            public void handleMessage(Message msgtemp) {
                super.handleMessage(msgtemp);
                if (msgtemp == null) return;
                try {
                    // On what 20 the upload is repeated once, provided resendFlag is still set.
                    // The flag is cleared first, so the repeated attempt goes through the normal
                    // result handling instead of retrying again.
                    if (msgtemp.what == 20 && resendFlag) {
                        resendFlag = false;
                        uploadFile(router, msg);
                        return;
                    }
                    // A non-empty body other than the network-error text is parsed as the upload
                    // result JSON; anything else falls through to a failed acknowledgement.
                    if (msgtemp.obj != null && msgtemp.obj.toString() != null && msgtemp.obj.toString().trim().length() != 0
                            && !msgtemp.obj.toString().equals("网络异常")) {
                        Logger.i("startposttt", "postFile:" + msgtemp.obj.toString());
                        JSONObject jo = new JSONObject(msgtemp.obj.toString());
                        // Every returned URL has "&amp;" turned into "&". The picture thumbnail
                        // URL also gets "&sw=300&sh=300" appended, while the source URL is kept as
                        // returned.
                        if (msg.msgType == 2) {
                            ((PictureMessage) msg).pictureThumb = jo.getString("url").replace("&amp;", "&")
                                    + "&sw=300&sh=300";
                            ((PictureMessage) msg).pictureSource = jo.getString("sourceurl")
                                    .replace("&amp;", "&");
                            ((PictureMessage) msg).pictureName = jo.getString("oldfile");
                            ((PictureMessage) msg).fileSize = jo.getString("size");
                        } else if (msg.msgType == 6) {
                            ((VoiceMessage) msg).voiceUrl = jo.getString("url").replace("&amp;", "&");
                            ((VoiceMessage) msg).voiceMp3Url = jo.getString("mp3").replace("&amp;", "&");
                            ((VoiceMessage) msg).voiceName = jo.getString("oldfile");
                            ((VoiceMessage) msg).fileSize = jo.getString("size");
                            ((VoiceMessage) msg).voiceLength = jo.getInt("length");
                            Logger.i("上传语音文件", "jsObject.toString()=" + jo.toString());
                        } else if (msg.msgType == 4) {
                            ((FileMessage) msg).fileUrl = jo.getString("url").replace("&amp;", "&");
                            ((FileMessage) msg).fileName = jo.getString("oldfile");
                            ((FileMessage) msg).fileSize = jo.getString("size");
                        } else if (msg.msgType == 8) {
                            // First video round: the result is the video URL, so it is stored and
                            // uploadFile is called again, which now picks pictureLocal because
                            // videoUrl is set. The acknowledgement waits for the second round,
                            // whose URL goes into pictureUrl.
                            if (((VideoMessage) msg).videoUrl == null) {
                                ((VideoMessage) msg).videoUrl = jo.getString("url").replace("&amp;", "&");
                                ((VideoMessage) msg).fileSize = jo.getString("size");
                                uploadFile(router, msg);
                                return;
                            }
                            ((VideoMessage) msg).pictureUrl = jo.getString("url").replace("&amp;", "&");
                        }
                        Logger.i("startposttt", "postFile:" + msg.msgType);
                        router.onPostFileAck(true, msg);
                        return;
                    }
                    router.onPostFileAck(false, msg);
                } catch (Exception e) {
                    Logger.warn("Exception", e.toString());
                    router.onPostFileAck(false, msg);
                }
            }
        };

        try {
            // A null message is acknowledged as a failure. Each case below casts by msgType, so
            // the type code must match the message's class.
            if (msg == null) {
                router.onPostFileAck(false, msg);
                Logger.warn("repost failed 1");
                return;
            }

            String filepath = null;
            // The local path comes from the field each type keeps it in; other types leave it null
            // and are rejected below.
            switch (msg.msgType) {
                case 6:
                    filepath = ((VoiceMessage) msg).voiceLocal;
                    break;
                case 2:
                    filepath = ((PictureMessage) msg).pictureLocal;
                    break;
                case 4:
                    filepath = ((FileMessage) msg).fileLocal;
                    break;
                case 8: // 先上传视频，再上传缩略图
                    filepath = ((VideoMessage) msg).videoUrl == null ? ((VideoMessage) msg).videoLocal : ((VideoMessage) msg).pictureLocal;
                    break;
            }
            if (filepath == null || filepath.trim().length() == 0) {
                router.onPostFileAck(false, msg);
                Logger.warn("repost failed 2");
                return;
            }

            // When AppState already holds a message for this path, its upload results are copied
            // in and success is reported without uploading.
            BaseMessage message = AppState.getInstance().getHandler(filepath);
            if (message != null) {
                copyMessageFields(msg, message);
                router.onPostFileAck(true, msg);
                Logger.warn("repost failed 3");
                return;
            }
            File file = new File(filepath);
            Logger.warn("repost file.length()=", file.length() / 1024 + "KB");
            // File.length returns 0 both for an empty file and for one that does not exist, so
            // both are rejected before any request.
            if (file.length() == 0) {
                router.onPostFileAck(false, msg);
                Logger.warn("repost failed 4");
                return;
            }

            // The upload goes to the file server of the router's connection. Its server key is
            // sent both in the URL and as the siteid form field, and the file travels as the
            // multipart part "userfile".
            String siteid = router.getConnection().getServerKey();
            String domain = router.getConnection().getServerInfo().fileServer;
            Map<String, File> fileParams = new HashMap<>();
            Map<String, String> stringParams = new HashMap<>();
            fileParams.put("userfile", file);
            stringParams.put("siteid", siteid);

            // Only ".amr" files use the audio upload action; pictures, videos, thumbnails and
            // other files all use the image action.
            if (filepath.endsWith(".amr")) {
                String urlstr = domain + "/imageupload.php?action=uploadaudio&siteid="
                        + siteid + "&type=json";
                Logger.i("startposttt", "postFile,urlstr:" + urlstr);
                HttpSender.getInstance().postMultipartAsync(new ProgressTask(uploadhandler), urlstr, uploadhandler, stringParams, fileParams);
            } else {
                String urlstr = domain + "/imageupload.php?action=uploadimage&siteid="
                        + siteid + "&type=json";
                Logger.i("startposttt", "postFile,urlstr:" + urlstr);
                HttpSender.getInstance().postMultipartAsync(new ProgressTask(uploadhandler), urlstr, uploadhandler, stringParams, fileParams);
            }
        } catch (Exception e) {
            Logger.warn("Exception", e.toString());
            router.onPostFileAck(false, msg);
        }
    }

    /**
     * Copies the upload-result fields from an earlier message for the same file into to, choosing
     * the fields by to's msgType; types without a case copy nothing.
     */
    private void copyMessageFields(BaseMessage to, BaseMessage from) {
        if (to == null || from == null) return;
        try {
            switch (to.msgType) {
                case 2:
                    ((PictureMessage) to).pictureThumb = ((PictureMessage) from).pictureThumb;
                    ((PictureMessage) to).pictureSource = ((PictureMessage) from).pictureSource;
                    ((PictureMessage) to).pictureName = ((PictureMessage) from).pictureName;
                    ((PictureMessage) to).fileSize = ((PictureMessage) from).fileSize;
                    ((PictureMessage) to).pictureType = ((PictureMessage) from).pictureType;
                    break;
                case 6:
                    ((VoiceMessage) to).voiceUrl = ((VoiceMessage) from).voiceUrl;
                    ((VoiceMessage) to).voiceMp3Url = ((VoiceMessage) from).voiceMp3Url;
                    ((VoiceMessage) to).voiceName = ((VoiceMessage) from).voiceName;
                    ((VoiceMessage) to).fileSize = ((VoiceMessage) from).fileSize;
                    ((VoiceMessage) to).voiceType = ((VoiceMessage) from).voiceType;
                    ((VoiceMessage) to).voiceLength = ((VoiceMessage) from).voiceLength;
                    break;
                case 4:
                    ((FileMessage) to).fileUrl = ((FileMessage) from).fileUrl;
                    ((FileMessage) to).fileType = ((FileMessage) from).fileType;
                    ((FileMessage) to).fileName = ((FileMessage) from).fileName;
                    ((FileMessage) to).fileSize = ((FileMessage) from).fileSize;

                    break;
            }
        } catch (Exception e) {
            Logger.warn("Exception", e.toString());
        }
    }

    /**
     * Serialises a session's identifiers and chat params into one JSON string, saved in chatDao
     * under the setting id, in the format loadChatInfo reads back. Function settings are
     * flattened: functionSettingsList holds the count, and functionIcon_i, functionName_i and
     * functionPosition_i hold item i, so two settings use indices 0 and 1. The goods fields are
     * read from params.goodsInfo whenever params is given.
     */
    public void storeChatSession(final String chatsessionid, final String settingid, final String settingname,
                                 final String kefuId, final String kefuName, final ChatParams params) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("chatsessionid", chatsessionid);
            jo.put("settingid", settingid);
            jo.put("settingname", settingname);
            jo.put("kfuid", kefuId);
            jo.put("kfuname", kefuName);

            if (params != null) {
                if (params.functionSettings != null && params.functionSettings.size() != 0) {
                    jo.put("functionSettingsList", params.functionSettings.size());
                    for (int i = 0; i < params.functionSettings.size(); i++) {
                        jo.put("functionIcon_" + i, params.functionSettings.get(i).priority);
                        jo.put("functionName_" + i, params.functionSettings.get(i).label);
                        jo.put("functionPosition_" + i, params.functionSettings.get(i).type);
                    }
                }
                jo.put("customerconent", params.customerContent);
                jo.put("erpparam", params.erpParam);
                jo.put("headurl", params.headUrl);
                jo.put("headlocaldir", params.headLocalDir);
                jo.put("clickurltoshow_type", params.clickUrlToShowType);
                jo.put("appgoodsinfo_type", params.goodsInfo.appGoodsInfoType);
                jo.put("clientgoodsinfo_type", params.goodsInfo.clientGoodsInfoType);
                jo.put("clicktoshow_type", params.goodsInfo.clickToShowType);
                jo.put("goods_id", params.goodsInfo.goodsId);
                jo.put("goods_name", params.goodsInfo.goodsName);
                jo.put("goods_price", params.goodsInfo.goodsPrice);
                jo.put("goods_image", params.goodsInfo.goodsImage);
                jo.put("goods_url", params.goodsInfo.goodsUrl);
                jo.put("goods_showurl", params.goodsInfo.goodsShowUrl);
            }

            // The row is keyed by setting id, matching the chatSessions map, so saving again for
            // the same setting id stores under the same key.
            AppState.getInstance().chatDao.saveChatSessionInfo(settingid, jo.toString());

        } catch (JSONException e) {
            Logger.i("Exception storeForReCreatOnSystemDestory", e.toString());
        }
    }

    /**
     * Fills chatInfoCache with the stored basic info under "basicinfo" and with one map per stored
     * session under its settingid. Each session map carries a rebuilt ChatParams under
     * "chatparams". Returns the cache itself, or null if any row fails to parse or cast. Existing
     * entries are overwritten rather than the cache being cleared first.
     */
    public Map<String, Map<String, Object>> loadChatInfo() {
        try {
            chatInfoCache.put("basicinfo", getBasicInfoFromDB());
            Logger.i("查看", AppState.getInstance().shortUid + "   2");

            for (String value : AppState.getInstance().chatDao.loadChatSessions().values()) {

                Map<String, Object> map = parseJsonToMap(value);
                ChatParams cp = new ChatParams();

                if (map.containsKey("functionSettingsList")) {
                    cp.functionSettings = new ArrayList<>();
                    // org.json returns small integral numbers as Integer, which these casts
                    // expect. The count decides which indexed keys are read, and a missing index
                    // leaves that Route's defaults in place.
                    int functionSettingsListten = (Integer) map.get("functionSettingsList");
                    for (int i = 0; i < functionSettingsListten; i++) {
                        Route fs = new Route();
                        if (map.containsKey("functionIcon_" + i)) {
                            fs.priority = (Integer) map.get("functionIcon_" + i);
                        }
                        if (map.containsKey("functionName_" + i)) {
                            fs.label = (String) map.get("functionName_" + i);
                        }
                        if (map.containsKey("functionPosition_" + i)) {
                            fs.type = (Integer) map.get("functionPosition_" + i);
                        }
                        cp.functionSettings.add(fs);
                    }
                }
                if (map.containsKey("customerconent")) {
                    cp.customerContent = (String) map.get("customerconent");
                }
                if (map.containsKey("erpparam")) {
                    cp.erpParam = (String) map.get("erpparam");
                }
                if (map.containsKey("headurl")) {
                    cp.headUrl = (String) map.get("headurl");
                }
                if (map.containsKey("headlocaldir")) {
                    cp.headLocalDir = (String) map.get("headlocaldir");
                }
                if (map.containsKey("clickurltoshow_type")) {
                    cp.clickUrlToShowType = (Integer) map.get("clickurltoshow_type");
                }

                if (map.containsKey("appgoodsinfo_type")) {
                    cp.goodsInfo.appGoodsInfoType = (Integer) map.get("appgoodsinfo_type");
                }
                if (map.containsKey("clientgoodsinfo_type")) {
                    cp.goodsInfo.clientGoodsInfoType = (Integer) map.get("clientgoodsinfo_type");
                }
                if (map.containsKey("clicktoshow_type")) {
                    cp.goodsInfo.clickToShowType = (Integer) map.get("clicktoshow_type");
                }
                if (map.containsKey("goods_id")) {
                    cp.goodsInfo.goodsId = (String) map.get("goods_id");
                }
                if (map.containsKey("goods_name")) {
                    cp.goodsInfo.goodsName = (String) map.get("goods_name");
                }
                if (map.containsKey("goods_price")) {
                    cp.goodsInfo.goodsPrice = (String) map.get("goods_price");
                }
                if (map.containsKey("goods_image")) {
                    cp.goodsInfo.goodsImage = (String) map.get("goods_image");
                }
                if (map.containsKey("goods_url")) {
                    cp.goodsInfo.goodsUrl = (String) map.get("goods_url");
                }
                if (map.containsKey("goods_showurl")) {
                    cp.goodsInfo.goodsShowUrl = (String) map.get("goods_showurl");
                }

                // The rebuilt ChatParams is stored alongside the raw row values, so callers
                // receive both in one map.
                map.put("chatparams", cp);

                chatInfoCache.put((String) map.get("settingid"), map);
            }

            return chatInfoCache;
        } catch (Exception e) {
            Logger.warn("Exception getChatInfoFromDB ", e.toString());
            return null;
        }
    }

    /**
     * Copies the top-level keys of a JSON object into a map. Nested objects and arrays stay as
     * org.json values, and text that does not parse returns null.
     */
    private Map<String, Object> parseJsonToMap(String value) {
        try {
            JSONObject jsonObject = new JSONObject(value);
            Iterator keyIter = jsonObject.keys();
            String key;
            Object valuetemp;
            Map<String, Object> valueMap = new HashMap<>();
            while (keyIter.hasNext()) {
                key = (String) keyIter.next();
                valuetemp = jsonObject.get(key);
                valueMap.put(key, valuetemp);
            }
            return valueMap;
        } catch (Exception e) {
            Logger.warn("Exception getMapForJson ", e.toString());
            return null;
        }
    }

    /**
     * Returns the stored basic info as a map, or null when nothing is stored, the text is blank,
     * or it fails to parse.
     */
    public Map<String, Object> getBasicInfoFromDB() {
        try {
            String basicInfo = AppState.getInstance().chatDao.loadBasicInfo();
            if(basicInfo!=null && basicInfo.trim().length()!=0) {
                Logger.e("getBasicInfoFromDB:", basicInfo);
                return parseJsonToMap(basicInfo);
            }else{
                return null;
            }
        } catch (Exception e) {
            Logger.warn("Exception getBasicInfoFromDB ", e.toString());
            return null;
        }
    }

    @Override
    public Map<String, Map<String, Object>> loadUrlConfig(Context context) {
        try {
            Logger.i("恢复","0");
            if (AppState.getInstance().siteId == null || AppState.getInstance().appKey == null) {
                needRestore = true;
                Logger.i("恢复","1");
                AppState.getInstance().context = context;

                String spName = AppState.getInstance().getUrlConfig().get("xn_spname");
                PreferenceStore fileP = new PreferenceStore(context, spName);
                AppState.getInstance().uid = fileP.getString("uid", "nuknown");
                Logger.i("dev002,------2-----,myuid="+AppState.getInstance().uid);
                Logger.i("查看",AppState.getInstance().uid);
                AppState.getInstance().initCurrentUsersDb("listMsg");

                String currentchatsessionid = fileP.getString("currentChatSessionid", "nuknown");
                Logger.i("恢复","2 currentChatSessionid="+currentchatsessionid);

                Map<String, Map<String, Object>> infomap = loadChatInfo();
                Logger.i("恢复","infomap.size()="+infomap.size());
                // The session id last saved by sendFile is attached to the basicinfo map for the
                // caller.
                infomap.get("basicinfo").put("currentChatSessionid",currentchatsessionid);
                return infomap;
            }
        } catch (Exception e) {
            Logger.warn("Exception isNeedToReInit ", e.toString());
        }
        return null;
    }

    @Override
    public void setFlag(String chatSessionId, boolean recoveryStatus) {
        ChatSession chatSession = findChatSessionById(chatSessionId);
        if (chatSession == null) {
            Logger.e("isReadyForDBmsg,chatsession invalid");
            return;
        }
        chatSession.setInRecovery(recoveryStatus);
    }

    @Override
    public void setCallback(ChatTarget transAct) {
        if (transAct == null) return;
        AppState.getInstance().statusListener = transAct;
        Logger.e("transfertest", "传到底层,_transferActionData.srcId:" + AppState.getInstance().statusListener.srcId
                + ",transferActionData.transferUserId:" + AppState.getInstance().statusListener.settingId+",transferActionData.transferUserId:"+AppState.getInstance().statusListener.kefuName);
    }
}
