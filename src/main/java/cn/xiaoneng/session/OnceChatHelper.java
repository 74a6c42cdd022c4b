/*
 * Keeps a per-user flag in a preference file recording that a one-time chat has happened. The file
 * name comes from the "xn_spname" entry of AppState's URL config, and the key is AppState's
 * shortUid plus "_oncechated". markOnceChatted writes the flag and isOnceChatted reads it, so both
 * must build the same file name and key. Each gives up quietly when the context or file name is
 * missing, and logs a warning on any exception.
 */
package cn.xiaoneng.session;

import cn.xiaoneng.client.AppState;
import cn.xiaoneng.c.util.PreferenceStore;
import cn.xiaoneng.log.Logger;

public class OnceChatHelper {

    private static OnceChatHelper instance = null;

    /**
     * Lazily creates the shared instance on the first call and returns that same object on later
     * calls.
     */
    public static OnceChatHelper getInstance() {
        if (instance == null) {
            instance = new OnceChatHelper();
        }
        return instance;
    }

    int status = 0;

    public void release() {

    }

    /**
     * Returns false when there is no context, when the file name is null or blank, or when any
     * exception is thrown; otherwise it returns the stored boolean.
     */
    private boolean isOnceChatted() {
        try {
            if (AppState.getInstance().context == null)
                return false;
            String spName = AppState.getInstance().getUrlConfig().get("xn_spname");
            if (spName == null || spName.trim().length() == 0)
                return false;
            PreferenceStore sp = new PreferenceStore(AppState.getInstance().context, spName);
            return sp.getBoolean(AppState.getInstance().shortUid + "_oncechated");
        } catch (Exception e) {
            Logger.warn("Exception ", e.toString());
        }
        return false;
    }

    public void markOnceChatted() {
        try {
            if (AppState.getInstance().context == null)
                return;
            String spName = AppState.getInstance().getUrlConfig().get("xn_spname");
            if (spName == null || spName.trim().length() == 0)
                return;
            PreferenceStore sp = new PreferenceStore(AppState.getInstance().context, spName);
            sp.putBoolean(AppState.getInstance().shortUid + "_oncechated", true);
        } catch (Exception e) {
            Logger.warn("Exception ", e.toString());
        }
    }

    public void checkOnceChat() {
        if (AppState.getInstance().serverInfo == null)
            return;
        if (AppState.getInstance().serverInfo.deviceInfo == null)
            return;
        boolean chaoted = isOnceChatted();
        if (!chaoted)
            return;
    }
}
