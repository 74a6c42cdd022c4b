/*
 * Stand-in/replacement for OkGo's GetRequest (2.x surface), on okhttp 3.14.9 (served): a GET whose params go
 * into the query string. execute(callback) runs it on OkHttp's threads, where the callback's convertSuccess
 * turns the answer into T; every on* callback is then delivered on the main thread. A non-2xx answer, a failed
 * call or a failed conversion ends in onError.
 */
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class GetRequest<T> {

	private static Handler mainHandler;

	final String url;
	final Map<String, String> params = new LinkedHashMap<String, String>();

	public GetRequest(String url) {
		this.url = url;
	}

	/** The tag cancels requests in OkGo; nothing here cancels, so it is not kept. */
	public GetRequest<T> tag(Object tag) {
		return this;
	}

	public GetRequest<T> params(Map<String, String> params) {
		this.params.putAll(params);
		return this;
	}

	/** The URL with the params appended as its query string (null keys and values left out). */
	private HttpUrl getUrl() {
		HttpUrl base = HttpUrl.get(url);
		HttpUrl.Builder builder = base.newBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (e.getKey() != null && e.getValue() != null)
				builder.addQueryParameter(e.getKey(), e.getValue());
		}
		return builder.build();
	}

	/** The request that execute sends: a GET of getUrl(). */
	Request request() {
		return new Request.Builder().url(getUrl()).get().build();
	}

	public void execute(AbsCallback<? extends T> callback) {
		run(callback);
	}

	private <R> void run(final AbsCallback<R> callback) {
		Call call = OkGo.getInstance().getOkHttpClient().newCall(request());
		call.enqueue(new Callback() {
			@Override
			public void onFailure(final Call call, final IOException e) {
				post(new Runnable() {
					@Override
					public void run() {
						callback.onError(call, null, e);
					}
				});
			}

			@Override
			public void onResponse(final Call call, final Response response) {
				if (!response.isSuccessful()) {
					response.close();
					final Exception e = new IllegalStateException("HTTP " + response.code() + " " + response.message());
					post(new Runnable() {
						@Override
						public void run() {
							callback.onError(call, response, e);
						}
					});
					return;
				}
				try {
					final R result = callback.convertSuccess(response);
					post(new Runnable() {
						@Override
						public void run() {
							callback.onSuccess(result, call, response);
						}
					});
				} catch (final Exception e) {
					post(new Runnable() {
						@Override
						public void run() {
							callback.onError(call, response, e);
						}
					});
				} finally {
					response.close();
				}
			}
		});
	}

	private static synchronized void post(Runnable task) {
		if (mainHandler == null)
			mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(task);
	}
}
