/*
 * Static hub that fetches the visitor leave-message list over HTTP, has LeaveMsgParser split it
 * into all, unread and read lists, and pushes each list and its size to the registered listeners.
 * refresh builds the list URL from GlobalParams.referrerUrl. When that is unset and the network
 * type is non-zero, it first fetches the server list through urlHandler, stores the manage server
 * as referrerUrl, and only then requests the list. sendReply posts a note, email or other action
 * to a domain read from shared preferences, then refreshes. Both static handlers are created with
 * Handler(), so they bind to the Looper of the thread that first loads the class.
 */
package cn.xiaoneng.leavemsg.data;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.client.AppState;
import cn.xiaoneng.leavemsg.LeaveMsgInfo;
import cn.xiaoneng.leavemsg.activity.LeaveMsgOverActivity;
import cn.xiaoneng.leavemsg.activity.LeaveMsgWaitActivity;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.c.util.HttpSender;
import cn.xiaoneng.c.util.ProgressTask;
import cn.xiaoneng.t2d.config.GlobalParams;
import cn.xiaoneng.t2d.storage.SharedPrefsOperator;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LeaveMsgManager {
  /** 访客留言数量监听 */
  private static LeaveMsgCountListener countListener;

  /** 留言监听-全部 */
  private static LeaveMsgListListener allMessagesListener;

  /** 留言监听-未读 */
  private static LeaveMsgListListener unreadMessagesListener;

  /** 留言监听-已读 */
  private static LeaveMsgListListener readMessagesListener;

  /**
   * Shared result lists that are cleared and refilled on each list response; listeners receive
   * these same instances, so their contents change on the next refresh.
   */
  private static List<LeaveMsgInfo> allMessages = new ArrayList<>();
  private static List<LeaveMsgInfo> unreadMessages = new ArrayList<>();
  private static List<LeaveMsgInfo> readMessages = new ArrayList<>();

  /**
   * Handles list responses, with what 10 carrying the raw JSON text in obj. A count for a category
   * is reported only when that category's list listener is also set.
   */
  private static Handler resultHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      Logger.info("留言信息", "msg.obj.toString()=" + msg.obj.toString());
      if (msg.what == 10) {
        if (msg.obj == null || msg.obj.toString() == null) return;

        // Clearing must come first because the parser only appends. If the response fails to parse
        // or its result is not 1, the lists stay empty and listeners still get empty lists.
        allMessages.clear();
        unreadMessages.clear();
        readMessages.clear();

        LeaveMsgParser.parse(msg.obj.toString(), allMessages, unreadMessages, readMessages);

        // Example: 5 entries of which 2 have isread "0" give counts 5 for type 0, 2 for type 1 and
        // 3 for type 2.
        final int totalSize = allMessages.size();
        if (allMessagesListener != null) {
          allMessagesListener.onMessages(1, allMessages);
          if (countListener != null) {
            countListener.onLeaveMsgCount(0, totalSize); //0全部
          }
        }

        final int unReadSize = unreadMessages.size();
        if (unreadMessagesListener != null) {
          unreadMessagesListener.onMessages(2, unreadMessages);
          if (countListener != null) {
            countListener.onLeaveMsgCount(1, unReadSize);//1未读
          }
        }

        final int readSize = readMessages.size();
        if (readMessagesListener != null) {
          readMessagesListener.onMessages(3, readMessages);
          if (countListener != null) {
            countListener.onLeaveMsgCount(2, readSize);//2已读
          }
        }
      }
    }
  };

  /**
   * Handles the server-list response that buildListUrl requests when referrerUrl is unset. It
   * stores the fetched server info, adopts its manage server as referrerUrl, and then issues the
   * list request that refresh could not make.
   */
  private static Handler urlHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      if (msg.what == 10) {
        String json = msg.obj.toString();
        if (json == null || json.trim().length() == 0) {
          return;
        }

        AppState.getInstance().serverInfo = AppState.getInstance().fetchServers(GlobalParams.loginUser.siteId, json);
        GlobalParams.referrerUrl = AppState.getInstance().serverInfo.manageServer;
        // Returns null here only if referrerUrl is still null after taking manageServer.
        String leaveMsgInfoURL = buildListUrl();
        if (leaveMsgInfoURL == null) return;
        Logger.info("留言信息", "leaveMsgInfoURL=" + withoutQuery(leaveMsgInfoURL));

        HttpSender.getInstance().get(new ProgressTask(resultHandler), leaveMsgInfoURL, resultHandler);
      }
    }
  };

  /**
   * Unlike setListeners, a null argument here clears the count listener.
   */
  public static void setCountListener(LeaveMsgCountListener countListener) {
    LeaveMsgManager.countListener = countListener;
  }

  /**
   * A null argument leaves that category's current listener in place, so list listeners can be
   * replaced but not removed through this method.
   */
  public static void setListeners(LeaveMsgListListener allListener, LeaveMsgListListener unreadListener, LeaveMsgListListener readListener) {
    if (allListener != null) {
      allMessagesListener = allListener;
    }

    if (unreadListener != null) {
      unreadMessagesListener = unreadListener;
    }

    if (readListener != null) {
      readMessagesListener = readListener;
    }
  }

  public static void openDetail(final Context context, LeaveMsgInfo info) {
    if (info == null) return;
    // isRead "0" (unread) opens the wait screen and any other value opens the over screen; both
    // receive info under the "leavemsginfo" extra.
    if (info.getIsRead().equals("0")) {
      Intent intent = new Intent(context, LeaveMsgWaitActivity.class);
      intent.putExtra("leavemsginfo", info);
      context.startActivity(intent);
    } else {
      Intent intent = new Intent(context, LeaveMsgOverActivity.class);
      intent.putExtra("leavemsginfo", info);
      context.startActivity(intent);
    }
  }

  /**
   * Sends the list request only when buildListUrl yields a URL. Otherwise the request is either
   * dropped (no network) or made later by urlHandler once the server list arrives.
   */
  public static void refresh(Context context) {
    String leaveMsgInfoURL = buildListUrl();
    if (leaveMsgInfoURL == null) return;
    Logger.info("留言信息", "leaveMsgInfoURL=" + withoutQuery(leaveMsgInfoURL));
    HttpSender.getInstance().get(new ProgressTask(resultHandler), leaveMsgInfoURL, resultHandler);
  }

  /**
   * Returns null in two cases: when network type is 0, and when it has just started the
   * server-list fetch. The list query asks for page 1 with up to 100 entries and a fixed type=2,
   * and the current millisecond timestamp makes each URL differ.
   */
  private static String buildListUrl() {
    Log.i("managerservertest", "UpdateLeaveMsgInfo # getLeaveMsgInfoURL # manager server: " + GlobalParams.referrerUrl);
    if (GlobalParams.referrerUrl == null) {
      if (AppState.getInstance().getNetType() == 0) {
        return null;
      } else {
        HttpSender.getInstance().get(new ProgressTask(urlHandler), AppState.getInstance().getFlashServerUrl(GlobalParams.loginUser.siteId), urlHandler);
        return null;
      }
    }

    return GlobalParams.referrerUrl + "api.php?m=API&a=getLeaveMessage"
      + "&timeStamp=" + System.currentTimeMillis() + "&siteid=" + GlobalParams.loginUser.siteId
      + "&userid=" + GlobalParams.loginUser.currentUserInfo + "&token=" + GlobalParams.loginUser.sessionKey + "&type=2&page=1&count=100";
  }

  /**
   * Posts one handling action per msgDealWayType (0 note, 1 email, 2 rests) and refreshes the list
   * on both what 10 and what 50. The handler captures context, so it is used for the refresh and
   * the failure toast.
   */
  public static void sendReply(final Context context, LeaveMsgInfo info, final int msgDealWayType) {
    Handler handler = new Handler() {

      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Logger.info("上传处理", "msg.obj=" + msg.obj);
        switch (msg.what) {
          case 10: {
            // The refresh runs before the body is checked, so the list reloads even when the reply
            // response is empty or not JSON.
            refresh(context);
            if (msg.obj == null || msg.obj.toString() == null) return;
            JSONObject jsonObject = null;
            try {
              String json = msg.obj.toString();
              jsonObject = new JSONObject(json);
              // Only an explicit returndata of 0 shows the failure toast. Example:
              // {"returndata":0} toasts, while {} defaults to 1 and does not.
              int resultCode = jsonObject.has("returndata") ? jsonObject.optInt("returndata", 1) : 1;
              if (resultCode == 0) {
                Toast.makeText(context,
                  context.getResources().getString(AppResources.StringRes.xncustomerui_reply_leavemsg_failed),
                  Toast.LENGTH_SHORT).show();
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
            break;
          }
          case 50:
            refresh(context);
            break;
          default:
            break;
        }
      }
    };

    String leaveMsgInfoURL = buildReplyUrl(info, msgDealWayType);
    Logger.info("上传处理", "leaveMsgInfoURL=" + withoutQuery(leaveMsgInfoURL));

    HttpSender.getInstance().postAsync(new ProgressTask(handler), leaveMsgInfoURL, handler, null);
  }

  /**
   * Appends query parameters to the domain from getDomainName. Content and mail fields are
   * URL-encoded as UTF-8; message id, phone, user id and token are appended unencoded. An unknown
   * type returns null, and any exception, including URLEncoder.encode receiving a null content or
   * mail string, also returns null.
   */
  private static String buildReplyUrl(LeaveMsgInfo info, int msgDealWayType) {
    try {
      // 获取域名地址
      String domainName = getDomainName();
      Logger.info("UpdateLeaveMsgInfo # getSendLeaveMsgHandleResultURL # domainName: " + domainName);

      String url = domainName + "?c=message&m=message_save";

      String encodeContent = null;
      switch (msgDealWayType) {
        // 添加备注 note
        case 0:
          encodeContent = URLEncoder.encode(info.getDealContent(), "UTF-8");
          url += "&lyidbs=" + info.getMsgId() + "&notecontent=" + encodeContent
            + "&phonenumber=" + info.getCustomerPhone() + "&sub_type=note"
            + "&" + "userid" + "=" + GlobalParams.loginUser.currentUserInfo + "&" + "token" + "=" + GlobalParams.loginUser.sessionKey;
          break;

        // 发送邮件
        case 1:
          String email_content = URLEncoder.encode(info.getDealContent(), "UTF-8");
          String email_to = URLEncoder.encode(info.getCustomerMail(), "UTF-8");
          // The email subject is a fixed string, not taken from info.
          String email_title = URLEncoder.encode("邮件主题", "UTF-8");
          url += "&emailTo=" + email_to + "&email_content=" + email_content
            + "&email_title=" + email_title + "&lyidbs=" + info.getMsgId() + "&sub_type=email"
            + "&" + "userid" + "=" + GlobalParams.loginUser.currentUserInfo + "&" + "token" + "=" + GlobalParams.loginUser.sessionKey;
          break;

        // rests
        case 2:
          encodeContent = URLEncoder.encode(info.getDealContent(), "UTF-8");
          url += "&lyidbs=" + info.getMsgId() + "&restscontent=" + encodeContent + "&sub_type=rests"
            + "&" + "userid" + "=" + GlobalParams.loginUser.currentUserInfo + "&" + "token" + "=" + GlobalParams.loginUser.sessionKey
            + "&" + "siteid" + "=" + GlobalParams.loginUser.siteId + "&" + "token" + "=" + GlobalParams.loginUser.sessionKey;
          break;

        default:
          url = null;
          break;
      }

      return url;
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Reads the saved untreated-message-count URL for the current site key and keeps only the part
   * before the first '?'. Example: "A?B" yields "A". A missing or blank value, or any exception
   * while reading, yields the fixed default.
   */
  private static String getDomainName() {
    try {
      // 调用 SharesPreference 取得数据
      final String unTreatedLeaveMsgNumUrl = SharedPrefsOperator.selectValue(
        AppConfig.application.getApplicationContext(), GlobalParams.currentSiteKey, "untreatedleavemsgnum");
      Logger.info("UpdateLeaveMsgInfo # getDomainNameOfLeaveMsg # untreatedLeaveMsgNumUrl: " + withoutQuery(unTreatedLeaveMsgNumUrl));
      if (unTreatedLeaveMsgNumUrl == null || unTreatedLeaveMsgNumUrl.trim().length() <= 0) {
        return "http://leavemsg.example/index.php";
      } else {
        String[] items = unTreatedLeaveMsgNumUrl.split("\\?", 2);
        if (items != null && items.length >= 1) {
          String domainName = items[0];
          Logger.info("UpdateLeaveMsgInfo # getDomainNameOfLeaveMsg # domainName: " + domainName);
          return domainName;
        } else {
          return "http://leavemsg.example/index.php";
        }
      }
    } catch (Exception e) {
      return "http://leavemsg.example/index.php";
    }
  }

  /** 去掉 URL 的查询参数，避免日志中出现 token */
  private static String withoutQuery(String url) {
    return url == null ? null : url.split("\\?", 2)[0];
  }
}
