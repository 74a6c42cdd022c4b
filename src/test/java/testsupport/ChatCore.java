package testsupport;

import org.robolectric.RuntimeEnvironment;

import cn.xiaoneng.client.AppState;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;

/** The chat SDK as the consultation screen starts it: init as the merchant app, then the merchant's login. */
public class ChatCore {

	public static final String SELLER = "kf_1000_ISME9754_T2D_seller1";

	/** Returns once the login has made the merchant's database (its basic info row). */
	public static void loggedIn() {
		ChatManager.getInstance().init(RuntimeEnvironment.getApplication(), "kf_1000", "AndroidAPP", 1, 0);
		ChatManager.getInstance().requestTransfer(SELLER, null, 0);
		Env.waitUntil("the login's database", () -> AppState.getInstance().chatDao != null
				&& AppState.getInstance().chatDao.loadBasicInfo() != null);
	}
}
