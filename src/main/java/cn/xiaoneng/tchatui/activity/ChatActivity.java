/*
 * Shows one chat session's messages and input panel, and reports the session's events to the agent
 * as tips, toasts and listener calls. showSession looks the session up in ChatManager.sessions and
 * binds the list adapter, input panel and voice recorder to it. It runs again on every new intent,
 * so one screen can move between sessions. Core events and ChatManager callbacks arrive on other
 * threads, and most of them hop to the UI thread with runOnUiThread before they touch views or
 * session data. Pulling the list down widens the adapter's page. Camera and video pages wait for
 * their permission results, and the static current lets closeTips4 reach the open screen.
 */
package cn.xiaoneng.tchatui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.c.util.ChatTarget;
import cn.xiaoneng.c.util.ErrorMessages;
import cn.xiaoneng.c.util.TextCountDownTimer;
import cn.xiaoneng.chat.session.EvaluationData;
import cn.xiaoneng.client.AppState;
import cn.xiaoneng.core.message.ChatCallback;
import cn.xiaoneng.core.message.ChatGoodsInfo;
import cn.xiaoneng.core.message.EvaluationMessage;
import cn.xiaoneng.core.message.MessageSender;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.t2d.user.model.VisitorUserInfo;
import cn.xiaoneng.tchatui.adapter.ChatMsgAdapter;
import cn.xiaoneng.tchatui.api.ActionListener;
import cn.xiaoneng.tchatui.audio.VoiceRecorder;
import cn.xiaoneng.tchatui.chatlistener.ChatListener;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;
import cn.xiaoneng.tchatui.chatlistener.ChatUiCallback;
import cn.xiaoneng.tchatui.chatlistener.EvaluationConfig;
import cn.xiaoneng.tchatui.face.FaceManager;
import cn.xiaoneng.tchatui.uiutils.SharedState;
import cn.xiaoneng.tchatui.uiview.ConfirmDialog;
import cn.xiaoneng.tchatui.uiview.FaceRelativeLayout;
import cn.xiaoneng.tchatui.uiview.GuestPopupFragmentWindow;
import cn.xiaoneng.tchatui.uiview.XNListView;
import cn.xiaoneng.tchatui.video.RecordVideoActivity;

import java.util.List;

/**
 * The chat screen of one session. It is started with the extras "model" (int, 1 = the agent's
 * panel of this app) and "chatSessionId" (String), or without extras, and then shows
 * ChatManager's current session in ChatManager's model. It is single-task: a second start brings
 * it back through onNewIntent.
 * <p>
 * While resumed it is ChatManager's screen (so the current session's events reach it, from the
 * core's threads, and are handled on its own thread) and ChatListener's chatListener. The chat
 * and session callbacks stay with the consultation screen it was opened from.
 */
public class ChatActivity extends FragmentActivity implements ChatUiCallback {

    /**
     * The size the page window starts at on each showSession, and the number of rows each
     * pull-down adds to it.
     */
    private static final int PAGE_STEP = 20;
    /**
     * Matched in onRequestPermissionsResult, so that only this screen's request can open the page
     * kept in pendingPage.
     */
    private static final int REQUEST_PERMISSIONS = 301;
    /**
     * How long a passing tip, such as typing or an incoming transfer, stays before hideTips hides
     * it.
     */
    private static final int TIP_SHOW_MS = 3000;
    /**
     * The user manager action that puts a visitor on the blacklist.
     */
    private static final int REFUSE_BLACKLIST = 1;

    /**
     * The chat screen that is open, or null.
     */
    private static ChatActivity current = null;

    /**
     * Session data that showSession looks up by sessionId. It is null only when no session was
     * found, and in that case the screen calls finish.
     */
    private EvaluationConfig chatData = null;
    private String sessionId = null;
    /**
     * The value 1 selects the agent-panel behaviour: avatar popup, visitor id fallback and adapter
     * mode 1. Any other value uses adapter mode 0.
     */
    private int model = 0;
    /**
     * The window passed to adapter.setPageSize. It grows by PAGE_STEP on each pull that finds more
     * messages, and showSession sets it back to PAGE_STEP.
     */
    private int pageSize = PAGE_STEP;

