/*
 * Callback for HTTP results and for periodic ticks from TimerManager.
 */
package cn.xiaoneng.net;

import java.io.InputStream;

public interface TaskListener {
	void onResult(int stateCode, int retCode, String result, InputStream inputStream);

	void onTick(int tick);
}
