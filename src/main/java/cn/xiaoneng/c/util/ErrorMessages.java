/*
 * Maps server and local error codes to display texts from StringResources, through a single lazily
 * built instance. The table is filled once in the private constructor, so StringResources must
 * already hold the xnutil_ keys when getInstance is first called. Texts added later are not picked
 * up, and a key missing at that time stores null. getErrorMessage resolves a code through this
 * table and falls back to the code itself.
 */
package cn.xiaoneng.c.util;

import java.util.HashMap;

public class ErrorMessages {

	/**
	 * Created by the first getInstance call and reused afterwards, so the texts captured then stay
	 * in use.
	 */
	private static ErrorMessages instance = null;
	private HashMap<String, String> errorMessages = null;

	private ErrorMessages() {
		errorMessages = new HashMap<>();
		// Codes are string keys, so lookups must match the exact text, including the leading zeros
		// of "00000" and "00099".
		errorMessages.put("-1", StringResources.strings.get("xnutil_error_1"));
		errorMessages.put("10000", StringResources.strings.get("xnutil_error_10000"));
		errorMessages.put("10001", StringResources.strings.get("xnutil_error_10001"));
		errorMessages.put("100011", StringResources.strings.get("xnutil_error_100011"));
		errorMessages.put("10002", StringResources.strings.get("xnutil_error_10002"));
		errorMessages.put("10003", StringResources.strings.get("xnutil_error_10003"));
		errorMessages.put("10004", StringResources.strings.get("xnutil_error_10004"));
		errorMessages.put("10005", StringResources.strings.get("xnutil_error_10005"));
		errorMessages.put("100052", StringResources.strings.get("xnutil_error_100052"));
		errorMessages.put("10006", StringResources.strings.get("xnutil_error_10006"));
		errorMessages.put("100071", StringResources.strings.get("xnutil_error_100071"));
		errorMessages.put("100072", StringResources.strings.get("xnutil_error_100072"));
		errorMessages.put("100073", StringResources.strings.get("xnutil_error_100073"));
		errorMessages.put("100074", StringResources.strings.get("xnutil_error_100074"));
		errorMessages.put("100075", StringResources.strings.get("xnutil_error_100075"));
		errorMessages.put("100076", StringResources.strings.get("xnutil_error_100076"));
		errorMessages.put("100077", StringResources.strings.get("xnutil_error_100077"));
		errorMessages.put("100078", StringResources.strings.get("xnutil_error_100078"));
		errorMessages.put("100079", StringResources.strings.get("xnutil_error_100079"));
		errorMessages.put("100081", StringResources.strings.get("xnutil_error_100081"));
		errorMessages.put("100082", StringResources.strings.get("xnutil_error_100082"));
		errorMessages.put("100083", StringResources.strings.get("xnutil_error_100083"));
		errorMessages.put("100084", StringResources.strings.get("xnutil_error_100084"));
		errorMessages.put("10009", StringResources.strings.get("xnutil_error_10009"));
		errorMessages.put("100091", StringResources.strings.get("xnutil_error_100091"));
		errorMessages.put("100092", StringResources.strings.get("xnutil_error_100092"));
		errorMessages.put("00000", StringResources.strings.get("xnutil_error_00000"));
		errorMessages.put("00099", StringResources.strings.get("xnutil_error_00099"));
		errorMessages.put("dh_error_10000", StringResources.strings.get("xnutil_dh_error_10000"));
		errorMessages.put("dh_error_10001", StringResources.strings.get("xnutil_dh_error_10001"));
		// 异步留言
		errorMessages.put("30001", StringResources.strings.get("xnutil_error_30001"));
		errorMessages.put("300021", StringResources.strings.get("xnutil_error_300021"));
		errorMessages.put("300022", StringResources.strings.get("xnutil_error_300022"));
		errorMessages.put("30003", StringResources.strings.get("xnutil_error_30003"));
		errorMessages.put("30004", StringResources.strings.get("xnutil_error_30004"));
		errorMessages.put("30005", StringResources.strings.get("xnutil_error_30005"));
		errorMessages.put("30006", StringResources.strings.get("xnutil_error_30006"));
		errorMessages.put("30007", StringResources.strings.get("xnutil_error_30007"));
		errorMessages.put("30008", StringResources.strings.get("xnutil_error_30008"));
		
		//留言验证
		errorMessages.put("20000", StringResources.strings.get("xnutil_error_20000"));
		errorMessages.put("20001", StringResources.strings.get("xnutil_error_20001"));
		errorMessages.put("20002", StringResources.strings.get("xnutil_error_20002"));
		errorMessages.put("20003", StringResources.strings.get("xnutil_error_20003"));
		errorMessages.put("20004", StringResources.strings.get("xnutil_error_20004"));
		errorMessages.put("20005", StringResources.strings.get("xnutil_error_20005"));
		errorMessages.put("20006", StringResources.strings.get("xnutil_error_20006"));
	}

	/**
	 * 获取实例函数
	 * 
	 * @return
	 */
	public static ErrorMessages getInstance() {
		if (instance == null) {
			instance = new ErrorMessages();
		}

		return instance;
	}
	
	public String getErrorMessage(String errorCode) {
		try {
			if (errorCode != null) {
				String str;
				// A code that contains the text "网站" is treated as a ready message and returned as
				// is rather than looked up.
				if (errorCode.indexOf("网站") >= 0) {
					str = errorCode;
				} else {
					str = errorMessages.get(errorCode);
				}

				// An unknown code, or one whose text was null when the table was built, returns
				// the code itself, e.g. "99999" returns "99999".
				return str == null ? errorCode : str;
			} else {
				// The unknown-error label is itself null if that key is not loaded.
				return StringResources.strings.get("xnutil_unknown_error");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only when an exception is caught above.
		return "";
	}
	
}
