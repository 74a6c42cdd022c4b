/*
 * Covers three rules push depends on. Channel selection is read from a system property and the
 * xpush preferences. The rights test runs real SDK logins against the backend and reads what
 * UserRightManager stores. The notification test calls NotificationHelper directly and inspects
 * each notification's tap intent.
 */
package cn.xiaoneng.xpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import android.app.Notification;
import android.content.Intent;

import com.calderio.bdyc.ui.MainActivity;

import cn.xiaoneng.t2dui.init.SdkHelper;
import cn.xiaoneng.xpush.notification.NotificationHelper;
import cn.xiaoneng.xpush.push.PrefsStore;
import cn.xiaoneng.xpush.push.PushChannelSelector;
import cn.xiaoneng.xpush.push.PushType;
import cn.xiaoneng.xpush.push.UserRightManager;
import standin.chat.ChatBackend;
import standin.chat.T2dService;
import testsupport.App;
import testsupport.ChatCore;
import testsupport.Env;
import testsupport.Push;

/** The rules push rests on: the channel a device gets, the push server's answer to a login, a notification's content. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {

	@Test
	public void aVendorChannelNeedsTheVendorsDeviceTheAppsSwitchAndItsId() {
		// { system property, prefs switch, prefs id key, id } → channel
		Object[][] cases = { { "android-huawei", "enableHuaweiPush", "huaweiappId", "10086", PushType.THIRD_HUAWEI },
				{ "android-huawei", "enableHuaweiPush", "huaweiappId", " ", PushType.ANDROID },
				{ "android-huawei", null, "huaweiappId", "10086", PushType.ANDROID },
				{ "android-xiaomi", "enableXiaomiPush", "xiaomiappPackageName", "com.calderio.bdyc", PushType.THIRD_XIAOMI },
				{ "android-xiaomi", "enableXiaomiPush", "huaweiappId", "10086", PushType.ANDROID },
				{ "android", "enableHuaweiPush", "huaweiappId", "10086", PushType.ANDROID } };
		// Worked through the table: a vendor channel needs the vendor's property, its switch and a
		// non-blank id under its own key, so a space id, a missing switch, a wrong id key or a
		// plain android property each give ANDROID.
		for (Object[] c : cases) {
			// Clearing the xpush prefs keeps one case's switch and id from leaking into the next.
			App.app().getSharedPreferences("xpush", 0).edit().clear().commit();
			ShadowSystemProperties.override("ro.com.google.clientidbase", (String) c[0]);
			if (c[1] != null) {
				PrefsStore.putBoolean(App.app(), (String) c[1], true);
			}
			PrefsStore.putString(App.app(), (String) c[2], (String) c[3]);
			// The message is the case row, so a failure names its inputs.
			assertEquals(java.util.Arrays.toString(c), c[4], PushChannelSelector.resolve(App.app()));
		}
	}

	@Test
	public void aRunningRightIsRenewedAtEachLoginAndOneRunOutIsWithdrawn() throws Exception {
		ChatBackend backend = Env.startServers();
		String seller2 = T2dService.SITE + T2dService.MARK + "seller2";
		Push.huaweiDevice();
		// The right is granted for a year from now to the first seller only; seller2 has none.
		backend.push.grant(ChatCore.SELLER, System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
		for (int i = 1; i <= 2; i++) {
			// Each round waits until the right is stored with a nonzero expiration, then logs out.
			login(backend, "seller1", "pass123", i);
			Env.waitUntil("the right given, and its time kept", () -> UserRightManager.hasUserRight(App.app())
					&& !"0".equals(UserRightManager.getExpirationTime(App.app())));
			SdkHelper.getInstance().logout();
		}
		// the time the first answer gave the right goes with the next login
		assertEquals("0", backend.push.logins(ChatCore.SELLER).get(0).get("lastchattime"));
		assertTrue(Long.parseLong(backend.push.logins(ChatCore.SELLER).get(1).get("lastchattime")) > 0);
		login(backend, "seller2", "pass456", 1);
		// The rights flag is stored per user id with the _rightStatus suffix; the default true
		// keeps the wait going until false is written.
		Env.waitUntil("the right withdrawn", () -> !PrefsStore.getBoolean(App.app(), seller2 + "_rightStatus", true));
		assertFalse(UserRightManager.hasUserRight(App.app()));
		assertEquals("0", UserRightManager.getExpirationTime(App.app()));
		SdkHelper.getInstance().logout();
	}

	/** The merchant's SDK login (as BaseApplication makes it), up to its n-th push login. */
	private static void login(ChatBackend backend, String user, String password, int n) {
		// The callback is empty; the backend's push login count, reaching n for this round, is
		// what shows the login went through.
		SdkHelper.getInstance().login(T2dService.SITE, user, password, (success, userId, msg) -> {
		});
		Env.waitUntil("the push login", () -> backend.push.logins(T2dService.SITE + T2dService.MARK + user).size() == n);
	}

	@Test
	public void aNotificationShowsTheVisitorAndTheTextAndItsTapOpensThatVisitor() {
		NotificationHelper.showNotification(App.app(), 0, "你好", "kf_1000_ISME9754_guest1", "Ann", "Ann", "");
		// Bob's call passes the string null where Ann's passes her name, and his text shows
		// without a name prefix. The next call, with a null visitor id, shows nothing, leaving
		// three.
		NotificationHelper.showNotification(App.app(), 0, "在吗", "kf_1000_ISME9754_guest2", "Bob", "null", "");
		NotificationHelper.showNotification(App.app(), 0, "无访客", null, "", "", "");
		// Only the notification made after this preference names MainActivity as its tap target.
		// The two before it have taps that are not activity intents.
		PrefsStore.putString(App.app(), "notificationClickToActivity", MainActivity.class.getName());
		NotificationHelper.showNotification(App.app(), 0, "订单", "kf_1000_ISME9754_guest3", "Cid", "Cid", "");
		List<Notification> shown = Push.shown();
		assertEquals(3, shown.size());
		String[][] expected = { { "Ann: 你好", "kf_1000_ISME9754_guest1", null }, { "在吗", "kf_1000_ISME9754_guest2", null },
				{ "Cid: 订单", "kf_1000_ISME9754_guest3", MainActivity.class.getName() } };
		for (String[] e : expected) {
			Notification notification = Push.shown(e[0]);
			assertEquals(App.app().getString(com.calderio.bdyc.R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
			Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(e[1], tap.getStringExtra("extraId"));
			assertEquals(e[2] != null, shadowOf(notification.contentIntent).isActivity());
			// A tap intent without a component reads as null, matching the rows with no target.
			assertEquals(e[2], null == tap.getComponent() ? null : tap.getComponent().getClassName());
		}
	}
}
