/*
 * Static entry points that request the "flashserver" address: from a URL through
 * GlobalParams.currentTag, or for a user id through the ServerInfoParser singleton with the
 * caller's listener.
 */
package cn.xiaoneng.t2d.session.flash;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.t2d.config.GlobalParams;
import cn.xiaoneng.t2d.parse.ServerInfoParser;

public class SessionUrlHelper {

    public SessionUrlHelper() {
	}

    public static void load(final String flashServerUrl) {
        Logger.debug("GetFlashServerProxy # load # flashServerUrl: " + flashServerUrl);

        // Null, empty or whitespace-only input returns without making a request.
        if (flashServerUrl == null || flashServerUrl.trim().length() <= 0) {
            return;
        }
        GlobalParams.currentTag.fetchServerAddress(flashServerUrl, "flashserver");
    }

    public static void load(final String userid, ServerInfoParser.ServerInfoListener l) {
        Logger.debug("GetFlashServerProxy # load # flashServerUrl: " + userid);

        if (userid == null || userid.trim().length() <= 0) {
            return;
        }
        ServerInfoParser.getInstance().fetchServerAddress(userid, "flashserver", l);
    }

}
