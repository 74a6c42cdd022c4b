/*
 * Loads images for chat views from three sources in turn: an in-memory cache, a file on local
 * storage, and an HTTP(S) download. display records in viewUrls which key each ImageView now
 * wants, then shows a placeholder or a memory hit at once. On a miss it hands a LoadTask to a
 * thread pool. The task fetches from file or network, caches the bitmap, and posts a DisplayTask
 * to the view's Activity UI thread, which drops results for a view that has since been bound to
 * another key. Tag 5 takes its own path: it saves the file to disk and loads it into a WebView.
 */
package cn.xiaoneng.tchatui.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.c.util.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

/**
 * 图片三级缓存加载
 * 一级：内存
 * 二级：本地文件
 * 三级：网络
 */
public class ImageLoader {
	/**
	 * Holds bitmaps under the request key. The color bitmap is stored; tag 6 grays a copy each
	 * time it is shown.
	 */
	MemoryCache memoryCache;
	/**
	 * Assigned only on the tag 4 path of fetchBitmap, where a new DiskCache is built for each
	 * fetch.
	 */
	private DiskCache fileCache;
	/**
	 * When false, a request that showCached did not satisfy is dropped and never submitted.
	 */
	private boolean loadingEnabled;
	private boolean placeholderOnly;
	// weakHashMap<ImageView,url> 记录imageView监听的url，根据它拿到cache的图片
	private Map<ImageView, String> viewUrls;
	/**
	 * Keys with a fetch in progress. It is read and written only while holding the LoadTask.class
	 * lock, which serializes fetches for the same key.
	 */
	private HashSet<String> loadingUrls;
	Executor executor;

	/**
	 * Created by the first getInstance call, so the context passed in later calls is ignored.
	 */
	private static ImageLoader instance;

	private int screenWidth;

	/**
	 * Overwritten by every display call, so a DisplayTask from an earlier request signals
	 * whichever handler was passed most recently.
	 */
	private Handler handler;

