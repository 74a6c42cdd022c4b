/*
 * Turns an XML stream into a flat map from element name to text content using Android's pull
 * parser, skipping the element named by topNodeOfXml.
 */
package cn.xiaoneng.t2d.parse;

import android.util.Xml;

import cn.xiaoneng.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {


    /**
     * 将xml读取为标签名到文本的映射，头标签除外
     *
     * @return 标签名到文本的映射，参数无效时返回null
     */
    public static Map<String, String> readXmlToMap(InputStream inputStream, String topNodeOfXml) {
        Logger.debug("XmlParser # readXmlToMap # inputStream: " + inputStream + "; topNodeOfXml: " + topNodeOfXml);
        // Invalid arguments are the only way to get null back; parse errors still return a map.
        if(null == inputStream || null==topNodeOfXml || "".equals(topNodeOfXml)){
            return null;
        }
        Map<String, String> infoMap = new HashMap<String, String>();
        // 创建XmlPullParse 实例
        XmlPullParser parser = Xml.newPullParser();

        try {

            // 获取输入流，并设置编码
            parser.setInput(inputStream, "UTF-8");
            // 获取事件类型
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT://文档开始
                        break;
                    case XmlPullParser.START_TAG://标签开始
                        // nextText reads the element's text and moves to its end tag. An element
                        // that has child elements makes nextText throw, which stops parsing with
                        // only the entries read so far. When a name repeats, the last text is
                        // kept.
                        if (!topNodeOfXml.equals(parser.getName())) {
                            infoMap.put(parser.getName(), parser.nextText().toString());
                        }
                        break;
                }
                eventType = parser.next();//获取当前的事件类型

            }

        } catch (XmlPullParserException e) {
            // Parse and read errors are only printed, and the map filled up to that point is
            // returned.
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The caller's stream is closed here whether or not parsing succeeded.
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return infoMap;
    }
}
