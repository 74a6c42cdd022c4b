/*
 * Shows an agent's consultation list screen. It inflates a layout, binds the widgets to a shared
 * UIDispatcher that refreshes the list and the network indicators, and loads the login user before
 * starting the chat manager and asking for a transfer. Tapping a list row opens a chat session for
 * that visitor and, one second later, sends the transfer result. The status button toggles a popup
 * that sets the agent online at once, or busy, away or exit after a confirm dialog; each status
 * change is sent to the server and saved locally. From onCreate, and again on each onResume until
 * onStop, the fragment is the force-quit listener and answers a force quit with a dialog.
 */
package cn.xiaoneng.t2dui.consultation;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.xiaoneng.AppResources.DrawableRes;
import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.AppResources.LayoutRes;
import cn.xiaoneng.AppResources.StringRes;
import cn.xiaoneng.AppResources.StyleRes;
import cn.xiaoneng.client.AppState;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.leavemsg.activity.LeaveMsgHandleActivity;
import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.c.util.DensityUtil;
import cn.xiaoneng.c.util.ErrorMessages;
import cn.xiaoneng.c.util.PreferenceStore;
import cn.xiaoneng.t2d.storage.SharedPrefsOperator;
import cn.xiaoneng.t2d.config.GlobalParams;
import cn.xiaoneng.t2d.session.connection.T2DConnectionManager;
import cn.xiaoneng.t2d.user.LoginUser;
import cn.xiaoneng.t2d.user.model.VisitorUserInfo;
import cn.xiaoneng.t2dui.connect.MessageHandler;
import cn.xiaoneng.t2dui.connect.MessageHandler.ForceQuitListener;
import cn.xiaoneng.t2dui.connect.UIDispatcher;
import cn.xiaoneng.t2dui.init.GuestEventManager;
import cn.xiaoneng.t2dui.init.SdkHelper;
import cn.xiaoneng.t2dui.util.AppHelper;
import cn.xiaoneng.tchatui.activity.ChatActivity;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;
import cn.xiaoneng.tchatui.uiview.ConfirmDialog;
import cn.xiaoneng.tchatui.uiview.ConfirmDialog.ChatDialogListener;
import cn.xiaoneng.tchatui.uiview.XNListView;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultationFragment extends BaseFragment implements ForceQuitListener {
    private XNListView messageListView = null;
    private FrameLayout networkStatusLayout = null;
    private ProgressBar loginProgressBar = null;
    private TextView networkStatusText = null;
    /**
     * Guards the one-time capture of the screen size in onActivityCreated. As an instance field,
     * it makes each new fragment instance measure again.
     */
    private Boolean firstLaunch = true;
    private PopupWindow statusPopup;
    private RelativeLayout topLayout;
    private RelativeLayout backLayout = null;
    private LinearLayout onlineItem;
    private LinearLayout busyItem;
    private LinearLayout leaveItem;
    private LinearLayout exitItem;
    private boolean sessionReady = false;
    private int pendingCount = 0;

    // 屏幕的宽度、高度
    private int screenWidth;
    /**
     * screenHeight is read later, when the status popup is first placed.
     */
    private int screenHeight;
    // 状态菜单Popup的纵向偏移量(可见区域顶部，即状态栏高度)
    private int popupOffsetY;

    private ImageView nImageView;
    private TextView nTextView;

    private RelativeLayout statusLayout;

    private Button statusButton;

    public TextView customerTitleView;

    /**
     * Static, so every instance shares one dispatcher. Each releaseResources call replaces it with
     * one bound to the current views, and the list click and scroll handlers read its
     * recentUserList and consultationAdapter. It is null until the first releaseResources call,
     * which is why onResume checks it.
     */
    public static UIDispatcher messageHandler;

    /**
     * Runs when the agent confirms the busy dialog. The button takes the busy look, status 3 is
     * sent through requestUpdateUserInfo as a JSON object with a single status key, and the same
     * value is written to the shared login user and persisted. Cancel changes nothing.
     */
    private ChatDialogListener busyListener = new ChatDialogListener() {

        @Override
        public void onConfirm(String content) {
            statusButton.setBackgroundResource(DrawableRes.busy);
            statusButton.setText(getResources().getString(StringRes.xncustomerui_customer_busy));
            JSONObject changeStatusJo = new JSONObject();
            try {
                changeStatusJo.put("status", 3);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            T2DConnectionManager.getInstance().requestUpdateUserInfo(changeStatusJo.toString());

            /* 将最新的登录状态保存在本地 */
            GlobalParams.loginUser.loginStatus = 3;
            // The in-memory loginStatus is set first, so the copy stored under the current user id
            // carries the new value.
            SharedPrefsOperator.updateLoginUser(getActivity(), GlobalParams.currentUserId, GlobalParams.loginUser);
        }

        @Override
        public void onCancel(String content) {
        }

    };
    /**
     * Same flow as busyListener, but with status 4 and the away look.
     */
    private ChatDialogListener leaveListener = new ChatDialogListener() {

        @Override
        public void onConfirm(String content) {
            statusButton.setBackgroundResource(DrawableRes.leave);
            statusButton.setText(getResources().getString(StringRes.xncustomerui_customer_offline));
            JSONObject changeStatusJo = new JSONObject();
            try {
                changeStatusJo.put("status", 4);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            T2DConnectionManager.getInstance().requestUpdateUserInfo(changeStatusJo.toString());
            // The chat manager is suspended after the status request and before the new state is
            // saved.
            ChatManager.getInstance().suspend();

            /* 将最新的登录状态保存在本地 */
            GlobalParams.loginUser.loginStatus = 4;
            SharedPrefsOperator.updateLoginUser(getActivity(), GlobalParams.currentUserId, GlobalParams.loginUser);
        }

        @Override
        public void onCancel(String content) {
        }

    };

    /**
     * On confirm, removes the currentloginuser entry from the preference store keyed by the
     * current user id. It then closes app resources, runs AppHelper.init again, and finishes the
     * activity, in that order.
     */
    private ChatDialogListener exitListener = new ChatDialogListener() {

        @Override
        public void onConfirm(String content) {
            // clear currentuser infomation
            PreferenceStore ps = new PreferenceStore(AppConfig.application.getApplicationContext(), GlobalParams.currentUserId);
            ps.remove("currentloginuser");

            AppHelper.closeAppResources(8);
            AppHelper.init(AppConfig.application.getApplicationContext());
            getActivity().finish();
        }

        @Override
        public void onCancel(String content) {
        }

    };

    /**
     * Finishes the activity and then ends the whole process with System.exit(0). Cancel does
     * nothing.
     */
    private ChatDialogListener forceQuitListener = new ChatDialogListener() {

        @Override
        public void onConfirm(String content) {
            getActivity().finish();
            System.exit(0);
        }

        @Override
        public void onCancel(String content) {}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this fragment to receive forceQuitResult calls from the MessageHandler
        // singleton. onStop clears the registration.
        MessageHandler.getInstance().setForceQuitListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching to container, because the fragment framework adds the
        // returned view itself.
        return inflater.inflate(LayoutRes.activity_consultation2,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The screen size is read once per instance. releaseResources then runs on every
        // onActivityCreated, because it needs getView(), which exists only after onCreateView.
        if (firstLaunch) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
            firstLaunch = false;
        }
        releaseResources();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Taken again on every return, since onStop gives it up.
        MessageHandler.getInstance().setForceQuitListener(this);
        try {
            Logger.debug("ConsultationFragment # onResume # isForceQuit: " + GlobalParams.isInitialized + "; isUseXPush: " + AppState.isUseXPush);
            // Message 110 goes to whichever dispatcher the static field holds. While that field is
            // still null, nothing is sent.
            if (messageHandler != null)
            	messageHandler.sendEmptyMessage(110);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // Clears the registration so MessageHandler no longer holds this fragment as its listener
        // once it is stopped.
        MessageHandler.getInstance().setForceQuitListener(null);	
    }

    /**
     * Looks up every widget in the inflated view and builds a new UIDispatcher around them. It
     * then loads the login user, starts the chat manager, and attaches the list, status button and
     * leave-message listeners. Each getView() call needs the view to exist, so this runs only from
     * onActivityCreated.
     */
    private void releaseResources() {
        statusButton = (Button) getView().findViewById(
                IdRes.user_status);
        statusLayout = (RelativeLayout) getView().findViewById(
                IdRes.rl_status);
        messageListView = (XNListView) getView().findViewById(
                IdRes.msglist2);
        nImageView = (ImageView) getView().findViewById(
                IdRes.n_image);
        nTextView = (TextView) getView().findViewById(
                IdRes.n_text1_total);
        customerTitleView = (TextView) getView().findViewById(
                IdRes.customer_title_name);
        networkStatusText = (TextView) getView().findViewById(
                IdRes.net_work);
        topLayout = (RelativeLayout) getView().findViewById(
                IdRes.consultation_top_layout);
        networkStatusLayout = (FrameLayout) getView().findViewById(
                IdRes.network_status_layout);
        loginProgressBar = (ProgressBar) getView().findViewById(
                IdRes.login_progress_bar);

        backLayout = (RelativeLayout) getView().findViewById(
                IdRes.consultation_back_layout);

        if (messageListView != null) {
            // 设置默认显示的空View
            messageListView.setEmptyView(getView().findViewById(
                    IdRes.no_data_view));
        }

        // Set messageHandler to refresh UI
        messageHandler = new UIDispatcher(getActivity());
        // Hands the dispatcher the widgets it updates when messages arrive. They must be looked up
        // before this point, or the dispatcher is given whatever findViewById returned, including
        // null.
        messageHandler.setNetworkLayout(networkStatusLayout);
        messageHandler.setNetworkText(networkStatusText);
        messageHandler.setProgressBar(loginProgressBar);
        messageHandler.setLoginButton(statusButton);
        messageHandler.setListView(messageListView);
        
        // The progress bar is made visible when getNetworkType returns 0, before any login work
        // starts.
        if (AppConfig.getNetworkType(getActivity().getApplicationContext()) == 0) {
            loginProgressBar.setVisibility(View.VISIBLE);
        }

        try {

            // The login user is loaded from local preferences only when none is in memory. If it
            // is still null, reading loginStatus throws and the catch prints it. The chat manager
            // start-up is then skipped, but the listeners below are still attached.
            if (GlobalParams.loginUser == null) {
                GlobalParams.loginUser = LoginUser.getLoginUserFromLocal(
                        getActivity().getApplicationContext(),
                        getResources().getString(StringRes.xn_sharepreference_name));
            }
            AppHelper.changeCustomerStatus(statusButton, GlobalParams.loginUser.loginStatus);
            // The chat manager is initialised for the user's site before requestTransfer, which
            // uses the same singleton and the user's currentUserInfo.
            ChatManager.getInstance()
                    .init(AppConfig.application,
                            GlobalParams.loginUser.siteId,
                            "AndroidAPP", 1, 0);
            ChatManager.getInstance().requestTransfer(
                    GlobalParams.loginUser.currentUserInfo, null, 0);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (messageListView != null) {
            // messageListView相应点击事件
            messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                                long id) {

                            Logger.debug("ConsultationActivity # messageListView # onItemClickListener # position: " + position);
                            try {
                                // 列表带有页头，位置需减一; the rows are this fragment's dispatcher list
                                final VisitorUserInfo recentlyList = (VisitorUserInfo) messageHandler.recentUserList.get(position - 1);
                                // Subtracting one maps the list position to the dispatcher list
                                // index, for example tapping position 1 reads index 0.
                                if (recentlyList != null) {
                                    final String userId = recentlyList.getUserID();
                                    String siteId = recentlyList.getUserName();

                                    // 访客进入事件
                                    if (GuestEventManager.getInstance().getListener() != null) {
                                        // Tells the host's guest listener, if any, before the
                                        // session starts. The value passed as siteId is the row's
                                        // getUserName().
                                        GuestEventManager.getInstance().getListener().onGuestComingIndication(true, userId, siteId);
                                    }

                                    // Order of work for a tapped row: start the session, send
                                    // event 102 with the row's status and visit and page counts,
                                    // post message 117 with the user id to the dispatcher, and
                                    // finally, one second later, send the transfer result.
                                    ChatManager.getInstance().startSession(
                                            AppConfig.application, userId,
                                            recentlyList.getUserName(),
                                            null, null, null, false);

                                    ChatManager.getInstance().handleEvent(
                                            102,
                                            userId, null, null, null,
                                            recentlyList.getStatus(),
                                            recentlyList.getVisitCount(),
                                            recentlyList.getPageCount());

                                    if (messageHandler != null) {
                                        messageHandler
                                                .sendMessage(Message
                                                        .obtain(messageHandler,
                                                                117,
                                                                userId));
                                    }
                                    // new Handler() binds to the looper of the click callback's
                                    // thread, the main thread, so the runnable runs there after
                                    // the 1000 ms delay. userId and recentlyList are final, so the
                                    // runnable uses the row tapped at that moment.
                                    Handler handler = new Handler();
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            ChatManager.getInstance().sendTransferActionResult(userId,
                                                    recentlyList.getUserName(), recentlyList.getQueuePosition(),
                                                    recentlyList.getQueueTotal(),
                                                    recentlyList.getLastMessage(),
                                                    recentlyList.getVisitorNote(),
                                                    recentlyList.getVisitorDetail());
                                        }
                                    };
                                    handler.postDelayed(runnable, 1000);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

            );

            // Marks the adapter as scrolling on touch scroll and fling, and as not scrolling when
            // the list goes idle.
            messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

                            try {
                                // The visible range is read only once the list is idle, for
                                // example rows 4 to 11 after a fling. It is handed to the adapter,
                                // and notifyDataSetChanged then redraws those rows.
                                int start = messageListView.getFirstVisiblePosition();
                                int end = messageListView.getLastVisiblePosition();
                                if (messageHandler.consultationAdapter != null) {
                                    messageHandler.consultationAdapter.setScrolling(false);
                                    messageHandler.consultationAdapter.setFirstVisiblePosition(start);
                                    messageHandler.consultationAdapter.setLastVisiblePosition(end);
                                    messageHandler.consultationAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

                            try {
                                if (messageHandler.consultationAdapter != null) {
                                    messageHandler.consultationAdapter.setScrolling(true);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;

                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

                            try {
                                if (messageHandler.consultationAdapter != null) {
                                    messageHandler.consultationAdapter.setScrolling(true);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {

                    // Reports the first visible row to XNListView on every scroll callback, not
                    // only when scrolling stops.
                    messageListView.setFirstItemIndex(firstVisibleItem);
                }
            });
        }

        if (statusButton != null) {
            // Customer status change listener
            statusButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // popupOffsetY stays 0 until measured, so the visible frame's top is read on
                    // the first click and reused after that. getWindowVisibleDisplayFrame
                    // overwrites the whole rect, so only rect.top is kept.
                    if (popupOffsetY == 0) {
                        Rect rect = new Rect();
                        rect.set(0, 0, 0, screenHeight / 24);
                        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                        popupOffsetY = rect.top;
                    }
                    // The button toggles the popup: a null popup is built and shown, and an open
                    // one is dismissed and dropped. The popup's dismiss listener also nulls the
                    // field, so a popup closed by an outside touch is built fresh on the next
                    // click.
                    if (statusPopup == null) {
                        showStatusMenu(v);
                    } else {
                        statusPopup.dismiss();
                        statusPopup = null;
                    }
                }
            });
        }

        if (statusLayout != null) {
            // 打开留言处理界面
            statusLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), LeaveMsgHandleActivity.class));
                }
            });
        }
    }

    /**
     * Builds a new popup with four rows each time it opens. Online applies at once. Busy, away and
     * exit each open a ConfirmDialog on the fragment's context field and close the popup; the real
     * change happens only in the matching listener's onConfirm.
     */
    private void showStatusMenu(View v) {
        // The texts are read up front into final locals so the row click listeners can capture
        // them.
        final String busyText = getActivity().getApplicationContext().getResources().getString(
                StringRes.change_login_status_to_busy);
        final String leaveText = getActivity().getApplicationContext().getResources().getString(
                StringRes.change_login_status_to_leave);
        final String exitText = getActivity().getApplicationContext().getResources().getString(
                StringRes.quit);
        final String okText = getActivity().getApplicationContext().getResources().getString(
                StringRes.ok_str);
        final String cancelText = getActivity().getApplicationContext().getResources().getString(
                StringRes.cancel_str);

        // 加载popup的布局
        View view = View.inflate(getActivity(), LayoutRes.pop_window,
                null);
        onlineItem = (LinearLayout) view.findViewById(IdRes.ll_online);
        busyItem = (LinearLayout) view.findViewById(IdRes.ll_busy);
        leaveItem = (LinearLayout) view.findViewById(IdRes.ll_leave);
        exitItem = (LinearLayout) view.findViewById(IdRes.ll_exit);
        onlineItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Online needs no confirmation: status 1 is sent, set on the login user and
                // persisted, the same way the busy and away listeners do it.
                statusPopup.dismiss();
                statusButton.setBackgroundResource(DrawableRes.online);
                statusButton.setText(getResources().getString(StringRes.xncustomerui_customer_online));
                JSONObject changeStatusJo = new JSONObject();
                try {
                    changeStatusJo.put("status", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                T2DConnectionManager.getInstance().requestUpdateUserInfo(changeStatusJo.toString());
                
                /* 将最新的登录状态保存在本地 */
                GlobalParams.loginUser.loginStatus = 1;
                SharedPrefsOperator.updateLoginUser(getActivity(), GlobalParams.currentUserId, GlobalParams.loginUser);
            }

        });
        busyItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is shown before the popup is dismissed, and the popup's dismiss
                // listener then sets statusPopup to null.
                new ConfirmDialog(context, StyleRes.XNDialog,
                        busyText, okText, cancelText, busyListener).show();
                statusPopup.dismiss();
            }
        });
        leaveItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new ConfirmDialog(context, StyleRes.XNDialog,
                        leaveText, okText, cancelText, leaveListener).show();
                statusPopup.dismiss();
            }
        });
        exitItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new ConfirmDialog(context, StyleRes.XNDialog,
                        exitText, okText, cancelText, exitListener).show();
                statusPopup.dismiss();
            }
        });

        // 获取控件在屏幕上的位置
        int[] pos = new int[2];
        v.getLocationOnScreen(pos);

        float density = context.getResources().getDisplayMetrics().density;

        statusPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable together with setFocusable(true) lets the popup take focus and
        // close on a back press or an outside touch.
        statusPopup.setBackgroundDrawable(new BitmapDrawable());
        statusPopup.setFocusable(true);

        // 设置popup消失时onDismissListener
        statusPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                statusPopup = null;
            }
        });

        statusPopup.update();
        // Placed 12 dp in from the right edge and just below the top bar. For example, with a 144
        // px bar and a popupOffsetY of 72 px, the popup's top sits at y = 216.
        statusPopup.showAtLocation(v, Gravity.RIGHT | Gravity.TOP, DensityUtil.dpToPx(getActivity(), 12.0F),
                topLayout.getHeight() + popupOffsetY);
    }

    @Override
    public void forceQuitResult(final String failedReasonID) {
        try {
            Logger.debug("ConsultationFragment # forceQuitResult # failedReasonID: " + failedReasonID);
            if ((getActivity() != null) && (!getActivity().isFinishing())) {

                // 强踢事件
                if (GuestEventManager.getInstance().getListener() != null) {
                    GuestEventManager.getInstance().getListener().onForceQuitInSdk(0);
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showForceQuitDialog(failedReasonID);
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The message text comes from ErrorMessages for the reason id. Only reason 10005 gets a
     * relogin second button; for any other id the cancel text passed is null.
     */
    private void showForceQuitDialog(final String failedReasonID) {
        try {
            Logger.debug("ConsultationFragment # showForceQuitTip # failedReasonID: " + failedReasonID);
            final boolean isRelogin = "10005".equals(failedReasonID);
            final String mQuitString = ErrorMessages.getInstance().getErrorMessage(failedReasonID);
            String mOkString = getResources().getString(StringRes.xnchatui_ok_tip);
            String mCancelString = isRelogin ? getResources().getString(StringRes.xncustomerui_relogin) : null;

            ConfirmDialog dialog = new ConfirmDialog(getActivity(),
                    StyleRes.XNDialog, mQuitString, mOkString, mCancelString, new ChatDialogListener() {

                // Cancel is the relogin button. It clears isInitialized and, for reason 10005,
                // turns off autoLogin, shows a loading indicator and logs in again with the stored
                // site id, guest name and mobile.
                @Override
                public void onCancel(String content) {
                    GlobalParams.isInitialized = false;
                    if (isRelogin) {
                        GlobalParams.autoLogin = false;
                        AppHelper.showLoading(getActivity(),
                                getActivity().getApplicationContext().getResources().getString(StringRes.logining));
                        SdkHelper.getInstance().login(GlobalParams.loginUser.siteId,
                                GlobalParams.loginUser.guestName, GlobalParams.loginUser.mobile, null);
                    }
                }

                @Override
                public void onConfirm(String content) {
                    GlobalParams.isInitialized = false;
                    // 事件调用
                    boolean isQuit = true;
                    // The host listener can keep the activity open: onForceQuitInSdk(1) returning
                    // true makes isQuit false. With no listener, isQuit stays true and the
                    // activity finishes unless it is already finishing.
                    if (GuestEventManager.getInstance().getListener() != null) {
                        isQuit = !GuestEventManager.getInstance().getListener().onForceQuitInSdk(1);
                    }
                    if (isQuit && !getActivity().isFinishing()) {
                        getActivity().finish();
                    }
                }

            });
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
