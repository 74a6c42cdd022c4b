/*
 * Runs the exchange on the shared executor so the caller never blocks, and reports through one
 * callback whose values stay null unless the final post returns a parseable reply.
 */
package cn.xiaoneng.t2d.login;

import cn.xiaoneng.c.util.ExecutorHolder;
import cn.xiaoneng.c.util.HttpUtil;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.t2d.config.GlobalParams;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 自定义账号登录（t2dconfig 的 encryption 为 1）：以商户自己的账号换取企业ID和客服ID，
 * 地址来自 t2dwebpageconfig（GlobalParams.deviceId = siteidconfig，GlobalParams.appVersion = customaccounturl）。
 * 企业ID为空时先查询：GET siteidconfig?account=账号 → {"siteid":..}；
 * 再提交：POST customaccounturl（siteid, account, nickname, pwd, machineid）→ {"siteid":..,"uid":..}。
 * 结果在后台线程回调；任一步失败时回调 (null, null)。
 */
public class CustomAccountLogin {

	public interface LoginResultCallback {
		void onLoginResult(String siteId, String uid);
	}

	public static void loginCustomAccount(final String siteId, final String account, final String nickName,
			final String password, final String machineId, final LoginResultCallback callback) {
		Logger.debug("CustomAccountLogin # loginCustomAccount # siteId: " + siteId + "; account: " + account);
		ExecutorHolder.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				String resultSiteId = null;
				String resultUid = null;
				try {
					String site = siteId;
					// A null or blank id counts as missing; only then is the lookup made, with the
					// account URL-encoded in the query.
					if (null == site || site.trim().length() <= 0) {
						String answer = HttpUtil.getRequest(GlobalParams.deviceId + "?account=" + URLEncoder.encode(account, "UTF-8"));
						site = new JSONObject(answer).optString("siteid", null);
					}
					// When the lookup gave no siteid, optString returns null, the post is skipped
					// and the callback gets (null, null).
					if (null != site && site.trim().length() > 0) {
						Map<String, String> params = new HashMap<String, String>();
						params.put("siteid", site);
						params.put("account", account);
						params.put("nickname", null == nickName ? "" : nickName);
						// The credential is built from the resolved site id, not from the
						// argument, which may be blank.
						params.put("pwd", PasswordEncoder.encryptPassword(password, account, site, machineId));
						params.put("machineid", null == machineId ? "" : machineId);
						JSONObject json = new JSONObject(HttpUtil.postRequest(GlobalParams.appVersion, params));
						// Fields missing from the reply fall back: siteid to the id that was sent,
						// uid to null.
						resultSiteId = json.optString("siteid", site);
						resultUid = json.optString("uid", null);
					}
				} catch (Exception e) {
					Logger.error("CustomAccountLogin # loginCustomAccount # exception: " + e.toString());
				}
				// Reached after both success and any caught exception, so each call reports
				// exactly once unless callback is null.
				if (null != callback) {
					callback.onLoginResult(resultSiteId, resultUid);
				}
			}
		});
	}
}
