/*
 * Runnable that posts simulated progress to a Handler as empty messages whose what counts from 0
 * to 100.
 */
package cn.xiaoneng.c.util;

import android.os.Handler;
import android.os.SystemClock;

//进度条线程
public class ProgressTask implements Runnable {

	private boolean stopped = false;
	private boolean failed = false;
	private Handler handler = null;
	private void onStart() { }
	private void onFinish() { }

	
	public ProgressTask(Handler h) {		
		handler = h;
	}
	
	//开始执行任务
	@Override
	public void run() {
		this.onStart();
		if (!stopped) {
			sendProgress();
		}
		this.onFinish();
	}

	//发送0到100的进度，70之前每100ms累加一次，之后每300ms累加一次
	private void sendProgress() {
		try {
			int p = 0;
			if (!stopped && !failed) {
				while (p < 101) {
					// p is never negative, so the first clause is always false and the test
					// reduces to p >= 70: 70 steps of 100 ms and then 31 of 300 ms, about 16.3 s
					// in all.
					if (p <= 0 && p != 0 || p >= 70) {
						SystemClock.sleep(300);
					} else {
						SystemClock.sleep(100);
					}
					if (!stopped) {
						handler.sendEmptyMessage(p);
						p ++;
					}
				}
			}
		} catch (Exception e) {
			// A null handler throws on the first send, so failed is set and progress stops
			// silently.
			failed = true;
		}
	}


}
