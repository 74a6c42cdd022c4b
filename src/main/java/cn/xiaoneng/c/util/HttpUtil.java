/*
 * Sends HTTP GET and POST requests and returns the response body decoded as UTF-8, the literal
 * "responseerrorcode" for any status other than 200, or null when an exception occurs. getRequest
 * and postRequest block the caller. getRequestAsync and postRequestAsync run those same methods as
 * tasks on the ExecutorHolder executor and pass the string to a ResultCallback. The async paths
 * share one static callback field, so a finishing task reports to whichever callback was stored
 * last. Both blocking paths pass the URL through AppConfig.httpForceToHttps, and only GET also
 * percent-encodes Chinese characters in it.
 */
package cn.xiaoneng.c.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import cn.xiaoneng.log.Logger;

/**
 * Blocking GET and POST helpers that return the body as a string, plus async variants that run
 * them on the ExecutorHolder pool and deliver the result through one shared static callback.
 */
public class HttpUtil {


    //返回结果回调
    private static ResultCallback resultCallback;

    /**
     * Ignores null so the shared field keeps its previous callback. Both async methods call this
     * before submitting their task, and nothing ever clears it.
     */
    private static void setResultCallback(ResultCallback resultCallback) {
        if (resultCallback == null)
            return;

        HttpUtil.resultCallback = resultCallback;
    }




