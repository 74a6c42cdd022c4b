/*
 * Holds the state of one chat session and receives the sender's session events as a
 * ChatUiListener. ChatManager creates one per session id and merges later start parameters through
 * updateSession, which fills identity fields only while they are null. Each forwarding callback
 * asks ChatManager.findActivity for the screen, which is non-null only while this object is the
 * current session, and passes the event to the matching ChatActivity method. Without a screen most
 * events are dropped, while user joins and transfer actions still reach the host's session
 * listener.
 */
package cn.xiaoneng.tchatui.chatlistener;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.c.util.ChatTarget;
import cn.xiaoneng.chat.session.EvaluationData;
import cn.xiaoneng.client.AppState;
import cn.xiaoneng.core.message.ChatCallback;
import cn.xiaoneng.core.message.ChatGoodsInfo;
import cn.xiaoneng.core.message.ChatParams;
import cn.xiaoneng.core.message.LeaveWord;
import cn.xiaoneng.core.message.MessageSender;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.tchatui.activity.ChatActivity;
import cn.xiaoneng.tchatui.tracking.PageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能描述：数据类
 */
public class EvaluationConfig implements ChatUiListener {

    public String settingId = null;
    public String settingName = null;
    public String sessionKey = null;
    public String channelId = null;
    public String sourceId = null;
    public String guestId = null;
    public String sessionId = null;
    public Map<String, ChatCallback> usersById = new HashMap<>();

    /**
     * Parameters from the last updateSession; each call replaces them, even with null.
     */
    public ChatParams sessionConfig = null;
    /**
     * Normalized goods info of the last non-null parameters; null parameters leave it as it was.
     */
    public ChatGoodsInfo chatSettings = null;

    public int sessionType = 0;

    public String title = null;
    public List<BaseMessage> messageList = new ArrayList<>();
    public String pendingText = null;
    public String deviceType = null;
    public boolean visible = false;
    public String label = null;

    public int lastStatus = -1;

    public int transferType = -1;
    public String extra = null;
    public int unreadCount = 0;
    public int msgCount = 0;
    public int guestCount = 0;
    public boolean isConsulting = false;
    public boolean isTransferable = false;
    public int queueCount = 0;
    public boolean isEnded = false;

    public int waitingCount = 0;
    public boolean isReportable = false;
    public boolean isReported = false;
    public int evaluationScore = 0;
    public boolean autoReply = true;
    /**
     * Set to true by every updateSession and cleared only when old and new parameters carry goods
     * with equal non-null goodsIds.
     */
    public boolean needsRefresh = true;
    public boolean noticeShown = false;
    public List<LeaveWord> leaveWords = null;

    /**
     * Set by the constructor and filled by updateSession only while it is null; the callbacks use
     * ChatManager.getInstance() instead.
     */
    public ChatManager manager = null;
    /**
     * Result of the last findActivity lookup, overwritten by each forwarding callback, so it may
     * be null.
     */
    ChatActivity chatActivity = null;

    public int transferStatus = -1;
    public String transferTarget = null;

    /**
     * Transfer target copied from ChatManager by startChatSession when the setting ids match.
     */
    public ChatTarget transferData = null;

    /**
     * Kept for the chat screen and the leave message and evaluation screens. The visitor of an
     * agent's chat is the one user whose messages take the preset icon (presetIconId -1: none).
     * sessionState -1 means the provider must be contacted first. visible is true while the
     * screen shows this session (currentSettingId then holds its id) and isEnded once the chat was
     * ended; messages for a session not shown are stored and counted as unread by ChatListener.
     */
    public String visitorId = null;
    public int presetIconId = -1;
    public String presetIconType = null;
    public int sessionState = 0;
    public PageInfo pageInfo = null;
    public int isActivityCommited = 0;
    public String inviteJson = null;
    public String currentSettingId = null;
    public int deviceTypeCode = 0;
    public int leaveWordCount = 0;
    public String leaveWordText = null;
    public String queueInfo = null;

    /**
     * Evaluation settings: evaluationLevel 0 hides the solve part of the form, evaluationHint is
     * the comment box's hint, evaluated is set once this session has been evaluated.
     */
    public int evaluationLevel = 1;
    public String evaluationHint = null;
    public boolean evaluated = false;

