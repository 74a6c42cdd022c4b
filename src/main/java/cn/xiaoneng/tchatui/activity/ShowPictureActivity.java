/*
 * Shows one picture full screen, chosen by the intent extras read in initView. A GIF goes to a
 * WebView that loads an HTML page wrapping the local file. Any other picture goes to an ImageView
 * that ImageLoader fills, with picHandler passed along; message 100 on that handler attaches
 * PhotoViewAttacher for tap and long-press handling. On both paths a long press or the menu key
 * shows the bottom bar. A tap hides the bar if it is showing and otherwise closes the screen. The
 * save button writes the visible view's drawing cache to a timestamped file in a configured
 * folder.
 */
package cn.xiaoneng.tchatui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.tchatui.image.ImageLoader;
import cn.xiaoneng.tchatui.photoview.PhotoViewAttacher;
import cn.xiaoneng.tchatui.uiutils.ConfigCache;
import cn.xiaoneng.log.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShowPictureActivity extends Activity {

	private ImageView pictureView;// 大图显示界面
	private String pictureSource;// 图片地址
	private String pictureType;// 类型
	private PhotoViewAttacher photoViewAttacher;// 图片管理类
	private WebView gifWebView;// 加载gif动态图界面
	private TextView backButton;// 返回
	private TextView saveButton;// 保存图片
	private LinearLayout bottomLayout;// 底部布局
	private String pictureLocal;// 图片本地地址
	/**
	 * Only created on the non-GIF path, so it stays null while a GIF is shown.
	 */
	public Handler picHandler;// 加载图片
	/**
	 * downTime and upTime are written only by the GIF WebView touch listener, which compares them
	 * to tell a short tap from a hold.
	 */
	private long downTime = 0;// 界面按下时间
	private long upTime = 0;// 界面抬起时间

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.xn_activity_myimage_dialog);
		initView();
	}

	private void initView() {
		// 底部布局
		bottomLayout = (LinearLayout) findViewById(AppResources.IdRes.ll_pic_bottom);
		// 加载gif图界面
		gifWebView = (WebView) findViewById(AppResources.IdRes.wv_biggif);
		// 设置显示大图
		pictureView = (ImageView) findViewById(AppResources.IdRes.show_image_item);
		// Needed so the save button can read this view's pixels through getDrawingCache.
		pictureView.setDrawingCacheEnabled(true);
		// 返回
		backButton = (TextView) findViewById(AppResources.IdRes.tv_pic_back);
		// 保存图片到本地
		saveButton = (TextView) findViewById(AppResources.IdRes.tv_stolocal);

		Intent pictureIntent = getIntent();
		// The "picturesource" extra must be present, because equals is called on it below.
		// "picturetype" must also be non-null unless the source ends in "gif", because equals is
		// called on it at the branch.
		pictureSource = pictureIntent.getStringExtra("picturesource");
		pictureType = pictureIntent.getStringExtra("picturetype");
		pictureLocal = pictureIntent.getStringExtra("picturelocal");
		// The literal "unknown" switches the source to the local path, so the gif check below then
		// tests the local path.
		if (pictureSource.equals("unknown")) {
			pictureSource = pictureLocal;
		}
		// The file ending overrides the passed type: "a/b.gif" becomes "gif" whatever
		// "picturetype" said. The match is case-sensitive, so ".GIF" does not match.
		if (pictureSource.endsWith("gif")) {
			pictureType = "gif";
		}
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ShowPictureActivity.this.finish();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The saved pixels come from the drawing cache of the visible view, the WebView
					// on the GIF path and the ImageView otherwise, so the saved image is what is on
					// screen. Any exception is dropped without a message.
					saveBitmap(pictureType.equals("gif") ? gifWebView.getDrawingCache() : pictureView.getDrawingCache(),
							pictureType);
					Toast.makeText(getApplicationContext(),
							getResources().getString(AppResources.StringRes.xn_tt_savepicture_success),
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
				}
			}
		});
		if (pictureType.equals("gif")) {
			// 给加载gif界面设置数据
			pictureView.setVisibility(View.GONE);
			gifWebView.setVisibility(View.VISIBLE);
			loadGifWebView(pictureSource);
		} else {
			gifWebView.setVisibility(View.GONE);
			pictureView.setVisibility(View.VISIBLE);
			// The handler is built in onCreate on the main thread, so handleMessage runs on the UI
			// thread and may touch views.
			picHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					// Until this message arrives there is no attacher, so the tap and long-press
					// handlers below do not exist yet. Any other what value is ignored.
					case 100:
						photoViewAttacher = new PhotoViewAttacher(pictureView);
						photoViewAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
							@Override
							public void onPhotoTap(View arg0, float arg1, float arg2) {
								Logger.log("tap", "onPhotoTap");
								// The first tap hides the bar and a second tap closes the screen.
								if (bottomLayout.getVisibility() == View.VISIBLE) {
									bottomLayout.setVisibility(View.GONE);
								} else {
									ShowPictureActivity.this.finish();
								}

							}
						});
						photoViewAttacher.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								bottomLayout.setVisibility(View.VISIBLE);
								// Returning false leaves the long click unconsumed.
								return false;
							}
						});
						break;

					}
				}
			};
			// Before the attacher is attached, a plain click on the image closes the screen.
			pictureView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShowPictureActivity.this.finish();
				}
			});
			ImageLoader localImageLoader = ImageLoader.getInstance(this);
			localImageLoader.display(3, pictureLocal, pictureSource, pictureView, null, AppResources.DrawableRes.pic_icon,
					AppResources.DrawableRes.pic_icon, picHandler);
		}

	}

	// onkeyDown监听
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// The menu key shows the bar and then still reaches super.onKeyDown. The back key is
			// consumed after finish.
			bottomLayout.setVisibility(View.VISIBLE);
			break;
		case KeyEvent.KEYCODE_BACK:
			ShowPictureActivity.this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * 
	 *         加载WebView图片
	 */
	private void loadGifWebView(String url) {
		// Lets the save button read the WebView's drawing cache on the GIF path.
		gifWebView.setDrawingCacheEnabled(true);
		// 优先使用缓存
		gifWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		gifWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links opened from the page load inside this same WebView.
				view.loadUrl(url);
				return true;
			}
		});

		gifWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// 显示底部布局
				if(bottomLayout.getVisibility() == View.GONE){
					bottomLayout.setVisibility(View.VISIBLE);
				}
				// Returning true consumes the long click.
				return true;
			}
		});
		gifWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				switch (arg1.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downTime = System.currentTimeMillis();
					break;
				case MotionEvent.ACTION_UP:
					upTime = System.currentTimeMillis();
					// 500 ms is the tap limit. A press down at 1000 and up at 1300 gives 300,
					// which counts as a tap. An 800 ms hold does nothing here and is left to the
					// long-press handler. Returning false lets the WebView still get every event.
					if (upTime - downTime < 500) {
						if (bottomLayout.getVisibility() == View.VISIBLE) {
							bottomLayout.setVisibility(View.GONE);
						} else
							ShowPictureActivity.this.finish();
					}
					break;

				}
				return false;
			}
		});
		String picUrl = "file://" + pictureLocal;
		String data = "<HTML><body bgcolor='#FFFFFF'><div align=center><IMG style='width:100%;'" + "src='" + picUrl
				+ "'/></div></body>" + "</html>";
		gifWebView.loadDataWithBaseURL(picUrl, data, "text/html", "UTF-8", null);
	}

	/**
	 * 
	 *         保存图片到本地指定的地址
	 */
	private void saveBitmap(Bitmap bitmap, String picType) throws IOException {
		try {
			// mkdir creates only the last folder level, so the parent of the configured folder
			// must already exist.
			String currentFilePath = ConfigCache.getConfig().get("xn_pic_user_manage_dir");
			// With time 12345 and type "gif" the file is "12345user.gif".
			String currentTime = System.currentTimeMillis() + "user"; // 获取当前时间
			File location = new File(currentFilePath);
			if (!location.exists()) {
				location.mkdir();
			}
			File savePath = new File(currentFilePath, currentTime + "." + picType);
			if (!savePath.exists()) {
				savePath.createNewFile();
			}
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(savePath));
			// The bitmap is encoded as JPEG at quality 100 whatever extension the name got. The
			// stream is flushed and closed only when compress returns true.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream)) {
				bufferedOutputStream.flush();
				bufferedOutputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, a null bitmap included, comes back as an IOException. The save click
			// handler swallows it, so then no success toast is shown.
			throw new IOException(e.toString());
		}
	}
}
