package testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calderio.bdyc.R;
import com.calderio.bdyc.ui.MainActivity;

/**
 * The program's start as Android runs it (the manifest's launcher in the real BaseApplication), and the steps
 * the tests share from there: logging in to MainActivity, taking up the activity the program started, and
 * looking at a screen (visible texts, a PNG). Web views are Robolectric's: they record URLs and fetch nothing,
 * so a page's steps are driven through the app's own WebViewClient, with what the stand-in answers.
 */
public class App {

	public static final String USER = "seller1";
	public static final String PASSWORD = "pass123";
	private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the manifest's launcher as Android does, through its MAIN/LAUNCHER intent. */
	public static Activity launch() {
		// Robolectric plays a sound only if it knows its length: every sound the program plays gets one.
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
		return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	/** Creates, starts, resumes and shows the activity the intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
			CONTROLLERS.put(controller.get(), controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** What Android does once an activity started here has finished: pauses, stops and destroys it. */
	public static void finished(Activity activity) {
		assertTrue("not finishing", activity.isFinishing());
		CONTROLLERS.remove(activity).pause().stop().destroy();
	}

	/** The intent of the activity the program started last (taken off the list), checked to be of that class. */
	public static Intent started(Class<? extends Activity> type) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Starts the activity the program started last, as Android would. */
	public static <T extends Activity> T next(Class<T> type) {
		return start(started(type));
	}

	/** Waits until the program has started another activity. */
	public static void waitForStart(String what) {
		Env.waitUntil(what, () -> shadowOf(app()).peekNextStartedActivity() != null);
	}

	/** Types a login name and password into the login screen and presses its button. */
	public static void submit(Activity login, String user, String password) {
		((TextView) login.findViewById(R.id.login_username)).setText(user);
		((TextView) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_submit).performClick();
	}

	/**
	 * From the program's start with the stand-ins running: the launcher, the merchant's login name and
	 * password, then MainActivity once the SDK login has reached the chat backend and the home figures are in.
	 */
	public static MainActivity logIn() throws Exception {
		standin.chat.ChatBackend backend = Env.startServers();
		Activity login = launch();
		submit(login, USER, PASSWORD);
		waitForStart("MainActivity after the login");
		MainActivity main = next(MainActivity.class);
		Env.waitUntil("the SDK login", () -> sdkLoggedIn() && backend.t2d.status(ChatCore.SELLER) != 0);
		Env.waitUntil("the home figures", () -> main.findViewById(R.id.index_tv_name) != null
				&& !((TextView) main.findViewById(R.id.index_tv_name)).getText().toString().isEmpty());
		return main;
	}

	/** Whether the SDK's login has been answered by the chat backend. */
	public static boolean sdkLoggedIn() {
		return cn.xiaoneng.t2d.config.GlobalParams.loginUser != null && cn.xiaoneng.t2d.config.GlobalParams.loginUser.getCustomerUser() != null;
	}

	/** The texts a person sees on the screen (an empty field shows its hint), top to bottom. */
	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** The texts a person sees in a part of the screen, top to bottom. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		collect(root, texts);
		return texts;
	}

	/** The visible view under root that shows the text. */
	public static TextView find(View root, String text) {
		if (root.isShown() && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A finger pulls the view down from its top, as for pull-to-refresh. */
	public static void pull(View view) {
		float x = view.getWidth() / 2f, distance = 200 * view.getResources().getDisplayMetrics().density;
		long time = android.os.SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			MotionEvent event = MotionEvent.obtain(time, time + i * 20, actions[i], x, 10 + distance * Math.min(i, 2) / 2, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString()
					: text.getHint() == null ? "" : text.getHint().toString();
			if (!shown.isEmpty()) {
				texts.add(shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Draws the screen into a PNG (needs @GraphicsMode(NATIVE) on the test class). */
	public static void png(Activity activity, File file) throws Exception {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The WebViewClient the app gave its web view, to call its hooks as the WebView would. */
	public static WebViewClient client(WebView view) {
		return shadowOf(view).getWebViewClient();
	}

	/** The web view's page as the WebView loads it: started, then finished. */
	public static void loaded(WebView view) {
		String url = shadowOf(view).getLastLoadedUrl();
		client(view).onPageStarted(view, url, null);
		client(view).onPageFinished(view, url);
	}

	/** Where the stand-in's answer to a page sends the browser (its redirect), or null for the page itself. */
	public static String redirect(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		try {
			int status = connection.getResponseCode();
			if (status != 200 && status != 302) {
				throw new AssertionError(url + ": HTTP " + status);
			}
			return connection.getHeaderField("Location");
		} finally {
			connection.disconnect();
		}
	}
}
