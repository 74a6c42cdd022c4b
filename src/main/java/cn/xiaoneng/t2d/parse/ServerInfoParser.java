/*
 * Fetches a server-information document over HTTP or HTTPS on a new background thread and hands
 * either the parsed tag-to-text map or an error code to a ServerInfoListener. Both
 * fetchServerAddress overloads run the same loop. Each attempt opens a GET connection and reads
 * the whole body into memory. A body containing an im_onGetFlashServer('-1') style marker is
 * treated as an error reply; any other body is passed to XmlParser.readXmlToMap. Error replies,
 * non-200 statuses and exceptions all draw down one shared attempt counter. The two-argument
 * overload reports through the listener field, while the three-argument overload uses its own
 * argument.
 */
package cn.xiaoneng.t2d.parse;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.t2d.config.GlobalParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class ServerInfoParser {

    /**
     * getInstance creates this on its first call and returns it from then on; the private
     * constructor means getInstance is the only place that makes one.
     */
    private static ServerInfoParser instance;
    /**
     * Public, so it can be written directly as well as through setListener; the three-argument
     * fetchServerAddress never reads it.
     */
    public ServerInfoListener listener = null;

    /**
     * 获取ServerInfoParser单例对象
     *
     * @return ServerInfoParser 单例对象
     */
    public static ServerInfoParser getInstance() {

        if (null == instance) {
            instance = new ServerInfoParser();
        }

        return instance;
    }


    private ServerInfoParser() {
    }

    /**
     * 获取服务器信息
     *
     * @param urlStr         xml地址
     * @param topNodeOfXml   xml中数据标签的头标签
     */
    public void fetchServerAddress(final String urlStr, final String topNodeOfXml) {
        Logger.debug("ServerInfoParser # getServerAddressByHttp # in; urlStr: " + urlStr + "; topNodeOfXml: " + topNodeOfXml);
        // A null or empty URL returns at once with no thread started and no callback, so the
        // listener never hears about it.
        if(null==urlStr || "".equals(urlStr)){
            return;
        }
        // All network work and every listener call happen on this new thread, so callbacks arrive
        // off the caller's thread, and the method returns before any result exists.
        new Thread(new Runnable() {

            @Override
            public void run() {

                HttpURLConnection httpConn = null;
                InputStream inputStream = null;
                ByteArrayOutputStream outputStream = null;
                ByteArrayInputStream inputStream2 = null;
                Map<String, String> serverInfoMap = new HashMap<String, String>();
                String url = AppConfig.httpForceToHttps(urlStr);
                // Error replies and non-200 statuses pre-decrement and report once the count
                // reaches 0, which allows three attempts (3→2, 2→1, 1→0, then report). Exceptions
                // decrement only while the count is above 0 and report when one occurs at 0, so
                // four exceptions in a row are needed. Mixed failures draw down the same counter.
                int reconnectCount = 3;
                while (reconnectCount >= 0) {
                    // 尝试连接服务器
                    try {
                        Logger.debug("ServerInfoParser # getServerAddressByHttp # start connect flashserver; reconnectCount: " + reconnectCount);

                        URL myUrl = new URL(url);

                        //Https方式
                        if (myUrl.getProtocol().toLowerCase().equals("https")) {
                            httpConn = (HttpsURLConnection) myUrl.openConnection();
                            //Http方式
                        } else if (myUrl.getProtocol().toLowerCase().equals("http")) {
                            httpConn = (HttpURLConnection) myUrl.openConnection();
                        }

                        // Connect and read each time out after 10 seconds; a timeout throws an
                        // IOException and is handled by the catch branch like any other failed
                        // attempt.
                        httpConn.setConnectTimeout(10 * 1000);
                        httpConn.setReadTimeout(10 * 1000);
                        httpConn.setRequestMethod("GET");
                        // getInputStream throws IOException for 4xx and 5xx statuses, so those
                        // statuses reach the catch branch rather than the non-200 branch below.
                        inputStream = httpConn.getInputStream();
                        outputStream = new ByteArrayOutputStream();
                        Logger.debug("dev001,HttpUtil # 获取服务器地址 # httpConn.getResponseCode: " + httpConn.getResponseCode());
                        if (httpConn.getResponseCode() == 200) {
                            // The body is read in 1024-byte chunks until end of stream, so the
                            // whole reply is in memory before any check is made.
                            byte[] buffer = new byte[1024];
                            int bytesread = 0;
                            //外层循环，从从input reader里读取数据
                            while ((bytesread = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesread);
                            }
                            byte[] b = outputStream.toByteArray();
                            // The body is decoded with the platform default charset only to search
                            // for the error markers; the XML parser gets the raw bytes and decodes
                            // them as UTF-8 itself.
                            String s = new String(b);
                            // Either marker anywhere in the body makes this an error reply, and
                            // such a body is never parsed.
                            if (s.contains("im_onGetFlashServer('cannot get data', '-1')") || s.contains("im_onGetFlashServer('-1')")) {
                                // 错误输入
                                if (--reconnectCount > 0) {
                                    // continue still runs the finally block, so this attempt's
                                    // streams and connection are closed before the next try.
                                    continue;
                                }

                                Logger.debug("ServerInfoParser # getServerAddressByHttp # start connect flashserver failure, errorID: 100079");
                                // Reached on the third error reply in a row, when the
                                // pre-decrement takes the count from 1 to 0.
                                listener.onError("100079");
                                break;
                            } else {
                                // The buffered bytes are wrapped again because the network stream
                                // has already been read to its end.
                                inputStream2 = new ByteArrayInputStream(b);

                                serverInfoMap = XmlParser.readXmlToMap(inputStream2, topNodeOfXml);
                                // onResult gets whatever readXmlToMap returns. That can be a
                                // partial or empty map when the XML is malformed, or null when
                                // topNodeOfXml is null or empty.
                                listener.onResult(serverInfoMap);

                            }

                            if (null == serverInfoMap) {
                                continue;
                            }

                            // Only this overload sets the flag, and only after a non-null map has
                            // been delivered.
                            GlobalParams.crashReportEnabled = true;
                            Logger.debug("ServerInfoParser # getServerAddressByHttp # start connect flashserver successfully");
                            return;

                        } else {
                            // A non-200 reply counts down like the error reply above; 10009 is
                            // reported once, when the attempts are used up.
                            if (--reconnectCount > 0) {
                                continue;
                            }
                            listener.onError("10009");
                            break;
                        }
                    } catch (Exception e) {
                        // 断开重连

                        if(reconnectCount <= 0) { //断开连接
                            Logger.debug("ServerInfoParser # getServerAddressByHttp # start connect flashserver failure, errorID: 10000");
                            // Only an exception thrown while the count is already 0 reports 10000;
                            // the earlier attempts that brought the count there can be any mix of
                            // failures.
                            listener.onError("10000");
                        } else {
                            reconnectCount--;
                            continue;
                        }
                        // break ends the thread after the single error callback.
                        break;
                    } finally {
                        // The finally block runs on every continue, break and return, so each
                        // attempt's resources are released. Failures while closing or
                        // disconnecting are only printed and never reach the listener.
                        try {
                            if (null != inputStream) {
                                inputStream.close();
                            }
                            if (null != outputStream) {
                                outputStream.close();
                            }
                            if (null != inputStream2) {
                                inputStream2.close();
                            }
                            if (null != httpConn) {
                                httpConn.disconnect();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

        }).start();
    }


    /**
     * 获取服务器信息
     *
     * @param urlStr          xml地址
     * @param topNodeOfXml    xml中数据标签的头标签
     * @param listener        回调
     */
    public void fetchServerAddress(final String urlStr, final String topNodeOfXml, final ServerInfoListener listener) {
        // Runs the same fetch and retry loop as the two-argument overload, with three differences:
        // callbacks go to the listener argument, which shadows the field; the response body is
        // logged; and GlobalParams is left unchanged on success.
        Logger.debug("ServerInfoParser # getServerAddressByHttp # in; urlStr: " + urlStr + "; topNodeOfXml: " + topNodeOfXml);
        if(null==urlStr || "".equals(urlStr)){
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {

                HttpURLConnection httpConn = null;
                InputStream inputStream = null;
                ByteArrayOutputStream outputStream = null;
                ByteArrayInputStream inputStream2 = null;
                Map<String, String> serverInfoMap = new HashMap<String, String>();
                String url = AppConfig.httpForceToHttps(urlStr);
                int reconnectCount = 3;
                while (reconnectCount >= 0) {
                    // 尝试连接服务器
                    try {
                        Logger.debug("ServerInfoParser # getServerAddressByHttp # start connect flashserver; reconnectCount: " + reconnectCount);

                        URL myUrl = new URL(url);

                        //Https方式
                        if (myUrl.getProtocol().toLowerCase().equals("https")) {
                            httpConn = (HttpsURLConnection) myUrl.openConnection();
                            //Http方式
                        } else if (myUrl.getProtocol().toLowerCase().equals("http")) {
                            httpConn = (HttpURLConnection) myUrl.openConnection();
                        }

                        httpConn.setConnectTimeout(10 * 1000);
                        httpConn.setReadTimeout(10 * 1000);
                        httpConn.setRequestMethod("GET");
                        inputStream = httpConn.getInputStream();
                        outputStream = new ByteArrayOutputStream();

                        if (httpConn.getResponseCode() == 200) {
                            byte[] buffer = new byte[1024];
                            int bytesread = 0;
                            //外层循环，从从input reader里读取数据
                            while ((bytesread = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesread);
                            }
                            byte[] b = outputStream.toByteArray();
                            String s = new String(b);
                            Logger.debug("ServerInfoParser # getServerAddressByHttp # content=" + s);
                            if (s.contains("im_onGetFlashServer('cannot get data', '-1')") || s.contains("im_onGetFlashServer('-1')")) {
                                // 错误输入
                                if (--reconnectCount > 0) {
                                    continue;
                                }

                                Logger.debug("ServerInfoParser # getServerAddressByHttp # start connect flashserver failure, errorID: 100079");
                                listener.onError("100079");
                                break;
                            } else {
                                inputStream2 = new ByteArrayInputStream(b);

                                serverInfoMap = XmlParser.readXmlToMap(inputStream2, topNodeOfXml);
                                // The map goes to the listener passed in, even if the listener
                                // field holds something else.
                                listener.onResult(serverInfoMap);

                            }

                            if (null == serverInfoMap) {
                                continue;
                            }

                            Logger.debug("ServerInfoParser # getServerAddressByHttp # start connect flashserver successfully");
                            return;

                        } else {
                            // Non-200 statuses allow three attempts here as well, after which
                            // 10009 is reported once.
                            if (--reconnectCount > 0) {
                                continue;
                            }
                            listener.onError("10009");
                            break;
                        }
                    } catch (Exception e) {
                        // 断开重连

                        if(reconnectCount <= 0) { //断开连接
                            Logger.debug("ServerInfoParser # getServerAddressByHttp # start connect flashserver failure, errorID: 10000");
                            listener.onError("10000");
                        } else {
                            reconnectCount--;
                            continue;
                        }

                        break;
                    } finally {
                        try {
                            if (null != inputStream) {
                                inputStream.close();
                            }
                            if (null != outputStream) {
                                outputStream.close();
                            }
                            if (null != inputStream2) {
                                inputStream2.close();
                            }
                            if (null != httpConn) {
                                httpConn.disconnect();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

        }).start();
    }


    /**
     * 获取到服务器信息的回调
     */
    public interface ServerInfoListener {
        /**
         * Called on the fetch thread with the parsed map, which may be empty, or null when
         * topNodeOfXml is null or empty.
         */
        public void onResult(Map<String, String> resultMap);

        /**
         * Called at most once per fetch, because each call is followed by a break. The code is
         * 100079 after repeated error replies, 10009 after repeated non-200 statuses, or 10000
         * after repeated exceptions.
         */
        public void onError(String errcode);
    }


    /**
     * 查找包含前缀的字符串
     *
     * @param content                待查找内容
     * @param splitElement           分隔符
     * @param containString          前缀
     * @return                       找到的字符串
     */
    public String findLineWithPrefix(String content, String splitElement, String containString) {

        // Null content gives null, the same result as finding no match.
        if (null == content) {
            return null;
        }
        String address = null;
        // split treats splitElement as a regular expression, so characters such as . or | must be
        // escaped, and trailing empty pieces are dropped.
        String lines[] = content.split(splitElement);
        for (String line : lines) {
            // The loop does not stop at the first hit, so the last matching line wins. For
            // example, content "a=1\nb=2\na=3" split on "\n" with prefix "a=" gives "a=3".
            if (line.startsWith(containString)) {
                address = line;
            }
        }
        return address;
    }

    /**
     * 设置回调
     *
     * @param listener 回调
     */
    public void setListener(ServerInfoListener listener) {
        // The two-argument fetchServerAddress reads this field when a callback fires, not when the
        // fetch starts, so it must be set before a result or error arrives.
        this.listener = listener;
    }

}