    private TextView titleText;
    private TextView tipsText;
    private TextView tips4Text;
    private TextView goodsText;
    private XNListView listView;
    private FrameLayout guestPopupLayout;
    private FaceRelativeLayout faceLayout;
    private ChatMsgAdapter adapter;
    /**
     * The popup fragment is reused while guestPopupSessionId still equals sessionId. It is rebuilt
     * once the screen has moved to another session.
     */
    private GuestPopupFragmentWindow guestPopup = null;
    private String guestPopupSessionId = null;
    /**
     * The page waiting on a permission request. It is cleared as soon as the result arrives,
     * whether the permissions were granted or not.
     */
    private Class<?> pendingPage = null;

    /**
     * Created with the activity, so posts run on the UI thread. onDestroy removes everything still
     * pending.
     */
    private final Handler handler = new Handler();
    /**
     * Posted by showTip only for passing tips. Every showTip call removes it first, so an old
     * timer cannot hide a newer tip.
     */
    private final Runnable hideTips = new Runnable() {
        @Override
        public void run() {
            tipsText.setVisibility(View.GONE);
        }
    };

    /**
     * Hides the pending-consultation tip; sending a text receives the visitor.
     */
    public static void closeTips4() {
        // Does nothing when no chat screen is open, because onDestroy clears current.
        if (current != null) {
            current.tips4Text.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.xn_activity_chatpage);
        // Set before the views are bound, so closeTips4 reaches this screen from now on.
        current = this;

        titleText = (TextView) findViewById(AppResources.IdRes.xn_chat_title);
        tipsText = (TextView) findViewById(AppResources.IdRes.xn_chat_tips);
        tips4Text = (TextView) findViewById(AppResources.IdRes.xn_chat_tips4);
        goodsText = (TextView) findViewById(AppResources.IdRes.xn_chat_goods);
        listView = (XNListView) findViewById(AppResources.IdRes.xn_chat_list);
        guestPopupLayout = (FrameLayout) findViewById(AppResources.IdRes.xn_chat_guest_popup);
        faceLayout = (FaceRelativeLayout) findViewById(AppResources.IdRes.xn_chat_input);

        findViewById(AppResources.IdRes.sdt_chat_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(AppResources.IdRes.xn_chat_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmEndChat();
            }
        });
        // A pull-down only widens the local page of the session's list. It asks no server for
        // messages.
        listView.setonRefreshListener(new XNListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showOlderMessages();
            }
        });
        // Loads the emoticon data that onSetMsgInEditText uses later to render text into the input
        // field.
        FaceManager.getInstance().load(this);
        showSession(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later calls to getIntent return this newest intent rather than the one
        // that first started the screen.
        setIntent(intent);
        showSession(intent);
    }

    /**
     * Binds the screen to the session the intent names, or to the current one. Without any
     * session there is nothing to show and the screen closes.
     */
    private void showSession(Intent intent) {
        ChatManager manager = ChatManager.getInstance();
        // Without the extra the model comes from ChatManager. For example, no extras while
        // manager.model is 1 gives the agent panel.
        model = intent.getIntExtra("model", manager.model);
        String id = intent.getStringExtra("chatSessionId");
        // An explicit chatSessionId wins over the manager's current session.
        sessionId = id != null ? id : manager.getCurrentSessionId();
        chatData = sessionId == null ? null : manager.sessions.get(sessionId);
        if (chatData == null) {
            Logger.warn("ChatActivity # showSession # no session: " + sessionId);
            finish();
            // Returns right after finish, so nothing below runs with a null chatData.
            return;
        }
        // In the agent's panel the visitor is the user the session was opened for.
        if (model == 1 && chatData.visitorId == null) {
            chatData.visitorId = chatData.settingId;
        }

        // Each binding starts again from a window of 20 rows.
        pageSize = PAGE_STEP;
        // A new adapter for each binding, so a session switch through onNewIntent does not keep
        // the previous session's adapter. Mode 1 is the agent panel and 0 is everything else.
        adapter = new ChatMsgAdapter(this, chatData, model == 1 ? 1 : 0);
        adapter.setPageSize(pageSize);
        if (model == 1) {
            // Only the agent panel reacts to avatar taps, by toggling the visitor popup.
            adapter.setItemClickListener(new ChatMsgAdapter.OnAvatarClickListener() {
                @Override
                public void onAvatarClick() {
                    toggleGuestPopup();
                }
            });
        }
        listView.setAdapter(adapter);
        // A session shown for the first time gets its history from the local database: the core
        // pushes it (mode 0) once the session is set to recover. A session already shown keeps its list.
        if (chatData.messageList.isEmpty()) {
            MessageSender.getInstance().setFlag(sessionId, true);
        }
        // Pull-down is offered only when the list is longer than the window. For example, 45
        // messages with pageSize 20 turns it on, while 20 messages does not.
        listView.setHasMoreStatus(chatData.messageList.size() > pageSize);
        // Selecting the position after the last row scrolls the list to its end.
        listView.setSelection(adapter.getCount());
        // Closes a popup that was left open for a session shown before.
        guestPopupLayout.setVisibility(View.GONE);

        faceLayout.setModel(model);
        faceLayout.setChatData(chatData);
        faceLayout.loadData();
        // The recorder is bound to this sessionId again on every binding, with the input panel's
        // record button.
        VoiceRecorder.getInstance().init(this, faceLayout.recordButton, sessionId);

        updateTitle();
        updateGoods();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens on each resume, not only on create, so the screen takes these slots
        // back every time it returns to the front.
        ChatListener.getInstance().setChatListener(this);
        ChatManager.getInstance().setActivity(this);
        // Marks the session as on screen and resets its unread count to zero while it is in front.
        chatData.visible = true;
        chatData.currentSettingId = sessionId;
        chatData.unreadCount = 0;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        // Saves the typed input and stops any voice playback before the screen leaves the front.
        faceLayout.saveInputState();
        adapter.stopVoice();
        // Cleared so the session is no longer marked as on screen while the screen is paused.
        chatData.visible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending hideTips, so it cannot run against a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        // Clears the static field and the listener only while they still point at this instance,
        // so a newer screen that replaced them keeps them.
        if (current == this) {
            current = null;
        }
        if (ChatListener.getInstance().chatListener == this) {
            ChatListener.getInstance().setChatListener(null);
        }
    }

    private void updateTitle() {
        // The title falls back to settingName unless the visitor is known and has a non-blank
        // name. For example, a userName of "  " keeps settingName.
        String name = chatData.settingName;
        ChatCallback visitor = chatData.visitorId == null ? null : chatData.usersById.get(chatData.visitorId);
        if (visitor != null && visitor.userName != null && visitor.userName.trim().length() != 0) {
            name = visitor.userName;
        }
        titleText.setText(chatData.formatGuestName(model, name));
    }

    private void updateGoods() {
        final ChatGoodsInfo goods = chatData.chatSettings;
        // The goods line is hidden when there is no goods info or its name is null or blank.
        if (goods == null || goods.goodsName == null || goods.goodsName.trim().length() == 0) {
            goodsText.setVisibility(View.GONE);
            return;
        }
        // The format string takes the name, then the price, and a null price becomes an empty
        // string.
        goodsText.setText(String.format(getString(AppResources.StringRes.xn_chat_goods), goods.goodsName,
                goods.goodsPrice == null ? "" : goods.goodsPrice));
        goodsText.setVisibility(View.VISIBLE);
        goodsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing or blank URL makes the tap do nothing. Otherwise the URL opens in
                // XNExplorerActivity.
                if (goods.goodsUrl != null && goods.goodsUrl.trim().length() != 0) {
                    Intent intent = new Intent(ChatActivity.this, XNExplorerActivity.class);
                    intent.putExtra("urlintextmsg", goods.goodsUrl);
                    startActivity(intent);
                }
            }
        });
    }

    private void showTip(String text, boolean forAWhile) {
        // Any pending auto-hide is cancelled first, so a tip meant to stay is not hidden by an
        // older timer.
        handler.removeCallbacks(hideTips);
        // Callers pass null or blank text to hide the tip.
        if (text == null || text.trim().length() == 0) {
            tipsText.setVisibility(View.GONE);
            return;
        }
        tipsText.setText(text);
        tipsText.setVisibility(View.VISIBLE);
        // Tips shown without forAWhile, such as connection loss or a transfer, stay until another
        // showTip call replaces or clears them.
        if (forAWhile) {
            handler.postDelayed(hideTips, TIP_SHOW_MS);
        }
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Pulling the list down shows 20 older messages of the session, as long as there are any.
     */
    private void showOlderMessages() {
        // The row count before the window grows. After growth, selecting the new count minus this
        // value puts the first row from before at the same place. For example, 20 rows before and
        // 40 after selects row 20.
        int shown = adapter.getCount();
        if (chatData.messageList.size() > pageSize) {
            pageSize += PAGE_STEP;
            adapter.setPageSize(pageSize);
            adapter.notifyDataSetChanged();
            listView.setSelection(adapter.getCount() - shown);
        }
        // Checked even when nothing was added, so the list stops offering more once the window
        // covers the whole list. The header is reset after every pull.
        listView.setHasMoreStatus(chatData.messageList.size() > pageSize);
        listView.resetHeader();
    }

    /**
     * A tap on the visitor's avatar opens or closes the visitor's trail and records. The trail is
     * read from the trail server the login named.
     */
    private void toggleGuestPopup() {
        // A second tap only hides the layout and keeps the fragment, so reopening it for the same
        // session reuses the fragment.
        if (guestPopupLayout.getVisibility() == View.VISIBLE) {
            guestPopupLayout.setVisibility(View.GONE);
            return;
        }
        // The fragment is built on the first open, or when the screen has moved to another session
        // since the last one was built.
        if (guestPopup == null || !sessionId.equals(guestPopupSessionId)) {
            // The trail URL goes to the new fragment through SharedState.cachedText, which is set
            // before the fragment is added. It is built from the site id and this visitor's id.
            SharedState.cachedText = AppConfig.trailServer + "/userinfo.php?action=get&siteid="
                    + AppState.getInstance().siteId + "&uid=" + chatData.visitorId;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (guestPopup != null) {
                // The old fragment is detached in the same transaction that adds the new one.
                transaction.detach(guestPopup);
            }
            guestPopup = new GuestPopupFragmentWindow();
            guestPopupSessionId = sessionId;
            transaction.add(AppResources.IdRes.xn_chat_guest_popup, guestPopup).commit();
        }
        guestPopupLayout.setVisibility(View.VISIBLE);
    }

    private void confirmEndChat() {
        new ConfirmDialog(this, AppResources.StyleRes.XNDialog, getString(AppResources.StringRes.xn_chat_end_confirm),
                getString(AppResources.StringRes.xn_confirm), getString(AppResources.StringRes.xn_cancel),
                new ConfirmDialog.ChatDialogListener() {
                    @Override
                    public void onConfirm(String content) {
                        // On confirm, the session id goes to MessageSender.setUid and the session
                        // is marked ended before the screen closes. Cancel does nothing.
                        MessageSender.getInstance().setUid(sessionId);
                        chatData.isEnded = true;
                        finish();
                    }

                    @Override
                    public void onCancel(String content) {
                    }
                }).show();
    }

    /**
     * Camera and video pages need their device permissions first; when they had to be asked for,
     * the page opens once they are granted.
     */
    private void openPage(Class<?> page) {
        // Only the camera and video pages need permissions. Every other page opens at once.
        String[] permissions = null;
        if (page == ShowCameraActivity.class) {
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else if (page == RecordVideoActivity.class) {
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        // A result of 1 from requestPermissions means the request is still waiting, so the page is
        // kept until onRequestPermissionsResult. Any other result opens the page now.
        if (permissions != null && ChatManager.getInstance().requestPermissions(this, REQUEST_PERMISSIONS, permissions) == 1) {
            pendingPage = page;
            return;
        }
        startActivity(new Intent(this, page));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ignores other request codes, and results that arrive with no page waiting.
        if (requestCode != REQUEST_PERMISSIONS || pendingPage == null) {
            return;
        }
        Class<?> page = pendingPage;
        // Cleared before the results are checked, so a denied request cannot open the page later.
        pendingPage = null;
        for (int result : grantResults) {
            // A single denied permission leaves the page closed.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        startActivity(new Intent(this, page));
    }

    // ---- the session's events (EvaluationConfig), from the core's threads ----

    public void onInitResult(String sid, final int status) {
        if (status != 0) {
            // A non-zero status is shown as a toast through onError, which moves to the UI thread
            // itself.
            onError(status);
        }
    }

    public void onLeaveMsgResult(final int result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The leave-message screen's loading dialog is dismissed whatever the result is.
                if (LeaveMsgActivity.createLoadingDialog != null) {
                    LeaveMsgActivity.createLoadingDialog.dismiss();
                    LeaveMsgActivity.createLoadingDialog = null;
                }
                // A result of 1 is success: the leave-message screen closes and a success toast
                // shows. Any other value shows the error toast.
                if (result == 1) {
                    if (LeaveMsgActivity.leaveMsgActivity != null) {
                        LeaveMsgActivity.leaveMsgActivity.finish();
                        LeaveMsgActivity.leaveMsgActivity = null;
                    }
                    showToast(getString(AppResources.StringRes.xn_chat_leavemsg_success));
                } else {
                    showToast(getString(AppResources.StringRes.xnutil_error_30001));
                }
            }
        });
    }

    /**
     * type is the chat's status: 5 while the connection to the chat server is down, 1 while the
     * device has no network (so no connection either).
     */
    public void onConnectResult(String sid, int chatState, final int type, int sessionState) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The status is stored on the session. A tip that stays shows while the status is
                // 5 or 1, and any other value hides the tip.
                chatData.lastStatus = type;
                showTip(type == 5 || type == 1 ? getString(AppResources.StringRes.xnutil_error_10009) : null, false);
            }
        });
    }

    /**
     * userId is the user who is typing.
     */
    public void onUserInputing(String sid, final String userId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The typing tip names the user when the user is known and has a name, and falls
                // back to settingName otherwise. It hides itself after TIP_SHOW_MS.
                String name = chatData.settingName;
                ChatCallback user = userId == null ? null : chatData.usersById.get(userId);
                if (user != null && user.userName != null) {
                    name = user.userName;
                }
                showTip(String.format(getString(AppResources.StringRes.xn_chat_inputting), name), true);
            }
        });
    }

    /**
     * Mode 0 with a list is the session's history and replaces what is shown; otherwise msg is one
     * message, new or a new state of one shown (same msgId).
     */
    public void onChatShowMessage(final String sid, final List<BaseMessage> list, final BaseMessage msg, final int mode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The session is looked up by sid rather than taken from chatData, so messages for
                // sessions not on screen are still stored. An unknown sid is dropped.
                EvaluationConfig data = ChatManager.getInstance().sessions.get(sid);
                if (data == null) {
                    return;
                }
                if (mode == 0 && list != null) {
                    data.messageList.clear();
                    data.messageList.addAll(list);
                } else if (msg != null) {
                    putMessage(data.messageList, msg);
                }
                // Only the session on screen refreshes the list and scrolls it to the end.
                if (data == chatData) {
                    adapter.notifyDataSetChanged();
                    listView.setSelection(adapter.getCount());
                }
            }
        });
    }

    /**
     * Scans the list and replaces the first message whose msgId equals the new message's msgId;
     * otherwise it appends. A message with a null msgId is always appended. For example, a new
     * state of a message already in the list replaces that message where it stands.
     */
    private static void putMessage(List<BaseMessage> messages, BaseMessage msg) {
        for (int i = 0; i < messages.size(); i++) {
            if (msg.msgId != null && msg.msgId.equals(messages.get(i).msgId)) {
                messages.set(i, msg);
                return;
            }
        }
        messages.add(msg);
    }

    /**
     * ChatListener has put the goods info into the session before this arrives.
     */
    public void onGetedGoodsInfo(String json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateGoods();
            }
        });
    }

    public void onUserJoinChat(String sid, final String userId, final ChatCallback user, boolean onStart) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A user that is known is stored under its id before the title and list are
                // refreshed.
                if (user != null) {
                    chatData.usersById.put(userId, user);
                }
                // Any user id without the substring "_ISME9754_T2D_" sets guestStatus to 1. An id
                // containing the substring, or a null id, leaves guestStatus unchanged.
                if (userId != null && !userId.contains("_ISME9754_T2D_")) {
                    chatData.guestStatus = 1;
                }
                updateTitle();
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void onUserLeaveChat(String sid, final String userId, ChatCallback user) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the same id test as a join: such a user leaving sets guestStatus to 0.
                if (userId != null && !userId.contains("_ISME9754_T2D_")) {
                    chatData.guestStatus = 0;
                }
                updateTitle();
            }
        });
    }

    public void onUserInfoChanged(String sid, final String userId, final ChatCallback user) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // New user info replaces the stored entry, so the title and list show it. Null
                // info only refreshes them.
                if (user != null) {
                    chatData.usersById.put(userId, user);
                }
                updateTitle();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * A score means the visitor has evaluated this chat; the function panel then shows it.
     */
    public void onChatSceneChanged(String sid, final EvaluationData data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A score of 0 or less, or null data, leaves the evaluated state as it was.
                if (data != null && data.score > 0) {
                    chatData.evaluated = true;
                    faceLayout.refreshFunctionAdapters();
                }
            }
        });
    }

    public void onError(final int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The error code is looked up as a string in ErrorMessages.
                showToast(ErrorMessages.getInstance().getErrorMessage(String.valueOf(code)));
            }
        });
    }

    /**
     * type is the transfer type and action its result (0 the other side cancelled, 1 and 2 the
     * transfer ended); the transfer tip goes away and the session listener hears of it.
     */
    public void onTransferAction(String sid, final String settingId, String channelId, final int type, final int action,
            final String srcId, String reason, String description, String countDown) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The transfer tip is cleared first, even when no session listener is set.
                showTip(null, false);
                String srcName = AppConfig.getKFId(srcId);
                ActionListener sessionListener = ChatListener.getInstance().sessionListener;
                if (sessionListener == null) {
                    return;
                }
                // A cancel (action 0) is reported as an invitation response. Actions 1 and 2 stop
                // the transfer countdown for settingId and report result 1. Any other action only
                // clears the tip.
                if (action == 0) {
                    sessionListener.onInvitationResponse(settingId, chatData.settingName, action, srcName, type);
                }
                if (action == 1 || action == 2) {
                    AppConfig.cancelTransferCountDown(settingId);
                    sessionListener.onTransferActionResult(1, settingId, chatData.settingName, type, action, srcId, srcName, null);
                }
            }
        });
    }

    // ---- ChatUiCallback, from ChatManager ----

    @Override
    public void onNotifyTransfer(final ChatTarget target) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Names the transferring agent, and falls back to the source id when kefuName is
                // null.
                String from = target.kefuName != null ? target.kefuName : target.srcId;
                showTip(String.format(getString(AppResources.StringRes.xn_chat_transfer_in), from), true);
            }
        });
    }

    /**
     * A page given opens; "invite evaluation" asks the visitor to evaluate, "blacklist" refuses
     * the visitor after a confirmation, and any other function goes to the chat listener.
     */
    @Override
    public void onClickFunctionIcon(String iconId, String label, Class<?> page) {
        // A page, when given, wins over every label check below.
        if (page != null) {
            openPage(page);
            return;
        }
        // Functions are told apart by their localised label text, so the labels have to match
        // these string resources exactly.
        if (label.equals(getString(AppResources.StringRes.xnchatui_function_name_invite_evaluation))) {
            EvaluationMessage request = new EvaluationMessage();
            request.settingType = 51;
            // The request goes out for this screen's sessionId.
            MessageSender.getInstance().setSessionListener(sessionId, request);
        } else if (label.equals(getString(AppResources.StringRes.xnchatui_function_name_blacklist))) {
            new ConfirmDialog(this, AppResources.StyleRes.XNDialog, getString(AppResources.StringRes.xn_chat_blacklist_confirm),
                    getString(AppResources.StringRes.xn_confirm), getString(AppResources.StringRes.xn_cancel),
                    new ConfirmDialog.ChatDialogListener() {
                        @Override
                        public void onConfirm(String content) {
                            // With no session listener set, confirming has no effect.
                            if (ChatListener.getInstance().sessionListener != null) {
                                ChatListener.getInstance().sessionListener.onRefuseVisitor(chatData.settingId, REFUSE_BLACKLIST);
                            }
                        }

                        @Override
                        public void onCancel(String content) {
                        }
                    }).show();
        } else if (ChatListener.getInstance().chatMsgListener != null) {
            ChatListener.getInstance().chatMsgListener.onClickFunctionIcon(chatData.settingId, label);
        }
    }

    @Override
    public void onNotifyReported(final boolean reported, int evaluation) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateTitle();
                // The reported flag is passed on as 1 or 0, together with the current guestStatus.
                if (ChatListener.getInstance().sessionListener != null) {
                    ChatListener.getInstance().sessionListener.onGuestInfoChangedFromTChat(chatData.settingId,
                            chatData.settingName, chatData.guestStatus, reported ? 1 : 0);
                }
            }
        });
    }

    @Override
    public void onNotifyFinishChatWindow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Lets ChatManager close this screen from any thread.
                finish();
            }
        });
    }

    /**
     * Asks the server to transfer this chat (message 60: the transfer type, the target, the
     * reason); the tip shows it until the transfer's result arrives.
     */
    @Override
    public void onSendRequestTransferSession(final int requestTransferType, final String transferTargetID,
            final String transferTargetName, final String transferReason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EvaluationMessage request = new EvaluationMessage();
                // The request carries the transfer type in position, the target id in remark and
                // the reason in evaluateTip.
                request.settingType = 60;
                request.position = requestTransferType;
                request.remark = transferTargetID;
                request.evaluateTip = transferReason;
                MessageSender.getInstance().setSessionListener(sessionId, request);
                // The tip stays, with no auto-hide, until onTransferAction or a countdown result
                // without a timer clears it.
                showTip(getString(AppResources.StringRes.xncustomerui_transfering_tip) + transferTargetName, false);
            }
        });
    }

    @Override
    public void onNotifyPendingConsultation(final VisitorUserInfo userInfo, int dealStatus, String dealUrl, String siteId,
            String kfId, String pendingSessionId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The pending-consultation tip stays until closeTips4 hides it.
                tips4Text.setVisibility(View.VISIBLE);
                if (ChatListener.getInstance().sessionListener != null) {
                    ChatListener.getInstance().sessionListener.onPendingConsultationDealed(userInfo);
                }
            }
        });
    }

    /**
     * The countdown of a transfer of this chat runs in the tip; without one the tip goes away.
     */
    @Override
    public void onSendTransferActionResultStatusToChat(final String settingID, String settingName, int requestTransferType,
            int action, String transferSourceId, String transferSourceName, final TextCountDownTimer countDownTime) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Results for any other session are ignored.
                if (!settingID.equals(chatData.settingId)) {
                    return;
                }
                if (countDownTime == null) {
                    showTip(null, false);
                    return;
                }
                // The timer is handed the tip view, a colour, the transfer label and the seconds
                // suffix, and the tip is then made visible.
                countDownTime.configure(tipsText, getResources().getColor(AppResources.ColorRes.xn_transfer_countdown_color),
                        getString(AppResources.StringRes.xncustomerui_transfering_tip), "s");
                tipsText.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onT2DRegainResult(final boolean isT2DRegain) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A successful regain clears the connection tip. A failure shows the tip and
                // leaves it in place.
                showTip(isT2DRegain ? null : getString(AppResources.StringRes.xnutil_error_10009), false);
            }
        });
    }

    @Override
    public void onSetMsgInEditText(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replaces the input with the message rendered with emoticons, then puts the
                // cursor at its end.
                faceLayout.inputEdit.setText(FaceManager.getInstance().getFaceSpannable(ChatActivity.this, message));
                faceLayout.inputEdit.setSelection(faceLayout.inputEdit.getText().length());
            }
        });
    }

    @Override
    public void onNotityStopVoice() {
        // Runs directly on the caller's thread, unlike the callbacks above.
        adapter.stopVoice();
    }
}
