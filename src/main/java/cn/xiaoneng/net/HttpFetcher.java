/*
 * Performs HTTP GET requests off the calling thread: fetch hands each request to the shared
 * executor, and request reports the outcome to the TaskListener either as UTF-8 text or as the raw
 * response stream. The single instance is created lazily through the holder class.
 */
package cn.xiaoneng.net;

import cn.xiaoneng.c.util.ExecutorHolder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * <b>网络服务管理</b>
 */
public class HttpFetcher {

	private HttpFetcher() {
	};

	public static HttpFetcher getInstance() {
		return InstanceHolder.instance;
	}

	public void fetch(final String urlStr, final int contentType,
			final TaskListener listener) {
		ExecutorHolder.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				request(urlStr, contentType, listener);
			}
		});
	}

	private void request(String urlStr, int contentType, TaskListener listener) {
		StringBuilder builder = new StringBuilder();
		HttpURLConnection connection = null;
		BufferedReader reader = null;
		try {
			URL url = new URL(urlStr);
			connection = (HttpURLConnection) url.openConnection();
			// Timeouts are in milliseconds, so 5 seconds to connect and 10 seconds to read.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("GET");
			connection.connect();
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// State 20 with the HTTP code signals a non-200 reply, and no body is read.
				listener.onResult(20, code, null, null);
				return;
			} else {
				// The listener has to read this stream inside onResult, because the finally block
				// disconnects as soon as the callback returns.
				if (contentType == 200) {
					/*
					 * 当前代码仅支持text类型的数据解析，stream类型另作处理
					 */
					listener.onResult(10, code, null,
							connection.getInputStream());
				} else {
					reader = new BufferedReader(new InputStreamReader(
							connection.getInputStream(), "UTF-8"));
					int ch;
					while ((ch = reader.read()) != -1) {
						char charValue = (char) ch;
						builder.append(charValue);
					}
					listener.onResult(10, code,
							builder.toString(), null);
				}
			}
		} catch (Exception e) {
			// On an exception, such as a malformed URL or a timeout, the listener is not called at
			// all.
			e.printStackTrace();
		} finally {
			try {
				if (reader != null)
					reader.close();
				if (connection != null)
					connection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static class InstanceHolder {
		private static HttpFetcher instance = new HttpFetcher();
	}
}
