/*
 * Holds the logged-in account's server addresses, site details and session settings, and rebuilds
 * one from a preferences file. getLoginUserFromLocal reads the stored customer record under
 * "currentuserinfo" and derives the site id from its user id. It then parses the JSON stored under
 * that site id into a LoginUser. Every failed step returns a fresh default instance, so the method
 * never returns null.
 */
package cn.xiaoneng.t2d.user;

import android.content.Context;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.c.util.PreferenceStore;
import cn.xiaoneng.t2d.config.GlobalParams;
import cn.xiaoneng.t2d.parse.JsonParser;
import cn.xiaoneng.t2d.user.model.CustomerUserInfo;

/**
 * 登录用户基本信息类
 */
public class LoginUser {

	/**
	 * T2D服务器地址
	 */
	public String t2dServer = null;

	/**
	 * tchat服务器地址
	 */
	public String tchatServer = null;

	/**
	 * 文件服务器
	 */
	public String fileServer = null;

	/**
	 * 上传服务器
	 */
	public String uploadServer = null;

	/**
	 * 头像服务器
	 */
	public String avatarServer = null;

	/**
	 * 推送信息服务器
	 */
	public String pushServer = null;

	/**
	 * 日志服务器
	 */
	public String logServer = null;

	/**
	 * 企业KEY
	 */
	public String siteKey = null;

	/**
	 * 企业名称
	 */
	public String siteName = null;

	/**
	 * 公司名称
	 */
	public String companyName = null;

	/**
	 * 客服名称
	 */
	public String guestName = null;

	/**
	 * 客服头像
	 */
	public String guestIcon = null;

	/**
	 * 用户ID，包含SiteID，为拼接后的字串
	 */
	public String currentUserInfo = null;

	/**
	 * 客服对应的企业ID
	 */
	public String siteId = null;

	/**
	 * 手机号码
	 */
	public String mobile = null;

	/**
	 * 电子邮箱
	 */
	public String email = null;

	/**
	 * 真实姓名
	 */
	public String realName = null;

	/**
	 * 登录状态
	 */
	public int loginStatus = 1;

	/**
	 * 会话关键字
	 */
	public String sessionKey = null;

	/**
	 * 版本信息
	 */
	public String version = null;

	/**
	 * 机器码
	 */
	public String machineId = null;

	/**
	 * 自动登录
	 */
	public boolean isAutoLogin = false;

	/**
	 * 最大连接量
	 */
	public int maxConnections = 0;

	/**
	 * 重试时间
	 */
	public int retryDelay = 0;

	/**
	 * 身份令牌
	 */
	public String authToken = null;

	/**
	 * 在线状态
	 */
	public boolean isOnline = false;

	/**
	 * 客户信息
	 */
	private CustomerUserInfo customerUser = null;

	/**
	 * 获取缓存用户信息
	 */
	public static LoginUser getLoginUserFromLocal(Context context, String filename) {
		// Returned unchanged on every early exit, so callers get default field values rather than
		// null.
		LoginUser loginUser = new LoginUser();

		PreferenceStore pref = new PreferenceStore(context, filename);
		// Confirms the preferences file exists before any key lookup.
		if (!pref.hasPrefsFile(context, filename))
            return loginUser;

		if (!pref.hasKey("currentuserinfo"))
			return loginUser;

		// 用户ID，包含SiteID，为拼接后的字串
		String currentCustomerUserInfo = pref.getStringOrNull("currentuserinfo");
		// Null for a missing or blank stored string; otherwise whatever JsonParser produces, which
		// may itself be null.
		CustomerUserInfo customerUser = getCustomerUserFromLocal(currentCustomerUserInfo);
		if (customerUser == null)
			return loginUser;
		String userID = customerUser.getUserID();
		if (userID == null || userID.trim().length() <= 0)
			return loginUser;

		// The part before the separator is the site id; for example, "s1_ISME9754_T2D_u9" gives
		// "s1". A user id that starts with the separator gives "", which the blank check below
		// rejects.
		String siteID = GlobalParams.getInstance().decodeUserId(userID, "_ISME9754_T2D_");
		Logger.debug("LoginUser # getLoginUserFromLocal # siteID: " + siteID);
		if (siteID == null || siteID.trim().length() <= 0)
			return loginUser;

		// Preferences keep one JSON login record per site id, so a site id without its own key
		// cannot be restored.
		if (!pref.hasKey(siteID))
			return loginUser;

		String customer_userID = userID;

		LoginUser parsedUser = JsonParser.parseLoginUser(pref.getStringOrNull(siteID), customer_userID);
		if (parsedUser == null)
			return loginUser;

		// Both fields are overwritten after parsing, so the values derived here win over anything
		// the parser set.
		parsedUser.siteId = siteID;
		parsedUser.currentUserInfo = customer_userID;

		// These keys are optional. When absent, the parser's values for machineId and version are
		// kept.
		if (pref.hasKey("machineid"))
			parsedUser.machineId = pref.getStringOrNull("machineid");
		if (pref.hasKey("version"))
			parsedUser.version = pref.getStringOrNull("version");

		loginUser = parsedUser;
		return loginUser;
	}

	/**
	 * 获取缓存用户Info
	 */
	public static CustomerUserInfo getCustomerUserFromLocal(String currentCustomeruserInfo) {
		Logger.debug("LoginUser # getCustomerUserFromLocal # currentCustomerUser: " + currentCustomeruserInfo);
		if (currentCustomeruserInfo == null || currentCustomeruserInfo.trim().length() <= 0)
			return null;

		return JsonParser.parseCustomerUser(currentCustomeruserInfo);
	}

	public CustomerUserInfo getCustomerUser(){
		return customerUser;
	}

	public void setCustomerUser(CustomerUserInfo customerUser){
		this.customerUser = customerUser;
	}


	/**
	 * 判断是否使用tcp方式接入t2d server
	 * @return
	 */
	public boolean usesTcpServers(){

		Logger.debug("dev001,HttpUtil # performGetRequestToStringWithResult # t2dServer: " + t2dServer+";tchatServer="+tchatServer);
		// Guards both startsWith calls below; if either address is unset, the answer is false.
		if (null==t2dServer || null==tchatServer){
			return false;
		}

		// Both addresses must start with "tcp". One starting with "tcp" and the other with "http"
		// gives false.
		return t2dServer.startsWith("tcp") && tchatServer.startsWith("tcp");
	}

}