    //GET请求并回调返回结果
    public static void getRequestAsync(final String urlStr, ResultCallback onConnectResult) {
        Logger.debug("HttpUtil # performGetRequestToStringWithResult # urlStr: " + urlStr + "; onConnectResult: " + onConnectResult);
        // A null callback returns at once without sending anything, since there would be nowhere
        // to deliver the result.
        if (onConnectResult == null)
            return;

        try {
            // Overwrites the shared static field. The task below reads that field when it finishes
            // rather than capturing onConnectResult, so if another async call replaces it first,
            // this result goes to the newer callback.
            setResultCallback(onConnectResult);

            ExecutorHolder.getInstance().getExecutor().execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Runs on a pool thread. A null result (exception) and
                            // "responseerrorcode" (non-200) are both passed to the callback
                            // unchanged.
                            String resultStr = getRequest(urlStr);

                            Logger.debug("ljj001,HttpUtil # performGetRequestToStringWithResult # resultStr: " + resultStr);
                            if (resultCallback != null)
                                resultCallback.onResult(resultStr);
                        }
                    }
            );

        } catch (Exception e) {
            // Reached if getting the executor or submitting to it fails; the callback is then
            // never invoked.
            e.printStackTrace();
        }
    }



    /**
     * Replaces each character in U+4E00..U+9FA5 with its URLEncoder form and copies everything
     * else as is, spaces included; e.g. "a中b" with UTF-8 becomes "a%E4%B8%ADb".
     */
    public static String encodeChineseChars(String str, String charset) throws UnsupportedEncodingException {
        //中文字符处理
        Pattern p = Pattern.compile("[\u4E00-\u9FA5]");
        Matcher m = p.matcher(str);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            // The encoded text holds only '%' escapes, so appendReplacement finds no '$' or
            // backslash to interpret as a group reference.
            m.appendReplacement(b, URLEncoder.encode(m.group(0), charset));
        }
        // Appends the text after the last match, or the whole string when nothing matched.
        m.appendTail(b);

        return b.toString();
    }



    //GET请求
    public static String getRequest(String urlStr) {
        Logger.debug("HttpUtil # performGetRequestToString # urlStr: " + urlStr);
        String resultStr = null;
        HttpURLConnection conn = null;
        InputStream inStream = null;

        try {

            //1.转义中文字符
            urlStr = encodeChineseChars(AppConfig.httpForceToHttps(urlStr), "UTF-8");



            //2.请求
            URL url = new URL(urlStr);
            String protocol = url.getProtocol();
            if (protocol.toLowerCase().equals("https")) { //https

                // HttpsURLConnection extends HttpURLConnection, so both branches end up using the
                // same API from here on.
                conn = (HttpsURLConnection) url.openConnection();

            } else if (protocol.toLowerCase().equals("http")) {
                conn = (HttpURLConnection) url.openConnection(); //取得表示连接的URLConnection实例
            }

            // Only http and https produce a connection; any other scheme leaves conn null, this
            // call throws, and the catch makes the method return null. The 10 s connect and read
            // timeouts also surface as exceptions and give null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true); //从服务器获取数据

            // The first getResponseCode sends the request and waits for the status line; the check
            // below reuses the stored code instead of sending again.
            Logger.debug("ljj001,HttpUtil # performGetRequestToStringWithResult,getResponseCode: " + conn.getResponseCode());

            //3.发送请求
            if (conn.getResponseCode() != 200) {
                // Callers must compare against this literal to tell a failed status from a body;
                // the error body itself is never read.
                resultStr = "responseerrorcode";
            } else {
                inStream = conn.getInputStream();
                resultStr = readStream(inStream, "UTF-8");
            }
        } catch (Exception ex) {
            // Any failure (malformed URL, I/O, timeout) leaves resultStr null.
            ex.printStackTrace();
        } finally {
            // Runs on success and failure alike: the stream is closed first, then the connection
            // is disconnected.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (conn != null)
                conn.disconnect();
        }

        return resultStr;
    }


    //POST请求
    public static void postRequestAsync(final String urlStr, final Map<String, String> params, HttpUtil.ResultCallback onConnectResult) {
        Logger.debug("HttpUtil # performPostRequestToStringWithResult # urlStr: " + urlStr + "; params: " + params + "; onConnectResult: " + onConnectResult);
        if (onConnectResult == null)
            return;

        try {
            // Same shared-field handoff as getRequestAsync: the task reports to whatever callback
            // is stored when it finishes.
            setResultCallback(onConnectResult);

            ExecutorHolder.getInstance().getExecutor().execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            String resultStr = postRequest(urlStr, params);

                            Logger.debug("HttpUtil # performPostRequestToStringWithResult # resultStr: " + resultStr);
                            if (resultCallback != null)
                                resultCallback.onResult(resultStr);
                        }
                    }
            );


        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    //POST请求
    public static String postRequest(String urlStr, Map<String, String> params) {
        Logger.debug("HttpUtil # performPostRequestToString # urlStr: " + urlStr + "; params: " + params);

        String resultStr = null;
        HttpURLConnection conn = null;
        InputStream inStream = null;

        try {

            // Unlike getRequest, Chinese characters in the URL are not percent-encoded here; only
            // the form values in the body are encoded.
            urlStr = AppConfig.httpForceToHttps(urlStr);

            //1.请求
            URL url = new URL(urlStr);
            String protocol = url.getProtocol();
            if (protocol.toLowerCase().equals("https")) { //https

                conn = (HttpsURLConnection) url.openConnection();

            } else if (protocol.toLowerCase().equals("http")) {
                conn = (HttpURLConnection) url.openConnection(); //取得表示连接的URLConnection实例
            }

            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true); //从服务器获取数据
            conn.setDoOutput(true); //必须设置，让服务器知道要发post
            conn.setUseCaches(false); //设置不能缓存，提交数据

            //语句参数
            StringBuffer sb = buildQueryString(params, "UTF-8");

            //输出流
            byte[] mydata = sb.toString().getBytes();

            // Headers must be set before getOutputStream, which commits them. Content-Length is
            // the byte count of the form, e.g. "a=1+2&b=x" gives 9.
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(mydata.length));
            OutputStream outputStream = conn.getOutputStream(); //设置输出流
            outputStream.write(mydata);


            //2.发送请求
            if (conn.getResponseCode() != 200) {
                resultStr = "responseerrorcode";
                inStream = null;
            } else {
                inStream = conn.getInputStream();
                resultStr = readStream(inStream, "UTF-8");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (conn != null)
                conn.disconnect();
        }


        return resultStr;
    }


    //构建语句参数
    private static StringBuffer buildQueryString(Map<String, String> params, String encode) {
        // Joins key=value pairs with '&' in the map's iteration order. Keys are appended as given
        // and only values are URL-encoded; e.g. {a="1 2", b="x"} yields "a=1+2&b=x".
        StringBuffer sb = new StringBuffer();
        try {

            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(entry.getKey());
                sb.append("=");

                String value = entry.getValue();
                String sss = URLEncoder.encode(value, encode);
                sb.append(sss);
                sb.append("&");
            }
            // Drops the trailing '&'. With an empty map the buffer is empty, deleteCharAt(-1)
            // throws, and the catch returns an empty body.
            sb.deleteCharAt(sb.length() - 1);

        } catch (Exception ex) {
            // A null value makes URLEncoder.encode throw, so only the pairs appended so far are
            // returned, still ending in '&'.
            ex.printStackTrace();
        }
        return sb;
    }


    /**
     * Buffers the whole body in 1 KB reads and decodes it once at the end, so a multi-byte UTF-8
     * character split across two reads still decodes correctly. Returns null for a null stream or
     * on IOException.
     */
    private static String readStream(InputStream inputStream, String encode) {
        Logger.debug("HttpUtil # getResultString # inputStream: " + inputStream + "; encode: " + encode);

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        String resultStr = null;

        if (inputStream != null) {
            try {
                while ((len = inputStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
                resultStr = new String(outStream.toByteArray(), encode);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return resultStr;
    }


    //回调返回结果
    public interface ResultCallback {
        void onResult(String result);
    }
}
