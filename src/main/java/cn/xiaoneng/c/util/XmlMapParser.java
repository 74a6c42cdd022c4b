/*
 * Flattens an XML document, read from a string or else from a stream, into one map of attribute
 * names and element text, using Android's pull parser.
 */
package cn.xiaoneng.c.util;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import cn.xiaoneng.log.Logger;

public class XmlMapParser {
	
	/**
	 * A non-blank xmlStr replaces inStream, and with neither, null is returned. The stream in use
	 * is closed before returning, including one passed in by the caller.
	 */
	public static Map<String, String> parseXmlToMap(String xmlStr , InputStream inStream){
		
		Map<String, String> map = null;

		try {
            if (xmlStr != null && xmlStr.trim().length() != 0) {
            	// Escapes bare "&" so the parser accepts it, unless the string already contains
            	// "&amp;", in which case it is left untouched. An "&" that starts an entity such as
            	// "&lt;" stays, so the parser decodes it.
            	if(!xmlStr.contains("&amp;")){
					xmlStr = xmlStr.replaceAll("&(?!(lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
				}
                // getBytes uses the platform default charset, UTF-8 on Android, which matches the
                // parser's input encoding below.
                inStream = new ByteArrayInputStream(xmlStr.getBytes());
            }
			if (inStream == null) { return null; }
			XmlPullParser xmlDoc = Xml.newPullParser();
			xmlDoc.setInput(inStream, "utf-8");//为Pull解释器设置要解析的XML数据
			String tag = null;
			int type = xmlDoc.getEventType();
			
			//从开始标签到结束标签，type的值依次是：START_DOCUMENT,START_TAG,TEXT,END_TAG,END_DOCUMENT
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
					case XmlPullParser.START_DOCUMENT:
						// The map is created only at START_DOCUMENT, so an exception before that
						// returns null, while a later one returns the entries gathered so far.
						map = new HashMap<String, String>();
						break;

					case XmlPullParser.START_TAG:
						// Attribute names and tag names share one map, so a later attribute or
						// element of the same name overwrites the earlier value; <a id="1"><b
						// id="2"/></a> keeps id=2.
						tag = xmlDoc.getName();
						for(int i = 0; i < xmlDoc.getAttributeCount(); i++) {
							map.put(xmlDoc.getAttributeName(i), xmlDoc.getAttributeValue(i));
						}
						break;
					case XmlPullParser.TEXT:
						// Text goes under the most recently opened tag, and any "&amp;" still
						// present after the parser decodes entities becomes "&".
						map.put(tag, xmlDoc.getText().replace("&amp;", "&"));	
						break;
					case XmlPullParser.END_TAG:
						break;
				}
				type = xmlDoc.next();
			}

		} catch (Exception e) {
			Logger.info("Exception pullFromXMLToMap xmlString="+xmlStr);
		}finally{
			if(inStream != null){
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}
    
}