	private Context context;

	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader(context);
		}
		return instance;
	}

	private ImageLoader(Context context) {
		// The weak keys let an entry vanish once its ImageView is collected; isStale then treats
		// that view's requests as stale.
		this.viewUrls = Collections
				.synchronizedMap(new WeakHashMap<ImageView, String>());
		this.memoryCache = new MemoryCache();
		this.loadingEnabled = true;
		this.placeholderOnly = false;
		this.context = context;
		// The result is used as both the target width and the target height when decoding.
		this.screenWidth = context.getResources().getDisplayMetrics().widthPixels
				/ 1;
		// The cached pool has no thread limit, so each concurrent request can get its own thread
		// at priority 6.
		this.executor = Executors.newCachedThreadPool(new NamedThreadFactory(
				6, "xn-imload"));

		this.loadingUrls = new HashSet<String>();
	}

	public void display(int chatTypeTag, String url, String urlKey,
			ImageView imageView, WebView webView, int resId, int failId,
			Handler handler) {
		// A null or blank key falls back to the URL itself, so the URL then names both the memory
		// entry and the request.
		if (urlKey == null || urlKey.trim().length() == 0) {
			urlKey = url;
		}
		this.handler = handler;
		dispatch(url, urlKey, imageView, webView, resId, screenWidth, failId,
				chatTypeTag);
	}

	private void dispatch(String url, String urlKey, ImageView imageView,
			WebView webView, int resId, int size, int failId, int chatTypeTag) {
		// A true result means the view already shows its final image: a local resource, a
		// placeholder in placeholder-only mode, or a memory hit.
		if (showCached(url, urlKey, imageView, resId, chatTypeTag))
			return;
		else {
			if (loadingEnabled) {
				submit(url, urlKey, imageView, webView, size, failId,
						chatTypeTag);
			}
		}
	}

	private boolean showCached(String url, String urlKey, ImageView imageView,
			int resId, int chatTypeTag) {
		// Tag 5 returns here before viewUrls is updated. Its LoadTask never checks staleness
		// either, because it targets a WebView.
		if (chatTypeTag == 5)
			return false;
		else if (url != null && url.equals("localresid")) {// 直接显示本地资源图片
			imageView.setImageResource(resId);
			return true;
		} else {
			// This entry must be written before any LoadTask runs, because isStale compares each
			// request against it.
			viewUrls.put(imageView, urlKey);
			// 不从缓存中取图片
			if (chatTypeTag == 3) {
				return false;
			} else if (chatTypeTag == 7) {
				return false;
			} else {
				if (placeholderOnly) {
					imageView.setImageResource(resId);
					return true;
				} else {
					if (imageView == null) {
						return false;
					}

					// The placeholder is shown first, so a miss leaves it visible until
					// DisplayTask replaces it.
					imageView.setImageResource(resId);
					Bitmap bm = memoryCache.get(urlKey);
					if (bm != null) {
						if (chatTypeTag == 6) {
							bm = toGrayscale(bm);// 灰色显示
						}
						imageView.setImageBitmap(bm);
						return true;
					} else {
						return false;
					}
				}
			}
		}
	}

	// 设置为灰色
	private Bitmap toGrayscale(Bitmap bmpOriginal) {
		// Draws the source through a saturation-0 color matrix into a new ARGB_4444 bitmap. The
		// source bitmap is left unchanged.
		int width, height;
		height = bmpOriginal.getHeight();
		width = bmpOriginal.getWidth();
		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_4444);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}

	private void submit(String url, String urlKey, ImageView imageView,
			WebView webView, int size, int failId, int chatTypeTag) {
		ImageRequest request = new ImageRequest(url, urlKey, imageView,
				webView, size, failId);
		LoadTask task = new LoadTask(request, chatTypeTag);
		executor.execute(task);
	}

	public class LoadTask implements Runnable {
		ImageRequest request;
		int chatTypeTag;

		LoadTask(ImageRequest request, int chatTypeTag) {
			this.request = request;
			this.chatTypeTag = chatTypeTag;
		}

		@Override
		public void run() {

			try {
				if (chatTypeTag == 5) {// 加载gif图

					// The first argument is used as the local file path and the second as the
					// download address. A file already present is reused without any network
					// access.
					String filePath = downloadToFile(request.url, request.key);

					DisplayTask task = new DisplayTask(null, request,
							filePath, chatTypeTag);
					Activity a = (Activity) request.webView.getContext();
					a.runOnUiThread(task);

				} else {
					// Skips the fetch if the view was rebound to another key after the task was
					// queued.
					if (isStale(request))
						return;

					// Only one task per key fetches at a time. Other tasks for that key wait here
					// for it, then fetch from the file it saved and show the result themselves.
					synchronized (LoadTask.class) {
						// The loop re-checks after every wake-up. notifyAll wakes waiters for
						// every key, and each waiter must keep waiting while its own key is still
						// in the set.
						while (loadingUrls.contains(request.key)) {
							LoadTask.class.wait();
						}
						loadingUrls.add(request.key);
					}

					Bitmap bm = fetchBitmap(request.url, request.key,
							request.size, request.size, chatTypeTag);

					synchronized (LoadTask.class) {
						// This removal must run after each fetch, or every later task for the key
						// would wait forever.
						loadingUrls.remove(request.key);
						LoadTask.class.notifyAll();
					}
					boolean fetched = bm != null;

					// When the fetch fails, the failId image is decoded for display only. It is not
					// cached, so a later load tries the fetch again.
					if (bm == null) {
						if (request != null && request.resId != 0)
							bm = BitmapFactory.decodeResource(
									context.getResources(), request.resId);
					}

					if (bm != null) {
						// Tag 3 results are shown but never cached. Tag 7 skips the lookup in
						// showCached but still stores what it fetches.
						if (chatTypeTag != 3 && fetched) {
							memoryCache.put(request.key, bm);

							// Drops any entry stored under the raw URL, for example by an earlier
							// display call with a blank key, so the bitmap is held only under its
							// key.
							if (!request.key.equals(request.url) && memoryCache.get(request.url) != null) {
								memoryCache.remove(request.url);
							}
						}
						if (chatTypeTag == 6) {
							bm = toGrayscale(bm);
						}
					}

					// Checked again because the fetch can take seconds, during which the view may
					// be rebound.
					if (isStale(request))
						return;

					DisplayTask task = new DisplayTask(bm, request, null,
							chatTypeTag);

					Activity a = (Activity) request.imageView.getContext();
					a.runOnUiThread(task);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class DisplayTask implements Runnable {
		Bitmap bitmap;
		ImageRequest request;
		String path;
		int chatTypeTag;

		public DisplayTask(Bitmap bitmap, ImageRequest request, String path,
				int chatTypeTag) {
			this.bitmap = bitmap;
			this.request = request;
			this.path = path;
			this.chatTypeTag = chatTypeTag;
		}

		@Override
		public void run() {
			if (chatTypeTag != 5) {
				if (handler != null) {
					// Sent before the staleness check, so the handler receives message 100 even
					// when the result is discarded.
					handler.sendEmptyMessage(100);
				}
				// Checked once more on the UI thread, because the view can be rebound between the
				// post and this run.
				if (isStale(request))
					return;

				if (bitmap != null) {
					request.imageView.setImageBitmap(bitmap);
				} else {
					request.imageView.setImageResource(request.resId);
				}
			} else {
				if (request.webView == null)
					return;
				String gifPath = "file://" + path;
				request.webView.loadUrl(gifPath);

			}
		}
	}

	/**
	 * A request is stale when its view now maps to a different key or to none. Example: a recycled
	 * list row whose view was rebound from key A to key B makes every pending request for A stale.
	 */
	boolean isStale(ImageRequest request) {
		String urlKey = viewUrls.get(request.imageView);
		if (urlKey == null || !(urlKey.equals(request.key)))
			return true;
		return false;
	}

	/**
	 * 将gif图片下载到本地
	 */
	private String downloadToFile(String f, String url) {

		try {
			File file = new File(f);
			if (file.exists()) {
				return file.getAbsolutePath();
			}
			URL myFileUrl = null;
			HttpsURLConnection https = null;
			HttpURLConnection conn = null;
			url = AppConfig.httpForceToHttps(url);
			myFileUrl = new URL(url);
			// Any other scheme leaves conn null. The resulting exception is caught below and the
			// method returns null.
			if (myFileUrl.getProtocol().toLowerCase().equals("https")) {
				https = (HttpsURLConnection) myFileUrl.openConnection();
				conn = https;
			} else if (myFileUrl.getProtocol().toLowerCase().equals("http")) {
				conn = (HttpURLConnection) myFileUrl.openConnection();
			}

			conn.setConnectTimeout(5000);// 设置连接超时为5秒
			conn.setReadTimeout(30 * 1000);

			conn.setInstanceFollowRedirects(true);
			conn.setDoInput(true);
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Writing to a ".tmp" file and renaming it afterwards means the exists check above
				// never sees a partly written file at the final path.
				File tmp = new File(f + ".tmp");
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(tmp);
				int len = 0;
				byte[] buffer = new byte[1024];
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				is.close();
				fos.close();
				if (!tmp.renameTo(file)) {
					tmp.delete();
					return null;
				}
			} else {
				return null;
			}
			return file.getAbsolutePath();

		} catch (Exception e) {
			Logger.error("Exception loadGIF ", e.toString());
			return null;
		}
	}

	private Bitmap fetchBitmap(String f, String u, int w, int h, int chatTypeTag) {
		URL myFileUrl = null;
		InputStream is = null;
		OutputStream bos = null;
		Bitmap bitmap = null;
		String url = u;
		try {
			File file = null;
			// Tag 4 takes its file from DiskCache by key. Other tags split the path at its last
			// '/'. Example: "/sdcard/img/a.png" gives directory "/sdcard/img/" and file name
			// "a.png". A path without '/' gives an empty directory, with the whole string as the
			// name.
			if (chatTypeTag == 4) {
				fileCache = new DiskCache(context);
				file = fileCache.getCacheFile(url);
			} else {
				file = getCacheFile(f.substring(0,
						f.lastIndexOf("/") + 1), f.substring(f
						.lastIndexOf("/") + 1));
			}

			// 只使用小于1MB的本地缓存文件
			if (file.length() > 0 && file.length() < 1048576L) {
				// A file that exists but fails to decode is treated like a miss and downloaded
				// again.
				bitmap = decodeSampledFile(file, w, h);
				if (bitmap != null) {
					return bitmap;
				}
			}
			// The network address is the second argument. Anything URLUtil does not see as an
			// http(s) URL ends the fetch with null.
			if (URLUtil.isNetworkUrl(url)) {
				url = urlEncode(url);
			} else {
				return null;
			}

			url = AppConfig.httpForceToHttps(url);

			myFileUrl = new URL(url);
			HttpURLConnection conn = null;
			HttpsURLConnection https = null;
			if (myFileUrl.getProtocol().toLowerCase().equals("https")) {
				https = (HttpsURLConnection) myFileUrl.openConnection();
				conn = https;
			} else if (myFileUrl.getProtocol().toLowerCase().equals("http")) {
				conn = (HttpURLConnection) myFileUrl.openConnection();
			}

			conn.setConnectTimeout(5000);// 设置连接超时为5秒
			conn.setReadTimeout(30 * 1000);

			conn.setInstanceFollowRedirects(true);
			conn.setDoInput(true);
			int responseCode = conn.getResponseCode();

			if (responseCode != HttpURLConnection.HTTP_OK) {
				Logger.error(
						"Exception  ",
						"responseCode=" + responseCode + ",responseMessage="
								+ conn.getResponseMessage());
				return null;
			}
			is = conn.getInputStream();
			// The download overwrites the cache file directly, so the next fetch for this file
			// finds it through the length check above.
			bos = new FileOutputStream(file);
			try {
				copyStream(is, bos);
			} catch (RuntimeException e) {
				// copyStream reports read errors as RuntimeException. Deleting the partial file
				// here keeps a truncated image from being decoded later; the rethrow is caught
				// below and yields null.
				bos.close();
				file.delete();
				throw e;
			}
			bos.close();
			bitmap = decodeSampledFile(file, w, h);
			return bitmap;
		} catch (Exception e) {
			Logger.error("Exception getBitmap ", url + "," + e.toString());
			return null;
		} finally {
			try {
				if (bos != null) {
					bos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				Logger.error("Exception getBitmap finally ", e.toString());
			}
		}

	}

	/**
	 * Url中特殊字符转义
	 */
	public String urlEncode(String url) {
		String value = url;
		try {
			if (value == null) {
				return url;
			}
			// Each character whose default-charset encoding takes more than one byte is replaced,
			// in every occurrence, by its UTF-8 percent-encoding. Example: "a/中.png" becomes
			// "a/%E4%B8%AD.png". The inserted characters are single-byte, so later steps of the
			// loop do not encode them again. Single-byte characters such as spaces are left as
			// they are.
			for (int i = 0; i < value.length(); i++) {
				String tempSs = "" + value.charAt(i);
				if (tempSs.getBytes().length > 1) {// 特殊符号
					String c = value.substring(i, i + 1);
					String encodeC = URLEncoder.encode(c, "UTF-8");
					value = value.replace(c, encodeC);
				}
			}
			return value;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	private File getCacheFile(String cacheDir, String fileName) {
		makeRootDirectory(cacheDir);
		File file = null;
		try {
			file = new File(cacheDir + fileName);
		} catch (Exception el) {
			el.printStackTrace();
			Logger.error("Exception getFilePath ", el.toString());
		}
		return file;

	}

	// 没有就创建
	private void makeRootDirectory(String filePath) {
		try {
			File file = new File(filePath);
			if (!file.exists()) {
				file.mkdirs();
			}
		} catch (Exception e) {
			Logger.error("Exception makeRootDirectory ", e.toString());
		}
	}

	private static Bitmap decodeSampledFile(File f, int width, int height) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the image dimensions into o, which calculateInSampleSize
			// then uses to pick the reduction.
			o.inJustDecodeBounds = true;
			o.inPreferredConfig = Bitmap.Config.RGB_565;
			o.inPurgeable = true;
			o.inInputShareable = true;
			decodeFromFile(f, o);

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = ImageUtils.calculateInSampleSize(o, width, height);
			Bitmap bmp = null;
			try {
				o2.inPreferredConfig = Bitmap.Config.RGB_565;
				o2.inPurgeable = true;
				o2.inInputShareable = true;
				o2.inJustDecodeBounds = false;
				bmp = decodeFromFile(f, o2);
			} catch (OutOfMemoryError e) {
				// 内存不足时加大采样率重试
				o2.inSampleSize = o2.inSampleSize * 4;
				bmp = decodeFromFile(f, o2);
			}

			if (bmp == null)
				return null;
			return bmp;
		} catch (Exception e) {
			Logger.error("Exception decodeFile ", e.toString());
			return null;
		}
	}

	private static Bitmap decodeFromFile(File f, BitmapFactory.Options o)
			throws IOException {
		// The stream is closed in the finally block even when decoding throws, so both decode
		// passes release the file.
		FileInputStream in = new FileInputStream(f);
		try {
			return BitmapFactory.decodeStream(in, null, o);
		} finally {
			in.close();
		}
	}

	/*
	 * 把InputStream的流写到outputstream
	 */
	public static void copyStream(InputStream is, OutputStream os) {
		try {
			final int bufferSize = 1024;
			byte[] bytes = new byte[bufferSize];
			for (;;) {
				// Copies the stream in 1024-byte chunks until read returns -1.
				int count = is.read(bytes, 0, bufferSize);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (IOException ex) {
			Logger.error("Exception CopyStream ", ex.toString());
			// Rethrown unchecked so that fetchBitmap can tell a failed copy apart from a completed
			// one and delete the file.
			throw new RuntimeException(ex);
		}
	}

	private class ImageRequest {
		public String url;
		public String key;
		public ImageView imageView;
		private int size;
		public int resId;
		public WebView webView;

		public ImageRequest(String url, String urlKey, ImageView imageView,
				WebView webView, int size, int failId) {
			this.url = url;
			this.key = urlKey;
			this.imageView = imageView;
			this.webView = webView;
			this.size = size;
			// The fail image id is stored as resId. It is decoded when the fetch fails and shown
			// by DisplayTask when there is no bitmap.
			this.resId = failId;
		}
	}

	private static class NamedThreadFactory implements ThreadFactory {
		private static final AtomicInteger poolNumber = new AtomicInteger(1);
		private final ThreadGroup group;
		private final AtomicInteger threadNumber = new AtomicInteger(1);
		private final String namePrefix;
		private final int priority;

		NamedThreadFactory(int priority, String name) {
			this.priority = priority;
			SecurityManager s = System.getSecurityManager();
			group = (s != null) ? s.getThreadGroup() : Thread.currentThread()
					.getThreadGroup();
			// Threads are named with the prefix, the pool number and the thread number. Example:
			// "xn-imload1-thread-1" is the first thread of the first factory created.
			namePrefix = name + poolNumber.getAndIncrement() + "-thread-";
		}

		public Thread newThread(Runnable r) {
			Thread t = new Thread(group, r, namePrefix
					+ threadNumber.getAndIncrement(), 0);
			// Threads are forced to non-daemon status, whatever the creating thread was.
			if (t.isDaemon())
				t.setDaemon(false);
			// Priority 6 is one above Thread.NORM_PRIORITY (5).
			t.setPriority(priority);
			return t;
		}
	}

}