    /**
     * Stores the arguments as given, nulls included. ChatManager.getOrCreateSession passes only
     * the manager and the id and leaves the rest to updateSession.
     */
    public EvaluationConfig(
            ChatManager manager,
            String sessionId,
            String settingId,
            String settingName,
            String channelId,
            String sourceId,
            ChatParams params
    ) {
        this.manager = manager;
        this.sessionId = sessionId;
        this.settingId = settingId;
        this.settingName = settingName;

        this.channelId = channelId;
        this.sourceId = sourceId;
        this.sessionConfig = params;
    }

    public void updateSession(
            ChatManager manager,
            String sessionId,
            String settingId,
            String settingName,
            String channelId,
            String sourceId,
            ChatParams params
    ) {
        // Identity fields are filled only once. For example, with settingId "a" already set, a
        // call with "b" keeps "a".
        if (manager != null && this.manager == null) {
            this.manager = manager;
        }
        if (sessionId != null && this.sessionId == null) {
            this.sessionId = sessionId;
        }
        if (settingId != null && this.settingId == null) {
            this.settingId = settingId;
        }
        if (settingName != null && this.settingName == null) {
            this.settingName = settingName;
        }

        if (channelId != null) {
            if (this.channelId == null) {
                this.channelId = channelId;
            }
        }
        if (sourceId != null) {
            if (this.sourceId == null) {
                this.sourceId = sourceId;
            }
        }
        this.needsRefresh = true;
        if (params != null) {

            // The goods info is normalized in place, so params and chatSettings share the same
            // object.
            params.goodsInfo = this.normalizeSettings(params.goodsInfo);
            this.chatSettings = params.goodsInfo;

            // The comparison uses the previous parameters before they are replaced. For example,
            // goodsId "g1" followed by "g1" turns needsRefresh off, while any other id or a null
            // id leaves it on.
            if (this.sessionConfig != null && this.sessionConfig.goodsInfo != null
                    && params.goodsInfo != null && this.sessionConfig.goodsInfo.goodsId != null && params.goodsInfo.goodsId != null) {
                if (this.sessionConfig.goodsInfo.goodsId.equals(params.goodsInfo.goodsId)) {
                    this.needsRefresh = false;
                }
            }
        }
        this.sessionConfig = params;
    }

    /**
     * Out-of-range values are reset to 0: appGoodsInfoType must be 0..3, clientGoodsInfoType 0..2
     * and clickToShowType 0 or 1. For example, 5, -1 and 2 all become 0. A null input returns null.
     */
    private ChatGoodsInfo normalizeSettings(ChatGoodsInfo goodsInfo) {
        if (goodsInfo == null) {
            return null;
        }
        if (goodsInfo.appGoodsInfoType < 0 || goodsInfo.appGoodsInfoType > 3) {
            goodsInfo.appGoodsInfoType = 0;
        }
        if (goodsInfo.clientGoodsInfoType < 0 || goodsInfo.clientGoodsInfoType > 2) {
            goodsInfo.clientGoodsInfoType = 0;
        }
        if (goodsInfo.clickToShowType != 0 && goodsInfo.clickToShowType != 1) {
            goodsInfo.clickToShowType = 0;
        }
        return goodsInfo;
    }

    /**
     * A null name becomes empty, and a name over 12 characters becomes its first 12 plus "...".
     * With status 1, a suffix chosen by guestStatus (0 offline, 1 online) is appended, or swapped
     * in if a suffix already ends the name. Other guestStatus values leave the name as it is. For
     * example, a 15-character name with guestStatus 0 becomes 12 characters, "..." and the offline
     * suffix.
     */
    public String formatGuestName(int status, String name) {
        Logger.info("获取的名字", "username=" + name);
        if (name == null) {
            name = "";
        }
        if (name.length() > 12) {
            name = name.substring(0, 12) + "...";
        }
        if (status == 1) {
            // The suffixes are string resources wrapped in full-width parentheses and need
            // AppConfig.application to be set.
            String guestOfflineSuffix = "（" + AppConfig.application.getResources().getString(AppResources.StringRes.xnchatui_guest_offline) + "）";
            String guestOnlineSuffix = "（" +
                    AppConfig.application.getResources().getString(AppResources.StringRes.xnchatui_guest_online) + "）";

            if (this.guestStatus == 0) {
                if (name.endsWith(guestOfflineSuffix) || name.endsWith(guestOnlineSuffix)) {
                    name = name.replace(guestOnlineSuffix, guestOfflineSuffix);
                } else {
                    name = name + guestOfflineSuffix;
                }
            } else if (this.guestStatus == 1) {
                if (name.endsWith(guestOfflineSuffix) || name.endsWith(guestOnlineSuffix)) {
                    name = name.replace(guestOfflineSuffix, guestOnlineSuffix);
                } else {
                    name = name + guestOnlineSuffix;
                }
            }
        }
        return name;
    }

