/*
 * Stand-in/replacement for the image loader: com.a.a.g_2 is the short name of Glide; this adapter hands on
 * to Glide 3.7.0 (served). g_2.a(Context) = Glide.with(the application context: Glide's activity path would
 * reach into the support-library classes), then a(String) = load, h() = centerCrop, a(BitmapTransformation) =
 * transform, a(int) = placeholder, b(int) = error, a(ImageView) = into.
 */
package com.a.a;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.Target;

public class g_2 {

	/** Glide.with(Context) */
	public static Loader a(Context context) {
		return new Loader(Glide.with(context.getApplicationContext()));
	}

	/** RequestManager */
	public static class Loader {
		private final RequestManager manager;

		Loader(RequestManager manager) {
			this.manager = manager;
		}

		/** load(String) */
		public Request a(String url) {
			return new Request(manager.load(url));
		}
	}

	/** DrawableRequestBuilder */
	public static class Request {
		private DrawableRequestBuilder<String> builder;

		Request(DrawableRequestBuilder<String> builder) {
			this.builder = builder;
		}

		/** centerCrop() */
		public Request h() {
			builder = builder.centerCrop();
			return this;
		}

		/** transform(BitmapTransformation) */
		public Request a(BitmapTransformation transformation) {
			builder = builder.transform(transformation);
			return this;
		}

		/** placeholder(int) */
		public Request a(int resourceId) {
			builder = builder.placeholder(resourceId);
			return this;
		}

		/** error(int) */
		public Request b(int resourceId) {
			builder = builder.error(resourceId);
			return this;
		}

		/** into(ImageView) */
		public Target<GlideDrawable> a(ImageView view) {
			return builder.into(view);
		}
	}
}
