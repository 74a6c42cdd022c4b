/*
 * Converts JSON strings from the server into login, customer, visitor, enterprise, setting and
 * transfer-routing model objects. Each public parser rejects null or empty input, builds a
 * JSONObject or JSONArray and fills a fresh model through setters. Nested objects are turned back
 * into text with toString and handed to another parser here. Most parsers catch errors, print the
 * stack trace and return the partly filled object, so a caller can get a model with some fields
 * unset instead of an exception. parseCustomerUser also writes the shared GlobalParams.debugMode
 * flag.
 */
package cn.xiaoneng.t2d.parse;

import cn.xiaoneng.model.ReceptionUser;
import cn.xiaoneng.model.TransferPlatform;
import cn.xiaoneng.model.TransferUser;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.t2d.config.GlobalParams;
import cn.xiaoneng.t2d.user.model.BaseUserInfo;
import cn.xiaoneng.t2d.user.model.CustomerUserInfo;
import cn.xiaoneng.t2d.user.model.ExtraInfo;
import cn.xiaoneng.t2d.user.model.ExtraInfoHolder;
import cn.xiaoneng.t2d.user.model.SessionConfig;
import cn.xiaoneng.t2d.user.model.UserTrailInfo;
import cn.xiaoneng.t2d.user.model.VisitorUserInfo;
import cn.xiaoneng.t2d.user.LoginUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every method is static, and the only state touched besides the returned
 * models is GlobalParams.debugMode.
 */
public class JsonParser {

    /**
     * 获取当前登录操作者信息
     */
    public static LoginUser parseLoginUser(String jsonStr,String loginId){
        Logger.log("JsonParser # getLoginUser");
        // Blank or whitespace-only input returns null before parsing; the other parsers here
        // reject only null or the exact empty string.
        if(jsonStr == null || jsonStr.trim().length() <= 0){
            return null;
        }
        LoginUser user = new LoginUser();
        try {
            JSONObject object = new JSONObject(jsonStr);

            // The outer object is keyed by login id, the same shape LoginUserSerializer.toJson
            // writes under currentUserInfo; an absent id yields null.
            if(!object.has(loginId)){
                return null;
            }

            // The entry is read as text and parsed a second time into its own JSONObject.
            String loginUser = object.getString(loginId);

            JSONObject loginObject = new JSONObject(loginUser);

            // getString throws when a key is missing, which jumps to the catch and returns the
            // user with only the earlier fields set. Keys map to fields as written, e.g. pwd into
            // mobile and logintime into authToken, the same pairs buildUserJson writes back.
            user.guestName = loginObject.getString("pureuserid");
            user.mobile = loginObject.getString("pwd");
            user.sessionKey = loginObject.getString("usertoken");
            user.authToken = loginObject.getString("logintime");
            user.realName = loginObject.getString("usericon");
            // loginstatus is optional; when it is absent the field keeps the value LoginUser
            // already holds.
            user.loginStatus = loginObject.optInt("loginstatus", user.loginStatus);

            // The server entry is parsed only when non-blank, with the same key-to-field pairs as
            // buildUserJson's map, e.g. crmserver into fileServer; the two xpush keys are optional
            // and become empty strings when missing.
            String server = loginObject.getString("server");
            if(server != null && server.trim().length() > 0) {

                JSONObject serverObject = new JSONObject(server);

                user.uploadServer = serverObject.getString("managerserver");
                user.t2dServer = serverObject.getString("t2dserver");
                user.tchatServer = serverObject.getString("tchatserver");
                user.avatarServer = serverObject.getString("fileserver");
                user.fileServer = serverObject.getString("crmserver");
                user.pushServer = serverObject.getString("trailserver");
                user.companyName = serverObject.getString("t2dstatus");
                user.logServer = serverObject.optString("xpushimserver");
                user.siteKey = serverObject.optString("xpushthirdpushserver");
                user.siteName = serverObject.getString("apiserver");
            }

        } catch (Exception e) {
            // Because every failure lands here, null is returned only for blank input or an absent
            // login id; a malformed string still yields a LoginUser.
            e.printStackTrace();
        }
        return user;
    }

