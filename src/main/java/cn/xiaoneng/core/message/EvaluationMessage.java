package cn.xiaoneng.core.message;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.c.util.DensityUtil;
import cn.xiaoneng.c.util.PreferenceStore;
import cn.xiaoneng.client.AppState;

public class EvaluationMessage {

	public int settingType;
	public String settingId;
	public String title;
	public String description;

	public String unit;
	public String category;
	public String brand;
	public String imageUrl;
	public String sellerName;
	public String sellerId;

	public String url;
	public String picUrl;
	public int position = -1;
	public String extra = null;
	public String remark = "";

	public int index = 0;
	public int total = 0;
	public int price;
	public int stock;
	public int flag;
	public int status;

	/**
	 * Returns null when settingId is blank or building fails. A null or blank jsonStr is sent as
	 * an empty itemparam.
	 */
	public static String createProductUrl(String settingId, String goodsId, String jsonStr) {
		try {
			Logger.warn("createProductURLByID", "settingid=" + settingId + ",goodsid=" + goodsId);
			if (settingId == null || settingId.trim().length() == 0) {
				return null;
			}
			
			if (jsonStr == null || jsonStr.trim().length() == 0) {
				jsonStr = "";
			}
			
			String host = null;
			PreferenceStore store = new PreferenceStore(AppState.getInstance().context, 
					(String)AppState.getInstance().getUrlConfig().get("xn_spname"));
			// With no stored "manageserver" the host is empty, so the result starts with
			// "/goodsinfo/api.php".
			host = store.getString("manageserver", "");	
			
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
