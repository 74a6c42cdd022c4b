/*
 * Singleton that implements ChatApi by driving MessageSender and the chat screen. startChatSession
 * asks the sender for a session id, keeps one EvaluationConfig per id in sessions, marks the
 * current one and opens ChatActivity unless the start is silent or hidden. Events and UI requests
 * from the host are relayed to the chat screen callback held by the shared ChatListener. A
 * transfer target stored by handleEvent event 100 is attached to a later session with the same
 * setting id. findActivity hands the screen only to the current session, so callbacks from other
 * sessions see no screen.
 */
package cn.xiaoneng.tchatui.chatlistener;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import cn.xiaoneng.c.util.ChatTarget;
import cn.xiaoneng.c.util.TextCountDownTimer;
import cn.xiaoneng.core.message.ChatParams;
import cn.xiaoneng.core.message.EvaluationMessage;
import cn.xiaoneng.core.message.MessageSender;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.t2d.user.model.VisitorUserInfo;
import cn.xiaoneng.tchatui.activity.ChatActivity;
import cn.xiaoneng.tchatui.api.ActionListener;
import cn.xiaoneng.tchatui.api.ChatApi;
import cn.xiaoneng.tchatui.uiutils.ConfigCache;
import cn.xiaoneng.xpush.notification.NotificationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChatManager implements ChatApi {

    private static ChatManager instance;

    /**
     * Chat screen registered through setActivity; findActivity hands it out only for
     * currentSession.
     */
    private ChatActivity activity = null;
    /**
     * Session the screen belongs to; startChatSession sets it, together with currentSessionId,
     * when none is set yet or the start is not silent.
     */
    private EvaluationConfig currentSession = null;
    private String currentSessionId = null;
    /**
     * Sessions by session id, filled by getOrCreateSession and putSession.
     */
    public Map<String, EvaluationConfig> sessions = new HashMap<String, EvaluationConfig>();

    /**
     * Transfer target stored by handleEvent event 100. startChatSession copies it into a session
     * whose settingId matches, and EvaluationConfig.notifyProductInfo clears it when no screen is
     * shown.
     */
    public ChatTarget transferData = null;

    /**
     * Chat mode from init. It is passed to ConfigCache.reInitSdk and into the ChatActivity intent,
     * and with value 1 a silent start flags the session in the sender.
     */
    public int model = 0;

    /**
     * Set to the site id passed to init.
     */
    public String chatSessionId = null;

    /**
     * Keyguard service obtained in init; null until init runs.
     */
    public KeyguardManager keyguardManager = null;

    /**
     * Every new ChatManager replaces the static instance, so getInstance returns the most recently
     * constructed one; the first getInstance constructs it.
     */
    public ChatManager() {
        ChatManager.instance = this;
    }

    public static ChatManager getInstance() {
        if (ChatManager.instance == null) {
            new ChatManager();
        }
        return ChatManager.instance;
    }

    /**
     * Compares by identity, so only the exact current session object gets the screen. A null
     * argument also matches while no current session is set.
     */
    public ChatActivity findActivity(EvaluationConfig session) {
        if (session == this.currentSession) {
            return this.activity;
        }
        return null;
    }

    /**
     * A null value is ignored, so the stored screen cannot be cleared through this method.
     */
    public void setActivity(final ChatActivity value) {
        if (value == null) {
            return;
        }
        this.activity = value;
    }

    /**
     * Ignores a null session and a null or blank id; an entry already stored under the same id is
     * replaced.
     */
    public void putSession(String sessionId, final EvaluationConfig session) {
        if (session == null) {
            return;
        }
        if (sessionId == null || sessionId.trim().length() == 0) {
            return;
        }
        this.sessions.put(sessionId, session);
    }

    /**
     * Returns the stored session for the id, or a new one that holds only the manager and the id.
     * In both cases the entry is written to sessions again. A null or blank id returns null
     * without touching the map.
     */
    public EvaluationConfig getOrCreateSession(final String sessionId) {
        if (sessionId == null || sessionId.trim().length() == 0) {
            return null;
        }
        EvaluationConfig session = this.sessions.get(sessionId);
        if (session == null) {
            session = new EvaluationConfig(this, sessionId, null, null, null, null, null);
        }
        this.sessions.put(sessionId, session);
        return session;
    }

    public EvaluationConfig getCurrentSession() {
        return currentSession;
    }

    public String getCurrentSessionId() {
        return currentSessionId;
    }

    @Override
    public int init(Context context, String siteid, String kfuserid, int mode, int sdkMode) {
        // UI defaults are loaded before the sender initialises; the sender's return code becomes
        // the result of init.
        ConfigCache.loadDefaultConfig(context);
        int inited = MessageSender.getInstance().init(context, siteid, kfuserid, mode, sdkMode);
        // Login events from the sender go to the shared ChatListener.
        MessageSender.getInstance().setLoginListener(ChatListener.getInstance().toListener());
        this.keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        this.model = mode;
        this.chatSessionId = siteid;
        return inited;
    }

    /**
     * Returns 0 on null input or an exception, and 1 after requesting the denied permissions. It
     * returns 2 when every non-blank permission is already granted, which also holds for an empty
     * or all-blank array. The user's answer arrives in the activity's onRequestPermissionsResult
     * with requestCode.
     */
    public int requestPermissions(Activity activity, int requestCode, String... permissions) {
        if (activity == null || permissions == null) {
            return 0;
        }
        try {
            List<String> deniedPermissions = new ArrayList<String>();
            for (String permission : permissions) {
                // Null or blank entries are skipped rather than checked or requested.
                if (permission == null || permission.trim().length() == 0) {
                    continue;
                }
                int granted = ContextCompat.checkSelfPermission(activity, permission);
                if (granted == PackageManager.PERMISSION_GRANTED) {
                    continue;
                }
                deniedPermissions.add(permission);
            }
            if (deniedPermissions.size() == 0) {
                return 2;
            }
            ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[0]), requestCode);
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void addChatCallback(cn.xiaoneng.tchatui.api.ChatListener listener) {
        // Stored in the shared ChatListener, whose chatMsgListener startChatSession reads when
        // reporting error 604.
        ChatListener.getInstance().setChatMsgListener(listener);
    }

    @Override
    public void addSessionCallback(ActionListener listener) {
        // Stored in the shared ChatListener, whose sessionListener EvaluationConfig reads for
        // guest and transfer events.
        ChatListener.getInstance().setSessionListener(listener);
    }

    @Override
    public int requestTransfer(final String sessionId, final String targetId, final int type) {
        return MessageSender.getInstance().sendMessage(sessionId, targetId, type);
    }

    @Override
    public int startSession(Context context, String settingId, String settingName, String channelId, String sourceId, ChatParams params, boolean silent) {
        Logger.error("transfertest", "开始会话，settingid:" + settingId);
        // reInitSdk uses the mode saved by init. The public entry then always starts not hidden
        // and with no preset session id.
        ConfigCache.reInitSdk(context, model);
        return startChatSession(context, silent, false, null, settingId, settingName, channelId, sourceId, params);
    }

    /**
     * Returns 0 on success and 602 for "settingiderror". It returns 604 when the sender gives no
     * id, reports "initsdkfailed" or anything throws. onError(604) reaches the host only when
     * neither silent nor hide is set. The sessionId argument is overwritten by the sender's result
     * before it is read.
     */
    public int startChatSession(
            Context context,
            boolean silent,
            boolean hide,
            String sessionId,
            String settingId,
            String settingName,
            String channelId,
            String sourceId,
            ChatParams params) {
        try {
            // Posted notifications are cleared on every start attempt, including one that then
            // fails.
            NotificationHelper.clearNotifications();
            // The result is used as the session id unless it is null or one of the two marker
            // strings checked below.
            sessionId = MessageSender.getInstance().sendFile(settingId, settingName, channelId, sourceId, params);
            if (sessionId == null) {
                if (ChatListener.getInstance().chatMsgListener != null && !silent && !hide) {
                    ChatListener.getInstance().chatMsgListener.onError(604);
                }
                return 604;
            }
            if (sessionId.equals("initsdkfailed")) {
                if (ChatListener.getInstance().chatMsgListener != null && !silent && !hide) {
                    ChatListener.getInstance().chatMsgListener.onError(604);
                }
                return 604;
            } else if (sessionId.equals("settingiderror")) {
                return 602;
            }

            // A blank id yields null from getOrCreateSession; the next call then throws, and the
            // catch returns 604.
            EvaluationConfig session = getOrCreateSession(sessionId);
            session.updateSession(this, sessionId, settingId, settingName, channelId, sourceId, params);
            // A silent start takes the current slot only while it is empty. For example, with
            // session A current, a silent start of B leaves A current and keeps the screen on A.
            if (this.currentSession == null || !silent) {
                this.currentSession = session;
                this.currentSessionId = sessionId;
            }
            Logger.error("transfertest", "getChatSessionAndChatData 0:");
            if (this.transferData != null) {
                Logger.error("transfertest", "getChatSessionAndChatData 1");
                // The stored target applies only to a session with the same setting id, and it
                // stays stored for later starts.
                if (session.settingId.equals(transferData.settingId)) {
                    Logger.error("transfertest", "getChatSessionAndChatData 2");
                    session.transferData = this.transferData;
                    // For transfer type 2 a type 56 message is sent into the new session, carrying
                    // the type as rank and the source id as tag.
                    if (this.transferData.transferType == 2) {
                        EvaluationMessage msg = new EvaluationMessage();
                        msg.settingType = 56;
                        msg.rank = this.transferData.transferType;
                        msg.invitationState = 1;
                        msg.tag = this.transferData.srcId;
                        MessageSender.getInstance().setSessionListener(sessionId, msg);
                    }
                }
            }
            // getOrCreateSession already stored this session, so the same entry is written again.
            this.putSession(sessionId, session);


            // In mode 1 a silent session is additionally flagged in the sender.
            if (silent && model == 1) {
                MessageSender.getInstance().setFlag(sessionId, true);
            }

            // Silent and hidden starts return 0 here without opening any screen.
            if (silent) {
                return 0;
            }
            if (hide) {
                return 0;
            }
            // FLAG_ACTIVITY_NEW_TASK is required by Android when context is not an Activity, such
            // as the application context allowed by ChatApi.
            Intent chatIntent = new Intent(context, ChatActivity.class);
            chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The screen reads the mode and the session id from these extras.
            chatIntent.putExtra("model", model);
            chatIntent.putExtra("chatSessionId", sessionId);
            context.startActivity(chatIntent);
            return 0;
        } catch (Exception e) {
            Logger.error("Exception onT2DToTChat ", e.toString());
            if (ChatListener.getInstance().chatMsgListener != null && !silent && !hide) {
                ChatListener.getInstance().chatMsgListener.onError(604);
            }
            return 604;
        }
    }

    @Override
    public void closeChatWindow() {
        // Only asks the chat screen callback to finish the window; with no callback registered
        // nothing happens.
        Logger.info("APP关闭聊窗", "2");
        if (ChatListener.getInstance().chatListener != null) {
            ChatListener.getInstance().chatListener.onNotifyFinishChatWindow();
        }
    }

    @Override
    public void suspend() {
        MessageSender.getInstance().setNetType(3);
    }

    @Override
    public void resume() {
        MessageSender.getInstance().setNetType(1000);
    }

    @Override
    public void handleEvent(
            int eventId,
            String eventType,
            String errMsg,
            ChatTarget transferActionData,
            Object userInfo,
            int showType,
            int quitType,
            int quitMsgType) {
        try {
            // A null target is ignored. Otherwise the target is stored for startChatSession, shown
            // to the chat screen callback and handed to the sender.
            if (eventId == 100) { // 请求转接
                if (transferActionData == null) {
                    return;
                }
                this.transferData = transferActionData;
                Logger.error("transfertest", "3333 _transferActionData.srcId:" + this.transferData.srcId + ",transferActionData.transferUserId:" + this.transferData.settingId);
                if (ChatListener.getInstance().chatListener != null) {
                    ChatListener.getInstance().chatListener.onNotifyTransfer(transferActionData);
                }
                MessageSender.getInstance().setCallback(transferActionData);
            } else if (eventId == 101) {
                if (this.sessions == null) {
                    return;
                }
            } else if (eventId == 102) {
                // Records quitMsgType (code3) as the current session's report status, when one
                // exists, and tells the screen callback that the report succeeded.
                EvaluationConfig session = this.getCurrentSession();
                if (session != null) {
                    session.reportStatus = quitMsgType;
                }
                if (ChatListener.getInstance().chatListener != null) {
                    ChatListener.getInstance().chatListener.onNotifyReported(true, quitMsgType);
                }
            } else if (eventId == 103) { // 待接入咨询
                // The event needs JSON in errMsg. A null or empty string ends the event here, and
                // malformed JSON throws a JSONException into the catch below.
                if (errMsg == null || errMsg.isEmpty()) {
                    return;
                }
                String dealUrl;
                String siteId;
                String kfId;
                JSONObject wgObject = new JSONObject(errMsg);
                // Missing keys become empty strings.
                dealUrl = wgObject.optString("dealurl", "");
                siteId = wgObject.optString("siteid", "");
                kfId = wgObject.optString("kfid", "");
                Logger.info("XNSDKUICore # onT2DToTChat # pending consultation # obj: " + userInfo);
                String sessionId = "";
                // Status 1 and an empty session id are the defaults when userInfo is not a
                // VisitorUserInfo. Otherwise the status comes from its satisfaction value and the
                // session id from its source page.
                int dealStatus = 1;
                if (userInfo instanceof VisitorUserInfo) {
                    dealStatus = ((VisitorUserInfo) userInfo).getSatisfaction();
                    sessionId = ((VisitorUserInfo) userInfo).getSourcePage();
                }
                Logger.info("XNSDKUICore # onT2DToTChat # pending consultation # dealStatus: " + dealStatus + "; dealUrl: " + dealUrl + "; siteId: " + siteId + "; kfId: " + kfId + "; sessionId: " + sessionId);
                if (ChatListener.getInstance().chatListener != null) {
                    // The cast passes null through, but any other non-VisitorUserInfo object
                    // throws ClassCastException into the catch, so the callback is skipped.
                    ChatListener.getInstance().chatListener.onNotifyPendingConsultation((VisitorUserInfo) userInfo, dealStatus, dealUrl, siteId, kfId, sessionId);
                }
            }
        } catch (Exception e) {
            // Failures in any event are printed and swallowed; the host receives no error code.
            e.printStackTrace();
        }
    }

    @Override
    public void setMsgInEditText(String msg) {
        if (ChatListener.getInstance().chatListener == null) {
            return;
        }
        ChatListener.getInstance().chatListener.onSetMsgInEditText(msg);
    }

    @Override
    public void sendTextMessage(String msg, String goodsInfo) {
        // Blank text is dropped. Otherwise the text is built into a type 515 message and sent into
        // the current session.
        if (msg == null || msg.trim().length() == 0) {
            return;
        }
        EvaluationMessage qmsg = new EvaluationMessage();
        qmsg.settingType = 515;
        // The text goes in consultSummary and the goods info in consultTime.
        qmsg.consultSummary = msg;
        qmsg.consultTime = goodsInfo;
        // The current-session check comes after the message is built; with no current session
        // nothing is sent.
        if (this.getCurrentSession() == null) {
            return;
        }
        MessageSender.getInstance().setSessionListener(this.getCurrentSession().sessionId, qmsg);
    }

    @Override
    public void requestTransferSession(int requestTransferType, String transferTargetID, String transferTargetName, String transferReason) {
        Logger.info("XNSDKUICore # sendRequestTransferSession # requestTransferType: " + requestTransferType + "; transferTargetID: " + transferTargetID + "; transferReason: " + transferReason);
        // Needs a non-empty target id and a registered screen callback; otherwise the request is
        // only logged.
        if (transferTargetID != null && !transferTargetID.isEmpty()) {
            if (ChatListener.getInstance().chatListener == null) {
                return;
            }

            ChatListener.getInstance().chatListener.onSendRequestTransferSession(requestTransferType, transferTargetID, transferTargetName, transferReason);
        }
    }

    @Override
    public void sendTransferActionResult(String settingId, String settingName, int requestTransferType, int action, String transferSouceId, String souceName, TextCountDownTimer countDownTime) {
        Logger.info("XNSDKUICore # sendTransferActionResultStatusToChat # settingID: " + settingId + "; settingName: " + settingName + "; type: " + requestTransferType + "; action: " + action + "; srcName: " + souceName + "; countDownTime: " + countDownTime);
        if (settingId != null && !settingId.isEmpty()) {
            if (ChatListener.getInstance().chatListener == null) {
                return;
            }
            ChatListener.getInstance().chatListener.onSendTransferActionResultStatusToChat(settingId, settingName, requestTransferType, action, transferSouceId, souceName, countDownTime);
        }
    }

    @Override
    public void sendRegainResult(boolean result) {
        Logger.info("XNSDKUICore # sendT2DRegainResultToChat # result: " + result);
        // Without a screen callback the regain result is only logged.
        if (ChatListener.getInstance().chatListener == null) {
            return;
        }
        ChatListener.getInstance().chatListener.onT2DRegainResult(result);
    }
}
