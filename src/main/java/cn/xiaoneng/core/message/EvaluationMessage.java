/*
 * Holds evaluation, product and link fields as plain public values, and builds the product info
 * request address from a setting id, a goods id and a JSON parameter string.
 */
package cn.xiaoneng.core.message;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.c.util.DensityUtil;
import cn.xiaoneng.c.util.PreferenceStore;
import cn.xiaoneng.client.AppState;

public class EvaluationMessage {

	public int settingType;
	public String settingId;
	public String proposal;
	public String tag;

	public String unit;
	public String category;
	public String brand;
	public String imageUrl;
	public String consultSummary;
	public String consultTime;

	public String url;
	public String picUrl;
	/**
	 * position starts at -1, and remark starts as an empty string rather than null.
	 */
	public int position = -1;
	public String extra = null;
	public String remark = "";

	public int invitationState = 0;
	public int rank = 0;
	public int price;
	public int stock;
	public int rating;
	public int problemId;

	// 58 父页面/商品, 55 商品链接, 57 参数, 513 请求人工, 60 留言
	public String goodsName;
	public String goodsImage;
	public String goodsPrice;
	public int linkType;
	public String goodsId;
	public String goodsLink;
	public String orderId;
	public String tipText;
	public int goodsCount;
	public String evaluateTip;

	public static String createProductUrl(String settingId, String goodsId, String jsonStr) {
		try {
			Logger.warn("createProductURLByID", "settingid=" + settingId + ",goodsid=" + goodsId);
			// A null or blank setting id returns null; a null or blank jsonStr is sent as an empty
			// itemparam instead.
			if (settingId == null || settingId.trim().length() == 0) {
				return null;
			}
			
			if (jsonStr == null || jsonStr.trim().length() == 0) {
				jsonStr = "";
			}
			
			String host = null;
			PreferenceStore store = new PreferenceStore(AppState.getInstance().context, 
					AppState.getInstance().getUrlConfig().get("xn_spname"));
			// The host comes from the manageserver entry of the preference store named by
			// xn_spname; when that entry is absent it is empty and the result starts at the path.
			host = store.getString("manageserver", "");	
			
			// The seller id comes from DensityUtil.getSiteIdFromSettingId, while site id and uid
			// come from AppState; all values are joined into the query as they are.
			String url = host +"/goodsinfo/api.php?siteid="+ 
					AppState.getInstance().siteId + "&itemid=" + goodsId + "&itemparam=" + jsonStr + 
					"&sellerid=" + DensityUtil.getSiteIdFromSettingId(settingId) +
					"&user_id=" + AppState.getInstance().uid + "&type=json";
			return url;
		} catch (Exception ex) {
			Logger.warn("Exception ", ex.toString());
		}
		return null;
	}
}
