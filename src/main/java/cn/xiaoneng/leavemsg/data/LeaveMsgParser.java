/*
 * Turns the leave-message JSON response into LeaveMsgInfo objects, adding each one to the all list
 * and to either the unread or the read list. The entities &lt;, &gt; and &amp; are decoded across
 * the whole text before parsing. Only a response whose result is 1 is read; its "return" array
 * supplies the entries, and missing fields become empty strings.
 */
package cn.xiaoneng.leavemsg.data;

import cn.xiaoneng.leavemsg.LeaveMsgInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveMsgParser {

  /**
   * Returns result (which may itself be null) on success, and null when result is not 1 or the
   * JSON is invalid. Lists are appended to, never cleared, and a null list is skipped. Entries
   * added before a JSON error stay in the lists.
   */
  public static List<LeaveMsgInfo> parse(String leaveMsgInfoListStr, List<LeaveMsgInfo> result, List<LeaveMsgInfo> unResult, List<LeaveMsgInfo> readResult) {
    try {
      // 解码操作
      String jsonString = leaveMsgInfoListStr.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&");
      JSONObject json = new JSONObject(jsonString);

      // 请求成功
      if (json.optInt("result", 0) == 1) {
        JSONArray jsonArray = json.optJSONArray("return");
        for (int i = 0; i < jsonArray.length(); i++) { // 不 检测未读和已读 都加入全部数据的集合
          JSONObject msg = jsonArray.optJSONObject(i);
          String msgid = msg.optString("msgid", "");
          String phone = msg.optString("phone", "");
          String message = msg.optString("message", "");
          String username = msg.optString("username", "");
          String time = msg.optString("time", "");
          String email = msg.optString("email", "");
          String isread = msg.optString("isread", "");
          String deal = msg.optString("deal", "");
          String country = msg.optString("country", "");
          String province = msg.optString("province", "");
          String city = msg.optString("city", "");
          String pageurl = msg.optString("pageurl", "");
          String kfid = msg.optString("kfid", "");
          String userid = msg.optString("userid", "");
          String handletime = msg.optString("handletime", "");
          LeaveMsgInfo leaveMsgInfo = new LeaveMsgInfo(msgid, phone, message, username, email, isread, deal, country, province, city, pageurl, kfid, userid, handletime);
          leaveMsgInfo.setTime(time);
          if (result != null)
            result.add(leaveMsgInfo);

          // "0":未读 其余:已读
          if ("0".equals(isread)) {
            if (unResult != null)
              unResult.add(leaveMsgInfo);
          } else {
            if (readResult != null)
              readResult.add(leaveMsgInfo);
          }
        }
        return result;
      } else {
        return null;
      }
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
  }
}
