package cn.xiaoneng.tchatui.uiutils;

import android.content.Context;
import android.media.AudioManager;

import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.c.util.PreferenceStore;
import cn.xiaoneng.client.AppState;
import cn.xiaoneng.core.message.ChatParams;
import cn.xiaoneng.core.message.MessageSender;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;
import cn.xiaoneng.tchatui.chatlistener.EvaluationConfig;

import java.util.Map;

/**
 * The SDK's settings as the chat UI sees them. They live in the "xnsdkconfig" preferences, which
 * storage.ConfigLoader reads into AppState.getUrlConfig(); loadDefaultConfig writes the defaults
 * there before the core first reads them.
 */
public class ConfigCache {

	public static final String PREFS_NAME = "xnsdkconfig";

	/**
	 * Flash server list (the server addresses of a site); the core appends "?siteid=...".
	 */
	public static final String FLASH_SERVER_URL = "http://chat.backend.example/getflashserver";

	/**
	 * Writes every key ConfigLoader reads that is not there yet, so settings already stored are
	 * kept. The directories lie under AppConfig.storageDir and end in "/", because callers append
	 * file names to them directly.
	 */
	public static void loadDefaultConfig(Context context) {
		PreferenceStore sp = new PreferenceStore(context, PREFS_NAME);
		// All three server settings start with the same URL.
		putDefault(sp, "xn_flashserver_url_online", FLASH_SERVER_URL);
		putDefault(sp, "xn_flashserver_url_rd", FLASH_SERVER_URL);
		putDefault(sp, "xn_flashserver_url_test", FLASH_SERVER_URL);
		putDefault(sp, "xn_spname", "xnsdk_data");
		// Every value is stored as a string, numbers included.
		putDefault(sp, "xn_trailsessionrefreshtime", "30");
		putDefault(sp, "xn_pic_dir", AppConfig.storageDir + "xnpic/");
		putDefault(sp, "xn_pic_thumb_dir", AppConfig.storageDir + "xnpic/thumb/");
		putDefault(sp, "xn_audio_dir", AppConfig.storageDir + "xnaudio/");
		putDefault(sp, "xn_file_dir", AppConfig.storageDir + "xnfile/");
		putDefault(sp, "xn_pic_user_manage_dir", AppConfig.storageDir + "xnpic/user/");
	}

	private static void putDefault(PreferenceStore sp, String key, String value) {
		// Only missing keys are written, so a stored value is never overwritten here.
		if (!sp.hasKey(key)) {
			sp.putString(key, value);
		}
	}

	/**
	 * Makes the settings readable from a component that may run before the chat was started,
	 * e.g. after the process was restarted.
	 */
	public static void init(Context context) {
		// An existing context is kept. The application context is used because it outlives the
		// component passed in.
		if (AppState.getInstance().context == null) {
			AppState.getInstance().context = context.getApplicationContext();
		}
		// This runs on every call; stored settings stay as they are.
		loadDefaultConfig(context);
	}

	/**
	 * The settings map: directories (xn_pic_dir, xn_pic_thumb_dir, xn_audio_dir,
	 * xn_pic_user_manage_dir), xn_spname and the flash server URLs.
	 */
	public static Map<String, String> getConfig() {
		return AppState.getInstance().getUrlConfig();
	}

	/**
	 * Now in milliseconds on the server's clock (the local clock plus the offset the core keeps).
	 */
	public static String getCurrentTimeString() {
		// lastSyncTime is added as an offset. An offset of -2000 gives a time 2 s behind the local
		// clock.
		return String.valueOf(System.currentTimeMillis() + AppState.getInstance().lastSyncTime);
	}

	/**
	 * Takes the audio focus for a short while, so a music player that is playing pauses.
	 */
	public static void pauseMusicIfPlaying(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null && audioManager.isMusicActive()) {
			// With a null listener this class is not told when the focus is lost or regained. A
			// transient gain asks other players to pause rather than stop.
			audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}
	}

	/**
	 * After the process was killed the core no longer has a site. It then hands back the chat
	 * sessions it saved ("basicinfo" apart), and each gets its per-session data back, keyed by its
	 * chat session id as ChatManager keeps them. Nothing happens while the core is still set up.
	 */
	public static void reInitSdk(Context context, int model) {
		Map<String, Map<String, Object>> chatInfo = MessageSender.getInstance().loadUrlConfig(context);
		// Null means the core still has its site and nothing needs restoring.
		if (chatInfo == null) {
			return;
		}
		ChatManager manager = ChatManager.getInstance();
		manager.model = model;
		for (Map.Entry<String, Map<String, Object>> entry : chatInfo.entrySet()) {
			Map<String, Object> info = entry.getValue();
			// Entries without data are skipped, like "basicinfo".
			if ("basicinfo".equals(entry.getKey()) || info == null) {
				continue;
			}
			// The values are stored as Object. A value of another type than the cast throws
			// ClassCastException.
			EvaluationConfig session = manager.getOrCreateSession((String) info.get("chatsessionid"));
			if (session != null) {
				session.updateSession(manager, null, (String) info.get("settingid"), (String) info.get("settingname"),
						null, null, (ChatParams) info.get("chatparams"));
			}
		}
	}
}