    /**
     * 获取客服登录信息
     */
    public static CustomerUserInfo parseCustomerUser(String jsonStr){
        Logger.log("JsonParser # getCustomerUserInfo # jsonStr: "+jsonStr);
        // Whitespace-only input passes this check, fails in the JSONObject constructor and returns
        // an empty CustomerUserInfo.
        if(jsonStr == null || "".equals(jsonStr)){
            return null;
        }
        CustomerUserInfo user = new CustomerUserInfo();
        try {

            JSONObject object = new JSONObject(jsonStr);

            user.setUserInfoStr(jsonStr);
            // optJsonValue gives null for absent or JSON-null keys, so setters can receive null. A
            // value of another JSON type makes the cast throw ClassCastException, which the
            // JSONException handler below does not catch, so it leaves this method.
            user.setUserID((String)optJsonValue(object, "userid"));
            user.setUserName((String)optJsonValue(object, "username"));
            user.setCustomerTag((String)optJsonValue(object, "nickname"));
            user.setCustomerSource((String)optJsonValue(object, "externalname"));
            user.setUserIcon((String)optJsonValue(object, "usericon"));

            // Numeric fields go through unboxInt, so a missing age or sex becomes 0.
            Integer age = (Integer)optJsonValue(object, "age");
            user.setAge(unboxInt(age));

            Integer sex = (Integer)optJsonValue(object, "sex");
            user.setSex(unboxInt(sex));

            String groupname = (String)optJsonValue(object, "groupname");
            // Absent or null groupname falls back to a fixed default label.
            if(groupname == null){
                groupname = "我的同事";
            }
            user.setCustomerRemark(groupname);

            user.setStatus(unboxInt((Integer)optJsonValue(object, "status")));

            user.setLevel(unboxInt((Integer)optJsonValue(object, "level")));

            user.setCustomerPhone((String)optJsonValue(object, "ranks"));

            // Any enterinfo value is turned back into text and parsed by parseEnterprise; setExtra
            // is called only when the key holds a value.
            Object enterinfo = optJsonValue(object, "enterinfo");
            if(enterinfo != null){
                ExtraInfoHolder extra = parseEnterprise(enterinfo.toString());
                user.setExtra(extra);
            }

            try {
                // The optJSONObject chain throws NullPointerException when enterinfo or infoextend
                // is missing or not an object, and the empty catch then leaves
                // GlobalParams.debugMode unchanged. When infoextend exists, a missing leftchat or
                // 0 clears the flag and any other number sets it.
                int leftChat = object.optJSONObject("enterinfo").optJSONObject("infoextend").optInt("leftchat", 0);
                Logger.log("JsonParser # getCustomerUserInfo # leftchat: "+leftChat);
                if(leftChat == 0){
                    GlobalParams.debugMode = false;
                }else{
                    GlobalParams.debugMode = true;
                }
            } catch (Exception e1) {
            }

            // Session settings are parsed by parseUserSetting only when usersetting holds a value.
            Object usersetting = optJsonValue(object,"usersetting");
            if(usersetting != null){
                SessionConfig sessionConfig = parseUserSetting(usersetting.toString());
                user.setSessionConfig(sessionConfig);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return user;
    }

    /**
     * 获取访客登录信息
     */
    public static VisitorUserInfo parseGuestUser(String jsonStr){
        Logger.log("JsonParser # getGuestUserInfo # jsonStr: "+jsonStr);
        // Same rule as the customer parser: only null or the exact empty string return null.
        if(jsonStr == null || "".equals(jsonStr)){
            return null;
        }
        VisitorUserInfo user = new VisitorUserInfo();
        try {
            JSONObject object = new JSONObject(jsonStr);

            user.setUserInfoStr(jsonStr);
            user.setUserID((String)optJsonValue(object, "userid"));
            user.setUserName((String)optJsonValue(object, "username"));

            user.setUserType((String)optJsonValue(object, "usertype"));

            Integer age = (Integer)optJsonValue(object, "age");
            user.setAge(unboxInt(age));

            Integer sex = (Integer)optJsonValue(object, "sex");
            user.setSex(unboxInt(sex));

            user.setStatus(unboxInt((Integer)optJsonValue(object, "status")));

            user.setLevel(unboxInt((Integer)optJsonValue(object, "level")));

            // The inner try keeps a failed cast or read of updaterecenttime from aborting the rest
            // of the parse; on failure the time stays unset.
            try {
                long time = unboxLong((Long)optJsonValue(object, "updaterecenttime"));
                user.setUpdateRecentTime(time);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // isreport is stored as the page count.
            user.setPageCount(unboxInt((Integer)optJsonValue(object, "isreport")));

            user.setStatus(unboxInt((Integer)optJsonValue(object, "status")));

            user.setLevel(unboxInt((Integer)optJsonValue(object, "level")));

            // Only province, city and source are copied onto the visitor; the UserTrailInfo itself
            // is not kept.
            Object usertrail = optJsonValue(object, "usertrail");
            if(usertrail != null){
                UserTrailInfo trail = parseUserTrail(usertrail.toString());
                user.setProvince(trail.getProvince());
                user.setCity(trail.getCity());
                user.setReferer(trail.getSource());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return user;
    }

    /**
     * 获取企业信息
     */
    public static ExtraInfoHolder parseEnterprise(String jsonStr){
        Logger.log("JsonParser # getEnterprizeInfo # jsonStr: "+jsonStr);
        if(jsonStr == null || "".equals(jsonStr)){
            return null;
        }
        ExtraInfoHolder info = new ExtraInfoHolder();
        try {

            JSONObject object = new JSONObject(jsonStr);

            // Only system_url is read from the enterprise object; the holder stays empty when that
            // key is absent or null.
            Object systemUrl = optJsonValue(object,"system_url");

            if(systemUrl!=null){
                ExtraInfo systemUrlInfo = parseSystemUrl(systemUrl.toString());
                info.setInfo(systemUrlInfo);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * 获取服务api接口信息
     */
    public static  ExtraInfo parseSystemUrl(String jsonStr){
        Logger.log("JsonParser # getSystemUrlInfo # jsonStr: "+jsonStr);
        if(jsonStr == null || "".equals(jsonStr)){
            return null;
        }
        ExtraInfo info = new ExtraInfo();
        try {
            JSONObject object = new JSONObject(jsonStr);

            // Each endpoint key is stored in an ExtraInfo field as written, e.g. get_chat_summary
            // into channel, and every value is cast to String.
            info.setRegion((String) optJsonValue(object, "get_untreated_leavemsg_num"));
            info.setChannel((String) optJsonValue(object, "get_chat_summary"));
            info.setDeviceType((String) optJsonValue(object, "submit_chat_summary"));
            info.setReferrer((String) optJsonValue(object, "custom_smile"));
            info.setCampaign((String) optJsonValue(object, "get_fast_reply"));
            info.setRemark((String) optJsonValue(object, "get_visitor_source"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  info;
    }

    /**
     * 获取客服设置信息
     */
    public static  SessionConfig parseUserSetting(String jsonStr){
        Logger.log("JsonParser # getUserSettingInfo # jsonStr: "+jsonStr);
        if(jsonStr == null || "".equals(jsonStr)){
            return null;
        }
        SessionConfig info = new SessionConfig();
        try {
            JSONObject object = new JSONObject(jsonStr);

            // shut and cut are read as strings, the other four keys as integers that default to 0
            // through unboxInt, e.g. audioOn into retryCount.
            info.setSessionId((String) optJsonValue(object, "shut"));
            info.setServerUrl((String)optJsonValue(object, "cut"));
            info.setRetryCount(unboxInt((Integer) optJsonValue(object, "audioOn")));
            info.setTimeoutMs(unboxInt((Integer) optJsonValue(object, "forceOpenWindow")));
            info.setPollInterval(unboxInt((Integer) optJsonValue(object, "lastReceiveMsgType")));
            info.setMaxSize(unboxInt((Integer) optJsonValue(object, "tip")));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  info;
    }

    /**
     * 获取用户访问信息
     */
    private static UserTrailInfo parseUserTrail(String jsonStr){
        Logger.log("JsonParser # getUserTrailInfo # jsonStr: "+jsonStr);
        if(jsonStr == null || "".equals(jsonStr)){
            return null;
        }
        UserTrailInfo userTrailInfo = new UserTrailInfo();
        try {

            // Each of the three fields is null when its key is absent or holds JSON null.
            JSONObject object = new JSONObject(jsonStr);

            userTrailInfo.setProvince((String)optJsonValue(object, "province"));
            userTrailInfo.setCity((String)optJsonValue(object, "city"));
            userTrailInfo.setSource((String)optJsonValue(object, "source"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return userTrailInfo;
    }


    /**
     * 获取转接平台列表
     *
     * @param index 从哪个索引开始
     * @param jsonStr    转接平台列表json
     */
    public static ArrayList<TransferPlatform> parseTransferPlatforms(int index, String jsonStr) {
        Logger.log("JsonParser # getTransferPlatformList # jsonStr: "+jsonStr);
        // A negative start index returns null along with null or empty input.
        if(index < 0 || jsonStr == null || "".equals(jsonStr)){
            return null;
        }

        ArrayList<TransferPlatform> transferPlatformList = new ArrayList<TransferPlatform>();

        try {
            JSONArray transferPlatformArray = new JSONArray(jsonStr);
            int transferPlatformArraySize = transferPlatformArray.length();

            if (transferPlatformArraySize == 0) {
                return null;
            }

            // 提交的位置大于集合的大小
            if (transferPlatformArraySize < index) {
                return null;
            }

            for (int i = index; i < transferPlatformArraySize; i++) {
                // JSON null elements are skipped, so the list can be shorter than the array minus
                // index. A non-object element makes getJSONObject throw, and the catch returns the
                // platforms parsed so far.
                if (!transferPlatformArray.isNull(i)) {
                    transferPlatformList.add(parseTransferPlatform(transferPlatformArray.getJSONObject(i).toString()));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return transferPlatformList;
    }

    /**
     * 获取转接平台
     */
    public static TransferPlatform parseTransferPlatform(String jsonStr) {
        Logger.log("JsonParser # getTransferPlatfrom # jsonStr: "+jsonStr);
        if(jsonStr == null || "".equals(jsonStr)){
            return null;
        }

        TransferPlatform transferPlatform = new TransferPlatform();

        try {
            JSONObject object = new JSONObject(jsonStr);

            // Missing siteid or sitename become empty strings rather than null.
            transferPlatform.setSiteId(object.optString("siteid", ""));
            transferPlatform.setSiteName(object.optString("sitename", ""));
            // optString returns the groups array as text for parseTransferGroups to parse again; a
            // missing key gives "", which that method turns into null.
            transferPlatform.setGroups(parseTransferGroups(object.optString("groups", "")));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return transferPlatform;
    }

    /**
     * 获取转接组列表
     */
    private static ArrayList<ReceptionUser> parseTransferGroups(String jsonStr) {
        Logger.log("JsonParser # getTransferGroupList # jsonStr: "+jsonStr);
        if(jsonStr == null || "".equals(jsonStr)){
            return null;
        }

        ArrayList<ReceptionUser> transferGroupList = new ArrayList<ReceptionUser>();

        try {
            JSONArray transfergroupArray = new JSONArray(jsonStr);
            int transfergroupArraySize = transfergroupArray.length();

            // An empty groups array gives null, not an empty list.
            if (transfergroupArraySize == 0) {
                return null;
            }

            for (int i = 0; i < transfergroupArraySize; i++) {
                if (!transfergroupArray.isNull(i)) {
                    ReceptionUser transferGroup = new ReceptionUser();

                    JSONObject object = transfergroupArray.getJSONObject(i);

                    transferGroup.setGroupId(object.optString("groupid", ""));
                    transferGroup.setGroupName(object.optString("groupname", ""));
                    transferGroup.setGroupTotalRate(object.optString("grouptotalrate", ""));
                    transferGroup.setGroupLoad(object.optString("groupload", ""));
                    // usernum defaults to 0; userlist is passed on as text, and a missing or empty
                    // list becomes null.
                    transferGroup.setUserNum(object.optInt("usernum", 0));
                    transferGroup.setUserList(parseTransferUsers(object.optString("userlist", "")));

                    transferGroupList.add(transferGroup);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return transferGroupList;
    }

    /**
     * 获取转接用户列表
     */
    private static ArrayList<TransferUser> parseTransferUsers(String jsonStr) {
        Logger.log("JsonParser # getTransferUserList # jsonStr: "+jsonStr);
        if(jsonStr == null || "".equals(jsonStr)){
            return null;
        }
        ArrayList<TransferUser> transferUserList = new ArrayList<TransferUser>();

        try {
            JSONArray transferuserArray = new JSONArray(jsonStr);
            int transferuserArraySize = transferuserArray.length();

            // An empty user array gives null; a non-object element ends the loop through the
            // catch, keeping users added so far.
            if (transferuserArraySize == 0) {
                return null;
            }

            for (int i = 0; i < transferuserArraySize; i++) {
                if (!transferuserArray.isNull(i)) {
                    TransferUser transferUser = new TransferUser();
                    JSONObject object = transferuserArray.getJSONObject(i);

                    transferUser.setUserId(object.optString("userid", ""));
                    transferUser.setUserName(object.optString("username", ""));
                    transferUser.setUserIcon(object.optString("usericon", ""));
                    transferUser.setNickname(object.optString("nickname", ""));
                    transferUser.setExternalName(object.optString("externalname", ""));
                    transferUser.setUserLoad(object.optString("userload", ""));
                    transferUser.setUserTotalRate(object.optString("usertotalrate", ""));
                    // A missing status defaults to 1, unlike the 0 defaults elsewhere.
                    transferUser.setStatus(object.optInt("status",1));

                    transferUserList.add(transferUser);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return transferUserList;
    }

    /**
     * 获取排队访客
     */
    public static ArrayList<BaseUserInfo> parsePendingGuestUsers(String jsonStr) {

        Logger.log("JsonParser # getPendingGuestUserList # jsonStr: "+jsonStr);

        if(jsonStr == null || jsonStr.isEmpty()){
            return null;
        }
        ArrayList<BaseUserInfo> pendingguestList = null;
        try {
            pendingguestList = new ArrayList<BaseUserInfo>();
            JSONArray pendingguestArray = new JSONArray(jsonStr);
            int pendingGuestArraySize = pendingguestArray.length();

            // An empty array returns null rather than the empty list just created.
            if (pendingGuestArraySize <= 0) {
                return null;
            }

            for (int i = 0; i < pendingGuestArraySize; i++) {
                // JSON null elements are skipped. A guest that fails inside parsePendingGuest is
                // added as a null entry, since that method returns null on error.
                if (!pendingguestArray.isNull(i)) {

                    // 添加访客
                    pendingguestList.add(parsePendingGuest(pendingguestArray.getJSONObject(i).toString()));

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception drops the whole list and returns null, unlike the transfer parsers,
            // which keep what they parsed.
            return null;
        }

        return pendingguestList;
    }


    /**
     * 获取排队访客信息
     */
    private static VisitorUserInfo parsePendingGuest(String jsonStr) {

        Logger.log("JsonParser # getPendingGuestUser # jsonStr: "+jsonStr);
        if(jsonStr == null || jsonStr.isEmpty()){
            return null;
        }
        VisitorUserInfo pendingGuest = null;
        try {
            pendingGuest = new VisitorUserInfo();

            JSONObject pendingguestObject = new JSONObject(jsonStr);

            // Every queued guest starts with pending status 0; sessionid is stored as the source
            // page.
            pendingGuest.setPendingStatus(0);
            pendingGuest.setSourcePage(pendingguestObject.optString("sessionid", ""));
            pendingGuest.setUserID(pendingguestObject.optString("vid", ""));
            pendingGuest.setUserName(pendingguestObject.optString("vname", ""));
            pendingGuest.setCity(pendingguestObject.optString("city", ""));
            pendingGuest.setLastMessage(pendingguestObject.optString("lastmsg", ""));
            // lastmsgtime is read as text and parsed; a non-numeric value throws
            // NumberFormatException, caught below, so this guest becomes null.
            pendingGuest.setUpdateRecentTime(Long.parseLong(pendingguestObject.optString("lastmsgtime", "0")));

            // An isread of 0 sets the unread count to -1 and 1 sets it to -2; any other value,
            // e.g. 2, leaves the count at its default in VisitorUserInfo.
            String question_flag = pendingguestObject.optString("isread", "0");
            if ("0".equals(question_flag)) {
                pendingGuest.setUnreadMsgCount(-1);
            }
            if ("1".equals(question_flag)) {
                pendingGuest.setUnreadMsgCount(-2);
            }
            // isdeal is parsed as text into satisfaction, defaulting to 0; a non-numeric value
            // also makes this guest null.
            pendingGuest.setSatisfaction(Integer.parseInt(pendingguestObject.optString("isdeal", "0")));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return pendingGuest;
    }

    /**
     * 拆箱
     */
    private static int unboxInt(Integer i){
        // Maps null to 0, e.g. a missing status gives 0 while Integer 3 gives 3.
        return i!= null ? i : 0;
    }

    private static long unboxLong(Long i){
        // Same as unboxInt for long values, with null mapped to 0.
        return i!= null ? i : 0;
    }


    /**
     * json 取值的封装，如果Key 对应的值为 "NULL" 值则返回 null,否则返回对应的值
     */
    private static Object optJsonValue(JSONObject object, String key){
        if(object == null){
            return null;
        }
        Object object2 = null;
        // Absent keys and explicit JSON null both yield Java null, so callers cannot tell them
        // apart. Other values come back as org.json stores them, such as String, Integer or
        // JSONObject.
        if(object.has(key) && !object.isNull(key)){
            object2 = object.opt(key);
        }
        return object2;
    }
}
