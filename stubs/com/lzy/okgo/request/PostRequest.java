/*
 * Stand-in/replacement for OkGo's PostRequest (2.x surface), on okhttp 3.14.9 (served): a POST to the URL as
 * given, its params in a form-encoded body; run and answered as GetRequest does.
 */
package com.lzy.okgo.request;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

public class PostRequest<T> extends GetRequest<T> {

	public PostRequest(String url) {
		super(url);
	}

	/** The params as the form body (null keys and values left out). */
	@Override
	Request request() {
		FormBody.Builder body = new FormBody.Builder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (e.getKey() != null && e.getValue() != null)
				body.add(e.getKey(), e.getValue());
		}
		return new Request.Builder().url(url).post(body.build()).build();
	}
}
