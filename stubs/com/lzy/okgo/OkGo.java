/*
 * Stand-in/replacement for OkGo (the HTTP request library, 2.x surface), written on okhttp 3.14.9 (served).
 * get(url) serves both call styles the project uses, OkGo.get(url) and OkGo.<T>get(url), and post(url) the
 * same; the request is run by request.GetRequest (or PostRequest) on one shared OkHttpClient.
 */
package com.lzy.okgo;

import android.app.Application;

import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OkGo {

	private static OkGo instance;
	private final OkHttpClient client;

	private OkGo() {
		client = new OkHttpClient.Builder()
				.connectTimeout(60, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS)
				.build();
	}

	public static synchronized OkGo getInstance() {
		if (instance == null)
			instance = new OkGo();
		return instance;
	}

	/** Called once from the Application's onCreate: makes the shared client. */
	public static void init(Application app) {
		getInstance();
	}

	public OkHttpClient getOkHttpClient() {
		return client;
	}

	public static <T> GetRequest<T> get(String url) {
		return new GetRequest<T>(url);
	}

	public static <T> PostRequest<T> post(String url) {
		return new PostRequest<T>(url);
	}
}
