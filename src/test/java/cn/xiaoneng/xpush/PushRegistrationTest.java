/*
 * Logs in on a vendor-configured device and checks the first push login the backend records. It
 * expects device type huawei, the client id AppConfig gives for the app, and lastchattime 0. The
 * push service must also be the next started service.
 */
package cn.xiaoneng.xpush;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.t2d.session.service.XNService;
import standin.chat.ChatBackend;
import testsupport.App;
import testsupport.ChatCore;
import testsupport.Env;
import testsupport.Push;

/** At the merchant's login the push channel is chosen for the device and the device registered with the push server. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

	@Test
	public void loginRegistersTheDeviceOnItsVendorChannel() throws Exception {
		Push.huaweiDevice();
		App.logIn();
		// Servers start only after the app login, so the push login is awaited rather than
		// assumed.
		ChatBackend backend = Env.startServers();
		Env.waitUntil("the push login", () -> !backend.push.devices(ChatCore.SELLER).isEmpty());
		Map<String, String> device = backend.push.devices(ChatCore.SELLER).get(0);
		assertEquals("huawei", device.get("devicetype"));
		assertEquals(AppConfig.getClientId(App.app(), null, 1), device.get("clientid"));
		assertEquals("0", device.get("lastchattime"));
		assertEquals(XNService.class.getName(), shadowOf(App.app()).getNextStartedService().getComponent().getClassName());
	}
}