    /**
     * The session object is its own listener.
     */
    public ChatUiListener getCallback() {
        return this;
    }

    public int chatMode = 1;
    public String dealUrl = null;
    public boolean isTransferring = false;
    public int priorityLevel = 1;
    public int retryCount = 0;
    public String sourceName = null;
    /**
     * Read by formatGuestName: 0 selects the offline suffix and 1 the online suffix.
     */
    public int guestStatus = 0;
    /**
     * Set to quitMsgType by ChatManager.handleEvent event 102 on the current session.
     */
    public int reportStatus = 0;


    @Override
    public void notifyStatus(String sessionId, int status) {
        // The screen is looked up again on every event because the current session or the
        // registered screen can change between calls.
        chatActivity = ChatManager.getInstance().findActivity(EvaluationConfig.this);
        if (chatActivity != null) {
            chatActivity.onInitResult(sessionId, status);
        }
    }

    @Override
    public void onStatusChanged(int resultCode) {
        chatActivity = ChatManager.getInstance().findActivity(EvaluationConfig.this);
        if (chatActivity != null) {
            chatActivity.onLeaveMsgResult(resultCode);
        }
    }

    @Override
    public void notifyVisitorEvent(String sessionId, int chatState, int type, int sessionState) {
        chatActivity = ChatManager.getInstance().findActivity(EvaluationConfig.this);
        if (chatActivity != null) {
            chatActivity.onConnectResult(sessionId, chatState, type, sessionState);
        }
    }

    @Override
    public void notifyNotice(String sessionId, String notice) {
        chatActivity = ChatManager.getInstance().findActivity(EvaluationConfig.this);
        if (chatActivity != null) {
            chatActivity.onUserInputing(sessionId, notice);
        }
    }

    @Override
    public void notifyHistory(String sessionId, List<BaseMessage> data, BaseMessage msg, int mode) {
        chatActivity = ChatManager.getInstance().findActivity(EvaluationConfig.this);
        if (chatActivity != null) {
            chatActivity.onChatShowMessage(sessionId, data, msg, mode);
        }
    }

    @Override
    public void notifyPing(String sessionId, String rscInfo) {
        chatActivity = ChatManager.getInstance().findActivity(EvaluationConfig.this);
        if (chatActivity != null) {
            chatActivity.onGetedGoodsInfo(rscInfo);
        }
    }

