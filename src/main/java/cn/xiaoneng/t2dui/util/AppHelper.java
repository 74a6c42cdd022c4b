/*
 * Holds the app-wide mutable state as public static fields (status codes, counters, flags, the
 * shared loading dialog), plus helpers that act on the T2D session. One group of helpers tears
 * down the chat, T2D connection, push and message managers when the app closes. Others read the
 * raw XML config into GlobalParams and rebuild the cached LoginUser from preferences. The rest
 * show and hide one shared loading dialog and update a status button while saving the new login
 * status. loadT2DConfig should run before loadCurrentUser, because GlobalParams.unreadTotal picks
 * the credential branch there and is copied into maxConnections.
 */
package cn.xiaoneng.t2dui.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.client.AppState;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.c.util.Md5Util;
import cn.xiaoneng.c.util.PreferenceStore;
import cn.xiaoneng.leavemsg.activity.LeaveMsgHandleActivity;
import cn.xiaoneng.mqtt.MqttConnectionManager;
import cn.xiaoneng.t2d.storage.SharedPrefsOperator;
import cn.xiaoneng.t2d.config.GlobalParams;
import cn.xiaoneng.t2d.login.PasswordEncoder;
import cn.xiaoneng.t2d.parse.XmlParser;
import cn.xiaoneng.t2d.session.connection.T2DConnectionManager;
import cn.xiaoneng.t2d.user.LoginUser;
import cn.xiaoneng.t2dui.activity.BaseActivity;
import cn.xiaoneng.t2dui.activity.ConsultationActivity;
import cn.xiaoneng.t2dui.activity.ScreenNotificationActivity;
import cn.xiaoneng.t2dui.connect.MessageHandler;
import cn.xiaoneng.t2dui.consultation.ConsultationFragment;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;
import cn.xiaoneng.xpush.PushManager;
import cn.xiaoneng.xpush.notification.NotificationHelper;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AppHelper {
    public static int maxMessageLength = 0;
    public static int pageSize = 0;
    public static String pendingMessage = "";
    public static int lastErrorCode = -1;
    public static int lastRequestCode = -1;
    public static int lastResultCode = -1;

    public static boolean isReconnecting = false;

    public static int retryCount = 0;
    public static int connectionPaused = 0;
    public static int pendingStatus = 0;
    /**
     * The values 1, 3 and 4 equal the literal cases that changeCustomerStatus handles. That method
     * uses the literals, not these fields.
     */
    public static int statusOffline = 5;
    public static int statusOnline = 1;
    public static int messageCount = 0;
    public static int lastOnlineStatus = 0;
    public static String serverUrl = "tcp://203.0.113.17:1883";
    public static int lastCustomerStatus = -1;
    public static int lastPollState = -1;
    public static int lastSyncState = -1;
    public static int visitorStatus = 0;
    public static int chatStatus = 0;
    public static int queueStatus = -1;

    public static int loginErrorCode = -1;
    public static int defaultStatus = 1;
    public static int retryDelay = 0;
    /**
     * Each showLoading call overwrites this field, so hideLoading only acts on the dialog created
     * most recently.
     */
    public static Dialog loadingDialog = null;
    public static int reconnectCount = 0;

    public static boolean isLoginPending = false;
    public static boolean isExiting = false;
    public static int maxRetries = 100;

    public static boolean isInForeground = false;
    public static Handler mainHandler = null;
    public static String sdkVersion = "3.2.1407010001";

    public static int statusAway = 2;
    public static int statusBusy = 3;
    public static int statusInvisible = 6;
    public static int statusLeave = 4;
    public static int statusStealth = 7;
    public static String backupServerUrl = "tcp://203.0.113.17:1883";
    public static int activeSessionId = -1;

    public static String ellipsisShort = "..";
    public static String ellipsisLong = "...";
    public static int sessionType = 1;
    public static int uploadProgress = -1;

    public static boolean soundEnabled = true;
    public static boolean vibrateEnabled = false;
    public static boolean notifyEnabled = true;

    public static int unreadCount = 0;

    public static boolean isDebugMode = false;
    public static int logLevel = -1;

    public static boolean isConnected = false;
    public static boolean hasNewMessage = false;

    /**
     * 关闭应用时释放资源
     *
     * @param location 调用位置
     */
    public static void closeAppResources(int location) {
        // The running and network flags are cleared first, then notifications, push, chat, the T2D
        // connection, the message handler and MQTT are torn down. One try covers every step, so an
        // exception in any call skips all later steps, including clearing the recent user lists.
        try {
            Logger.debug("trace001,XNData # closeAppResource # in,location=" + location);
            AppState.running = false;
            GlobalParams.networkReady = false;
            NotificationHelper.clearNotifications();
            PushManager.close(AppConfig.application);
            ChatManager.getInstance().suspend();
            T2DConnectionManager.getInstance().destroy();
            MessageHandler.getInstance().release();
            MqttConnectionManager.destroyInstance();
            if (ConsultationActivity.consultationDispatcher != null) {
                ConsultationActivity.consultationDispatcher.recentUserList = null;
            }
            if (ConsultationFragment.messageHandler != null) {
                ConsultationFragment.messageHandler.recentUserList = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearAppResources() {
        // This is a lighter teardown than closeAppResources. It closes the T2D connection rather
        // than destroying it, and leaves AppState.running, notifications, push and MQTT untouched.
        try {
            Logger.debug("XNData # clearAppResource # in");
            GlobalParams.networkReady = false;
            ChatManager.getInstance().suspend();
            T2DConnectionManager.getInstance().close();
            MessageHandler.getInstance().release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取T2D配置文件参数信息
     */
    public static void loadT2DConfig(Context context) {
        try {
            // The raw resource is parsed under the "config" element into a string map, and the
            // cast to HashMap is unchecked.
            HashMap<String, String> t2dConfig = (HashMap<String, String>) XmlParser.readXmlToMap(context.getResources().openRawResource(AppResources.RawRes.t2dconfig), "config");
            // Integer.valueOf throws NumberFormatException when the "encryption" entry is missing
            // or not numeric. The catch then skips every assignment after this one, so those
            // GlobalParams fields keep their earlier values.
            GlobalParams.unreadTotal = Integer.valueOf(t2dConfig.get("encryption"));
            GlobalParams.customerId = t2dConfig.get("flashServerURL");
            GlobalParams.customerName = t2dConfig.get("updateurl");
            GlobalParams.customerIcon = t2dConfig.get("versionLable");
            GlobalParams.token = t2dConfig.get("versionNumber");
            GlobalParams.lastMessage = t2dConfig.get("imageuploadfilename");

            Logger.debug("XNData # getT2DConfig # ENCRYPTION: " + GlobalParams.unreadTotal + "; FLASH_SERVER_URL: " + GlobalParams.customerId + "; UPDATE_URL: " + GlobalParams.customerName + "; IMAGE_UPLOAD_FILE_NAME: " + GlobalParams.lastMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static LoginUser loadCurrentUser() {
        // The preferences are scoped by GlobalParams.currentUserId. Without a cached
        // "currentloginuser" entry the method returns null without parsing anything.
        PreferenceStore preference = new PreferenceStore(AppConfig.application, GlobalParams.currentUserId);
        if (!preference.hasKey("currentloginuser"))
            return null;

        String cachedUserJson = preference.getStringOrNull("currentloginuser");
        try {
            JSONObject jsonObject = new JSONObject(cachedUserJson);
            // Only the first key of the stored object is read, and its value is taken as the user
            // record. An empty object falls through to the final return null.
            Iterator<String> iterator = jsonObject.keys();
            Logger.debug("trace001,服务器地址jsonObject loaded");
            if (iterator.hasNext()) {
                LoginUser loadUser = new LoginUser();
                // A value that is not a JSONObject throws ClassCastException here. It is caught
                // below and the method returns null.
                JSONObject userObject = (JSONObject) jsonObject.get(iterator.next());
                // getString and getInt throw JSONException when "siteid", "pureuserid", "pwd",
                // "isremember" or "usericon" is missing, and that makes the whole load return
                // null. The opt calls fall back to their defaults instead.
                String siteId = userObject.getString("siteid");
                String guestName = userObject.getString("pureuserid");
                String guestIcon = userObject.optString("originaluserid", "");
                String password = userObject.getString("pwd");

                loadUser.siteId = siteId;
                loadUser.guestName = guestName;
                loadUser.guestIcon = guestIcon;
                // The composite id is plain concatenation: siteId "s1" and guestName "g" give
                // "s1_ISME9754_T2D_g".
                loadUser.currentUserInfo = siteId + "_ISME9754_T2D_" + guestName;
                loadUser.mobile = password;
                loadUser.retryDelay = userObject.getInt("isremember");
                loadUser.realName = userObject.getString("usericon");
                // The current time in milliseconds is written as a fresh string on every load.
                loadUser.authToken = String.valueOf(System.currentTimeMillis());
                loadUser.maxConnections = GlobalParams.unreadTotal;
                // If the "loginstatus" key is absent, the value LoginUser already holds is kept.
                loadUser.loginStatus = userObject.optInt("loginstatus", loadUser.loginStatus);
                // The same machine id as at login: SdkHelper.init stores it in these preferences.
                loadUser.machineId = preference.getStringOrNull("machineid");

                // When unreadTotal is 0, email holds the MD5 of currentUserInfo + password +
                // machineId, and a null machineId is concatenated as the text "null". When it is
                // 1, PasswordEncoder builds the value. Any other value leaves email unset.
                if (GlobalParams.unreadTotal == 0) {
                    loadUser.email = Md5Util.md5(loadUser.currentUserInfo + password + loadUser.machineId);
                } else if (GlobalParams.unreadTotal == 1) {
                    String encryptedPassword = PasswordEncoder.encryptPassword(password, loadUser.guestName, loadUser.siteId, loadUser.machineId);
                    loadUser.email = encryptedPassword;
                }

                //设置登录用户的服务器地址
                String serverStrJson = userObject.optString("server");
                if (null != serverStrJson && !"".equals(serverStrJson.trim())) {
                    JSONObject jsonServer = new JSONObject(serverStrJson);
                    loadUser.t2dServer = jsonServer.optString("t2dserver");
                    loadUser.tchatServer = jsonServer.optString("tchatserver");
                    loadUser.fileServer = jsonServer.optString("crmserver");
                    loadUser.uploadServer = jsonServer.optString("managerserver");
                    loadUser.avatarServer = jsonServer.optString("fileserver");
                    loadUser.pushServer = jsonServer.optString("trailserver");
                    loadUser.companyName = jsonServer.optString("t2dstatus");
                    loadUser.logServer = jsonServer.optString("xpushimserver");
                    loadUser.siteKey = jsonServer.optString("xpushthirdpushserver");

                    // As a side effect, the trail server is also copied into the global AppConfig.
                    AppConfig.trailServer = jsonServer.optString("trailserver");
                }
                return loadUser;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(e.toString());
            return null;
        }
        return null;
    }

    /**
     * 判断当前屏幕是否点亮
     *
     * @return boolean
     */
    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;
        // PowerManager.isInteractive exists from API 20 on. Older devices use isScreenOn.
        if (Build.VERSION.SDK_INT < 20) {
            isScreenOn = powerManager.isScreenOn();
        } else {
            isScreenOn = powerManager.isInteractive();
        }
        Logger.log("XNData # isScreenOn # isScreenOn: " + isScreenOn);

        return isScreenOn;
    }

    public static void showLoading(Context context, String msg) {
        // createLoadingDialog returns null on any failure. In that case nothing is shown, but
        // loadingRequested is still cleared.
        loadingDialog = createLoadingDialog(context, msg);
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        AppState.loadingRequested = false;
    }

    public static void hideLoading() {
        try {
            // Any exception thrown by dismiss is ignored, so this call never fails.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    private static Dialog createLoadingDialog(Context context, String msg) {
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflating with a null root leaves the layout without parent params. The pb_login
            // container is then passed to setContentView with explicit MATCH_PARENT params.
            View v = inflater.inflate(AppResources.LayoutRes.activity_my_pg_bar, null);
            LinearLayout layout = v.findViewById(AppResources.IdRes.pb_login);
            ImageView spaceshipImage = v.findViewById(AppResources.IdRes.img);
            TextView tipTextView = v.findViewById(AppResources.IdRes.tipTextView);

            Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, AppResources.AnimRes.loading_animation);
            // The animation starts on the image before the dialog is shown, so it is already
            // running when the dialog appears.
            spaceshipImage.startAnimation(hyperspaceJumpAnimation);
            tipTextView.setText(msg);
            Dialog dialog = new Dialog(context, AppResources.StyleRes.activity_my_pg_bar);
            // Because the dialog can't be cancelled, back presses don't close it. Only hideLoading
            // dismisses it.
            dialog.setCancelable(false);
            dialog.setContentView(layout, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void changeCustomerStatus(Button imgView, int status) {
        Logger.debug("XNData # changeCustomerStatus # imgView: " + imgView + "; status: " + status);
        if (imgView == null) {
            return;
        }

        try {
            // Status 1 shows online, 3 shows busy, and 4 suspends the ChatManager and shows the
            // offline text. Any other value returns before anything is saved.
            switch (status) {
                case 1:
                    imgView.setBackgroundResource(AppResources.DrawableRes.online);
                    imgView.setText(AppConfig.application.getResources().getString(AppResources.StringRes.xncustomerui_customer_online));
                    break;
                case 3:
                    imgView.setBackgroundResource(AppResources.DrawableRes.busy);
                    imgView.setText(AppConfig.application.getResources().getString(AppResources.StringRes.xncustomerui_customer_busy));
                    break;
                case 4:
                    ChatManager.getInstance().suspend();
                    imgView.setBackgroundResource(AppResources.DrawableRes.leave);
                    imgView.setText(AppConfig.application.getResources().getString(AppResources.StringRes.xncustomerui_customer_offline));
                    break;
                default:
                    return;
            }
            JSONObject params = new JSONObject();//将在线状态保存至LoginUser中保存
            try {
                params.put("status", status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The status is stored in the in-memory loginUser and then written to preferences. If
            // loginUser is null, the exception is caught after the button has already changed and
            // nothing is saved.
            GlobalParams.loginUser.loginStatus = status;
            SharedPrefsOperator.updateLoginUser(AppConfig.application, GlobalParams.currentUserId, GlobalParams.loginUser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String baseActivityName = BaseActivity.class.getName();
    public static String consultationActivityName = ConsultationActivity.class.getName();
    public static String leaveMsgActivityName = LeaveMsgHandleActivity.class.getName();
    public static String screenNotificationActivityName = ScreenNotificationActivity.class.getName();

    public static long lastUpdateTime = 0;

    public static Runnable pendingTask = null;

    public static void init(Context context) {

    }
}
