package testsupport;

import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;

import com.calderio.bdyc.ui.MainActivity;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.tchatui.activity.ChatActivity;
import cn.xiaoneng.xpush.push.PrefsStore;

/** Push steps the tests share: the device's push channel, the app going to the background and back, the notifications shown. */
public class Push {

	/** This device is a Huawei phone (its system property), and the app has the Huawei channel on (prefs "xpush"). */
	public static void huaweiDevice() {
		ShadowSystemProperties.override("ro.com.google.clientidbase", "android-huawei");
		PrefsStore.putBoolean(App.app(), "enableHuaweiPush", true);
		PrefsStore.putString(App.app(), "huaweiappId", "10086");
	}

	/** How Android ranks the app's process, as ActivityManager reports it (Robolectric reports no process at all). */
	public static void process(int importance) {
		RunningAppProcessInfo info = new RunningAppProcessInfo(App.app().getPackageName(), Process.myPid(), null);
		info.importance = importance;
		shadowOf(App.app().getSystemService(ActivityManager.class)).setProcesses(List.of(info));
	}

	/** The visitor's chat opened from the logged-in main screen, the app in front; the chat covers the main screen. */
	public static ChatActivity chat(MainActivity main, String visitorId) throws Exception {
		process(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		ChatActivity chat = Chat.open(main, visitorId);
		stop(main);
		return chat;
	}

	/** The merchant leaves the chat by its back arrow for the visitor list, then goes to the home screen. */
	public static void leaveChatForHome(MainActivity main, ChatActivity chat) {
		chat.findViewById(AppResources.IdRes.sdt_chat_back).performClick();
		stop(chat);
		ReflectionHelpers.callInstanceMethod(chat, "performDestroy");
		back(main);
		stop(main);
		process(RunningAppProcessInfo.IMPORTANCE_CACHED);
	}

	/** The visitor writes: the notification the app shows. */
	public static Notification says(String visitorId, String text) throws Exception {
		Env.startServers().tchat.visitorSays(visitorId, text);
		Env.waitUntil("the notification", () -> !shown().isEmpty());
		return shown().get(0);
	}

	/** The merchant comes back to the main screen (the activity's own restart and resume, fragments too). */
	public static void back(MainActivity main) {
		process(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		ReflectionHelpers.callInstanceMethod(main, "performRestart", ClassParameter.from(boolean.class, true));
		ReflectionHelpers.callInstanceMethod(main, "performResume", ClassParameter.from(boolean.class, false),
				ClassParameter.from(String.class, "resume"));
		Env.idleFor(100);
	}

	/** A screen another covers: paused and stopped as the activity does it itself (fragments too). */
	private static void stop(Activity screen) {
		ReflectionHelpers.callInstanceMethod(screen, "performPause");
		ReflectionHelpers.callInstanceMethod(screen, "performStop", ClassParameter.from(boolean.class, true),
				ClassParameter.from(String.class, "stop"));
	}

	/** The notifications the app shows now. */
	public static List<Notification> shown() {
		return shadowOf((NotificationManager) App.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The notification shown with that text. */
	public static Notification shown(String text) {
		for (Notification notification : shown()) {
			if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
				return notification;
			}
		}
		throw new AssertionError("no notification " + text + " in " + shown().size());
	}
}
