package testsupport;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calderio.bdyc.ui.MainActivity;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.core.message.LeaveWord;
import cn.xiaoneng.tchatui.activity.ChatActivity;
import cn.xiaoneng.tchatui.chatlistener.ChatListener;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;
import standin.chat.ChatBackend;

/** A visitor's chat as the merchant has it: opened from the consultation tab's list, typed into, looked at. */
public class Chat {

	/** The consultation tab of the logged-in main screen and the merchant's tap on the visitor's row: the chat screen, connected. */
	public static ChatActivity open(MainActivity main, String visitorId) throws Exception {
		ChatBackend backend = Env.startServers();
		wifi();
		ListView list = Consultation.open(main);
		String name = backend.t2d.visitorName(visitorId);
		Env.waitUntil(name + " in the list", () -> position(list, name) >= 0);
		list.performItemClick(null, position(list, name), 0);
		ChatActivity chat = App.next(ChatActivity.class);
		String lost = chat.getString(AppResources.StringRes.xnutil_error_10009);
		Env.waitUntil("the chat connected", () -> backend.tchat.isOpen(visitorId) && !shows(chat, lost));
		return chat;
	}

	/** The device on Wi-Fi as a phone reports it (Robolectric's default network has no type name, which the SDK reads). */
	public static void wifi() {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(App.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
	}

	/** The device without a network. */
	public static void offline() {
		shadowOf(App.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	/** The chat screen's end button, confirmed; the screen closes. */
	public static void end(ChatActivity chat) {
		chat.findViewById(AppResources.IdRes.xn_chat_close).performClick();
		ShadowDialog.getLatestDialog().findViewById(AppResources.IdRes.tv_toconfirm).performClick();
		App.finished(chat);
	}

	/** The chat screen's back button; the screen closes, the chat goes on. */
	public static void back(ChatActivity chat) {
		chat.findViewById(AppResources.IdRes.sdt_chat_back).performClick();
		App.finished(chat);
	}

	/** The first shown view of the type under root, or null. */
	public static View shown(View root, Class<? extends View> type) {
		if (root.isShown() && type.isInstance(root)) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = shown(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Opens the chat's function panel and taps the function with that label; returns the screen it starts. */
	public static <T extends android.app.Activity> T function(ChatActivity chat, int label, Class<T> screen) {
		tapFunction(chat, label);
		return App.next(screen);
	}

	/** Opens the chat's function panel and taps the function with that label. */
	public static void tapFunction(ChatActivity chat, int label) {
		chat.findViewById(AppResources.IdRes.btn_plus).performClick();
		later(200);
		View name = App.find(chat.findViewById(AppResources.IdRes.ll_facechoose), chat.getString(label));
		((View) name.getParent()).findViewById(AppResources.IdRes.messageFunctionBtn).performClick();
	}

	/** Types into the chat's input box and presses its send button. */
	public static void send(ChatActivity chat, String text) {
		((TextView) chat.findViewById(AppResources.IdRes.et_sendmessage)).append(text);
		chat.findViewById(AppResources.IdRes.btn_send).performClick();
	}

	/** Whether the chat screen shows the text (in its list of messages, its title or its tips). */
	public static boolean shows(ChatActivity chat, String text) {
		return App.texts(chat).contains(text);
	}

	/** Lets the main looper's clock run on, for what the screen posts with a delay. */
	public static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * The open chat's leave-message settings as the core hands them to the UI (notifyMenu): pairs of a field's
	 * title (留言, 姓名, 电话, 邮箱) and 1 required (shown) or 0 shown only.
	 */
	public static void leaveWords(Object... titlesAndRequired) {
		List<LeaveWord> words = new ArrayList<LeaveWord>();
		for (int i = 0; i + 1 < titlesAndRequired.length; i += 2) {
			LeaveWord word = new LeaveWord();
			word.title = (String) titlesAndRequired[i];
			word.required = (Integer) titlesAndRequired[i + 1];
			word.show = 1;
			words.add(word);
		}
		ChatListener.getInstance().notifyMenu(ChatManager.getInstance().getCurrentSessionId(), 0, "", words);
	}

	/** The list position (as a tap reports it) of the row whose name ends with the visitor's (the list shows "(city)name"), -1 if none. */
	private static int position(ListView list, String name) {
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			if (Consultation.text(list.getAdapter().getView(i, null, list), AppResources.IdRes.nname).endsWith(name)) {
				return i;
			}
		}
		return -1;
	}
}
