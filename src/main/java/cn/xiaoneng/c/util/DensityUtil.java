/*
 * Parses small XML strings into flat key-value maps with a pull parser, storing element text under
 * the element name and stopping at the document end or the first parser error. It also tests
 * service IDs for marker substrings, derives a site ID from a setting ID, looks up status and
 * rating labels in StringResources and converts between dp and pixels. getScreenSize caches its
 * measurement in a static array shared by all callers.
 */
package cn.xiaoneng.c.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import cn.xiaoneng.log.Logger;
import org.xmlpull.v1.XmlPullParser;

public class DensityUtil {
	/**
	 * Width and height in pixels; both zero means not yet measured.
	 */
	private static int[] screenSize = new int[2];
	
	public static Map<String,String> parseXmlToMap(String lable, String handlerURL, InputStream inputStream){
	    // lable names an element whose text is not collected, and a non-blank handlerURL string
	    // replaces inputStream as the XML source.
	    if(lable == null||lable.trim().length() == 0) return null;
		if(handlerURL != null && handlerURL.trim().length() != 0 ){
		    inputStream = new ByteArrayInputStream(handlerURL.getBytes());
		}
	    if(inputStream == null) return null;
	    
	    // 0 is START_DOCUMENT, so after a failed setInput the loop still runs and ends when next()
	    // throws.
	    int eventType = 0;

	    Map<String,String> map = new HashMap<String,String>();
		XmlPullParser pullParser = Xml.newPullParser();
		String key,value;		
		Logger.info("server7=");				
		try {
			pullParser.setInput(inputStream, "utf-8");
			eventType = pullParser.getEventType();
		} catch (Exception e) {
			Logger.error("Exception pullFromXMLToMap:",e.toString());
		}

		while (eventType != XmlPullParser.END_DOCUMENT) {
			
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;				
			case XmlPullParser.START_TAG:					
				if (!(lable).equals(pullParser.getName())){
					try{
						key = pullParser.getName();
						// nextText only reads an element with no children. An element that holds
						// child elements throws and is skipped, and a repeated tag name overwrites
						// the earlier value.
						value = new String(pullParser.nextText());
						map.put(key, value);
					}catch(Exception e){
						Logger.error("Exception pullFromXMLToMap:",e.toString());
					}
				}
				break;

			}
			try {
				eventType = pullParser.next();
			} catch (Exception e) {
				Logger.error("Exception pullFromXMLToMap:",e.toString());
				eventType = XmlPullParser.END_DOCUMENT;
			}
		}
		return map;
	};
	
	/**
	 * Stores every attribute of <msg> under its own name, and the text of <msg>, <msgtype> and
	 * <evaluate> under the element name. '&' is escaped first so that raw ampersands in the text
	 * parse.
	 */
	public static Map<String, String> parseMsgXml(final String msg){		
		//pass char & for file command
		final String handlerURL = msg.replace("&","&amp;");
		
		//xml pull解析
		Map<String,String> map = new HashMap<String,String>();
		XmlPullParser pullParser = Xml.newPullParser();
		ByteArrayInputStream inputStream = null;
		int eventType = 0;
		inputStream = new ByteArrayInputStream(handlerURL.getBytes());		
		Logger.info("server7=");				
		try {
			pullParser.setInput(inputStream, "utf-8");
			eventType = pullParser.getEventType();
		} catch (Exception e) {
			Logger.warn("Exception pullFromXMLToMap eventType1:"+ e.toString());
		}
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;				
			case XmlPullParser.START_TAG:
				if (("msg").equals(pullParser.getName())){											
					try{										
						for( int i=0;i<pullParser.getAttributeCount();i++){
							map.put(pullParser.getAttributeName(i), pullParser.getAttributeValue(i));
						}
						// type为5的消息不读取正文
						if (Integer.parseInt(map.get("type")) != 5) {
							// The body is read only when the type attribute parses to a number
							// other than 5. A missing or non-numeric type throws
							// NumberFormatException, which keeps the attributes but not the body.
							map.put(pullParser.getName(), pullParser.nextText());
						}
					}catch(Exception e){
						Logger.warn("Exception pullFromXMLToMap msg:" + e.toString());
					}						
				}
				if (("msgtype").equals(pullParser.getName())){
					try{																
						map.put(pullParser.getName(), pullParser.nextText());
					}catch(Exception e){
						Logger.warn("Exception pullFromXMLToMap msgtype:"+ e.toString());
					}
				}
				if (("evaluate").equals(pullParser.getName())){
					try{
						map.put(pullParser.getName(), pullParser.nextText());
					}catch(Exception e){
						Logger.warn("Exception pullFromXMLToMap evaluate:"+ e.toString());
					}
				}
				break;
			}
			try {
				eventType = pullParser.next();
			} catch (Exception e) {
				Logger.warn("Exception pullFromXMLToMap eventType2:"+ e.toString());
				eventType = XmlPullParser.END_DOCUMENT;
			}
		}
		return map;
	};
	
	public static boolean containsIsmeMarker(String kfID) {
		if (kfID == null) {
			return false;
		}
		
		return kfID.contains("_ISME9754_");
	}
	
	public static boolean containsT2DMarker(String kfID) {
		if (kfID == null) {
			return false;
		}
		
		return kfID.contains("_ISME9754_T2D_");
	}
	
	/**
	 * True only for IDs that contain "_ISME9754_" but not "_ISME9754_T2D_"; null gives false.
	 */
	public static boolean isIsmeNotT2D(String kfID) {
		if (kfID == null) {
			return false;
		}
		
		boolean contain = kfID.contains("_ISME9754_");
		boolean containisme = kfID.contains("_ISME9754_T2D_");
		
		if (contain && containisme) {
			return false;
		}
		
		if (contain && !containisme) {
			return true;
		}
		
		return false;
	}
	
	public static String getSiteIdFromSettingId(String settingid) {
		try {
			if (settingid == null || settingid.trim().length() == 0) {
				return null;
			} else {
				// Keeps the first two underscore-separated parts, e.g. "kf_9001_123" gives
				// "kf_9001". With fewer than two underscores, e.g. "kf_9001", substring gets index
				// -1 and throws, and null is returned.
				String prefix = settingid.substring(0, settingid.indexOf("_"));
				String suffix = settingid.substring(settingid.indexOf("_") + 1);
				return prefix + "_" + suffix.substring(0, suffix.indexOf("_"));
			}
		} catch (Exception e) {
			Logger.warn("Exception getSiteidFromSettingid:"+ e.toString());
			return null;
		}
	}
	
	/**
	 * 得到问题解决状态文字
	 * @param code
	 * @return
	 */
	public static String getSolutionStatusText(int code){
		try {
			// Codes 10, 20 and 30 map to labels, and any other code gives an empty string; a label
			// key not loaded into StringResources gives null.
			if(code==20){
				return StringResources.strings.get("xnutil_solution_following");
			}else if(code==10){
				return StringResources.strings.get("xnutil_solution_unsolved");
			}else if(code==30){
				return StringResources.strings.get("xnutil_solution_resolved");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}

	public static String getEvaluationText(int code){
		try {
			// Ratings 5 down to 1 map to labels from very satisfied to very dissatisfied; other
			// values give an empty string.
			if(code==5){
				return StringResources.strings.get("xnutil_evaluation_very_satisfied");
			}else if(code==4){
				return StringResources.strings.get("xnutil_evaluation_satisfied");
			}else if(code==3){
				return StringResources.strings.get("xnutil_evaluation_ok");
			}else if(code==2){
				return StringResources.strings.get("xnutil_evaluation_dissatisfied");
			}else if(code==1){
				return StringResources.strings.get("xnutil_evaluation_very_dissatisfied");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * 获取屏幕尺寸
	 * @param context
	 * @return
	 */
	public static int[] getScreenSize(Context context){
		// Measures only once, so later calls return the same shared array even if the display
		// changes. A context that is not an Activity throws ClassCastException here.
		if(screenSize[0]==0 && screenSize[1]==0){
		
			DisplayMetrics dm = new DisplayMetrics();
	        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
	        screenSize[0] = dm.widthPixels;
	        screenSize[1] = dm.heightPixels;
		}
        
        return screenSize;
	}
	
	public static int dpToPx(Context context, float dp) {
	    // Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. 3dp at
	    // density 1.5 is 4.5 + 0.5 = 5px.
	    return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	public static int pxToDp(Context context, float px) {
	    // Same rounding in reverse, e.g. 100px at density 3 is 33.3 + 0.5, cast to 33dp.
	    return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
