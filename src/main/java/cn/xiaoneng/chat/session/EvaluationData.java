/*
 * Keeps the evaluation settings of one chat session and refreshes them from a JSON body. update
 * returns true when it assigns any field, and false for a blank body or on any parse or type
 * error. The integer fields and source are rewritten on every call. sessionId and productInfo
 * change only when the body carries a non-empty value, and update never touches userId.
 */
package cn.xiaoneng.chat.session;

import cn.xiaoneng.log.Logger;

import org.json.JSONObject;

/**
 * 功能：评价信息
 */

public class EvaluationData {
	public String userId = null;
	public String sessionId = null;
	public JSONObject productInfo = null;
	public String source = "input";
	public int enableEvaluation = 0; // 是否启用评价
	public int score = 0; // 默认评价为0
	public int evaluable = 0; // 是否用户自主评价
	public int deviceType = 0; // 设备

	/**
	 * Each integer key missing from the body counts as 0. Example: with score 3 stored, the body
	 * {"enableevaluation":1} sets score back to 0 and returns true.
	 */
	public boolean update(String body) {
		boolean diff = false;
		try {
			if (null == body || body.trim().length() == 0) {
				return false;
			}

			JSONObject jsobj = new JSONObject(body);
			int i_temp = 0;
			if(jsobj.has("enableevaluation")){
				i_temp = jsobj.getInt("enableevaluation");
			}
			if (i_temp != enableEvaluation) {
				enableEvaluation = i_temp;
				diff = true;
			}

			i_temp = 0;
			if(jsobj.has("score")){
				i_temp = jsobj.getInt("score");
			}
			if (i_temp != score) {
				score = i_temp;
				diff = true;
			}

			i_temp = 0;
			if(jsobj.has("evaluable")){
				i_temp = jsobj.getInt("evaluable");
			}
			if (i_temp != evaluable) {
				evaluable = i_temp;
				diff = true;
			}
			
			// A missing source key yields the empty string, which replaces a stored non-empty
			// source such as the initial "input".
			String s_temp = "";
			if(jsobj.has("source")){
				s_temp = jsobj.getString("source");
			}
			if((null != s_temp && s_temp.trim().length() != 0) || !s_temp.equals(source)){
				source = s_temp;
				diff = true;
			}
			
			i_temp = 0;
			if(jsobj.has("devicetype")){
				i_temp = jsobj.getInt("devicetype");
			}
			if (i_temp != deviceType) {
				deviceType = i_temp;
				diff = true;
			}
			
			s_temp = "";
			if(jsobj.has("sessionid")){
				s_temp = jsobj.getString("sessionid");
			}
			// A scene without a session id keeps the current one.
			if((null != s_temp && s_temp.trim().length() != 0) && !s_temp.equals(sessionId)){
				sessionId = s_temp;
				diff = true;
			}
			
			s_temp = "";
			if(jsobj.has("productinfo")){
				s_temp = jsobj.getString("productinfo");
			}
			// A scene without product info keeps the current one (null until the first). If the
			// parse here throws, the catch returns false, but the fields already assigned above
			// stay overwritten.
			if((null != s_temp && s_temp.trim().length() != 0) && (productInfo == null || !s_temp.equals(productInfo.toString()))){
				productInfo = new JSONObject(s_temp);
				diff = true;
			}
			
			Logger.error("update", enableEvaluation + "," + score + "," + evaluable + "," + sessionId + "," + productInfo);
		} catch (Exception e) {
			Logger.warn("Exception update ", e.toString());

			return false;
		}
		return diff;

	}
}
