package cn.xiaoneng.tchatui.uiutils;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.tchatui.tracking.PageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a visitor's trail: a JSON array of page views, oldest first, each an object with the keys
 * pagetitle, pageurl, source, visitday, pvtime, pvtimestamp, ip, device, system, browser, timeslong
 * and orderid.
 */
public class TrailJsonParser {

	/**
	 * Every key here is in the map from getLatestTrailToMap, as "" when the view lacks it, so
	 * callers can read any of them without a null check.
	 */
	private static final String[] KEYS = {"pagetitle", "pageurl", "source", "visitday", "pvtime", "pvtimestamp",
			"ip", "device", "system", "browser", "timeslong", "orderid"};

	/**
	 * The latest page view (the last element) as key to text, or null when the text holds none.
	 */
	public static Map<String, String> getLatestTrailToMap(String json) {
		// Malformed text, a last element that is no object, or any other failure gives null, the
		// same as an empty array.
		try {
			JSONArray views = new JSONArray(json);
			if (views.length() == 0) {
				return null;
			}
			JSONObject view = views.getJSONObject(views.length() - 1);
			Map<String, String> latest = new HashMap<String, String>();
			for (String key : KEYS) {
				latest.put(key, view.optString(key, ""));
			}
			return latest;
		} catch (Exception e) {
			Logger.warn("TrailJsonParser # getLatestTrailToMap # ", e.toString());
			return null;
		}
	}

	/**
	 * Every page view, newest first; the source goes into remark. Null when the text is no array.
	 */
	public static List<PageInfo> getAllPVToList(String json) {
		try {
			JSONArray views = new JSONArray(json);
			List<PageInfo> pages = new ArrayList<PageInfo>();
			// Walks backwards so the newest view comes first; an empty array gives an empty list,
			// not null.
			for (int i = views.length() - 1; i >= 0; i--) {
				// ip, device, system and browser are not copied. One bad element makes the whole
				// result null.
				JSONObject view = views.getJSONObject(i);
				PageInfo page = new PageInfo();
				page.setPageTitle(view.optString("pagetitle", ""));
				page.setPageUrl(view.optString("pageurl", ""));
				page.setPvTime(view.optString("pvtime", ""));
				page.setPvTimeStamp(view.optString("pvtimestamp", ""));
				page.setVisitDay(view.optString("visitday", ""));
				page.setTimesLong(view.optString("timeslong", ""));
				page.setOrderId(view.optString("orderid", ""));
				page.setRemark(view.optString("source", ""));
				pages.add(page);
			}
			return pages;
		} catch (Exception e) {
			Logger.warn("TrailJsonParser # getAllPVToList # ", e.toString());
			return null;
		}
	}
}