    @Override
    public void notifyUserActionFlag(String sessionId, String userId, ChatCallback callback, boolean actionFlag) {
        try {
            chatActivity = ChatManager.getInstance().findActivity(EvaluationConfig.this);
            if (chatActivity != null) {
                chatActivity.onUserJoinChat(sessionId, userId, callback, actionFlag);
            }
            // A user whose id contains the marker is skipped. For any other user the name is
            // recorded in AppState and the host is told through onGuestInfoChangedFromTChat with
            // the values 1 and -1.
            if (callback != null && !callback.userId.contains("_ISME9754_T2D_")) {
                // A fresh map replaces userNames on each such join, so afterwards it holds only
                // this user.
                AppState.getInstance().userNames = new HashMap<>();
                if (AppState.getInstance().userNames != null) {
                    Logger.info("ChatSessionData # onUserJoinChat # uid: " + callback.userId + "; uname: " +
                            callback.userName);
                    AppState.getInstance().userNames.put(callback.userId, callback.userName);
                }
                // The joining user's id and name are reported as the setting id and setting name.
                String settingID = callback.userId;
                String settingName = callback.userName;
                Logger.info("ChatSessionData # onUserJoinChat # uid: " + userId + "; settingID: " +
                        settingID + "; setttingName: " + settingName);
                if (ChatListener.getInstance().sessionListener != null) {
                    ChatListener.getInstance().sessionListener.onGuestInfoChangedFromTChat(settingID, settingName, 1, -1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyUserAction(String sessionId, String userId, ChatCallback callback) {
        chatActivity = ChatManager.getInstance().findActivity(EvaluationConfig.this);
        if (chatActivity != null) {
            chatActivity.onUserLeaveChat(sessionId, userId, callback);
        }
    }

    @Override
    public void notifyUserMessage(String sessionId, String userId, ChatCallback callback) {
        chatActivity = ChatManager.getInstance().findActivity(EvaluationConfig.this);
        if (chatActivity != null) {
            chatActivity.onUserInfoChanged(sessionId, userId, callback);
        }
    }

    /**
     * Menu, upload and queue events, the session count and the evaluation settings are not
     * forwarded anywhere; ChatListener keeps what they carry.
     */
    @Override
    public void notifyMenu(String sessionId, int lastMenuId, String menuText, List<LeaveWord> leaveWords) {
    }

    @Override
    public void notifyFileUpload(String sessionId, String localFileName, String fileName, String filePath, int state) {
    }

    @Override
    public void notifyQueue(String sessionId, int sessionState, int queueNum, String estimatedTime) {
    }

    @Override
    public void onSessionCountChanged(int count) {
    }

    @Override
    public void onEvaluationSettings(String sessionId, int required, int enableEvaluation, String proposal) {
    }

    @Override
    public void notifyEvaluation(String sessionId, EvaluationData data) {
        chatActivity = ChatManager.getInstance().findActivity(EvaluationConfig.this);
        if (chatActivity != null) {
            chatActivity.onChatSceneChanged(sessionId, data);
        }
    }

    @Override
    public void onError(int errorCode) {

    }

    @Override
    public void onFinish(int resultCode) {
        chatActivity = ChatManager.getInstance().findActivity(EvaluationConfig.this);
        if (chatActivity != null) {
            // The finish code is delivered to the screen as an error.
            chatActivity.onError(resultCode);
        }
    }

    @Override
    public void notifyProductInfo(String chatSessionId, String siteID, String channelID, int msgID, int type, String transferUserId, String reason, final String description, String countDownTime) {
        try {
            Logger.info("ChatSessionData # onTransferAction # chatSessionId: " + chatSessionId + "; settingID: " + siteID + "; channelID: " + channelID + "; type: " + msgID + "; action: " + type + "; srcID: " + transferUserId + "; sessionID: " + reason + "; reason: " + description + "; reservedParam: " + countDownTime);
            chatActivity = ChatManager.getInstance().findActivity(EvaluationConfig.this);
            Logger.info("ChatSessionData # onTransferAction # chatactivity: " + chatActivity);
            String srcName;
            if (chatActivity != null) {
                // With a screen shown, the whole action goes to the screen and nothing below runs.
                chatActivity.onTransferAction(chatSessionId, siteID, channelID, msgID, type, transferUserId, reason, description, countDownTime);
            } else {
                // The agent name looked up from the transfer user id becomes the notify text of
                // the callbacks below.
                srcName = AppConfig.getKFId(transferUserId);
                Logger.info("ChatSessionData # onTransferAction # srcName: " + srcName);
                if (ChatListener.getInstance().sessionListener != null) {
                    // Action 0 produces an invitation response, with msgID passed as the request
                    // transfer type.
                    if (type == 0) {
                        ChatListener.getInstance().sessionListener.onInvitationResponse(siteID, "", type, srcName, msgID);
                    }

                    // Actions 1 and 2 first cancel the countdown of this site id, then report a
                    // result of type 0 with no timer.
                    if (type == 1 || type == 2) {
                        AppConfig.cancelTransferCountDown(siteID);
                        ChatListener.getInstance().sessionListener.onTransferActionResult(0, siteID, "", msgID, type, transferUserId, srcName, null);
                    }
                }
                if (ChatManager.getInstance() != null) {
                    // The stored transfer target is dropped once a transfer action is handled
                    // without a screen.
                    ChatManager.getInstance().transferData = null;
                }
                MessageSender.getInstance().setUid(chatSessionId);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
