/*
 * Drives periodic callbacks from one shared Timer that fires every period milliseconds. addTask
 * registers a listener with an interval counted in those firings, and each firing calls onTick on
 * the listeners whose count is due. Three concurrent maps keyed by listener hold the interval, the
 * ticks delivered and the firings since the last tick. The timer cancels itself and drops the
 * singleton once no tasks remain.
 */
package cn.xiaoneng.net;

import cn.xiaoneng.log.Logger;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class TimerManager {
	private static volatile TimerManager instance = null;
	private Timer timer = null;
	private long period = 1000;

	private Map<TaskListener, Integer> intervals = new ConcurrentHashMap<TaskListener, Integer>();
	private Map<TaskListener, Integer> tickCounts = new ConcurrentHashMap<TaskListener, Integer>();
	private Map<TaskListener, Integer> elapsedCounts = new ConcurrentHashMap<TaskListener, Integer>();

	private TimerManager() {
	};

	public static TimerManager getInstance() {
		if (instance == null) {
			synchronized (TimerManager.class) {
				if (instance == null) {
					instance = new TimerManager();
				}
			}
		}
		return instance;
	}

	private void startTimer() {
		if (timer != null) {
			return;
		}
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					if (intervals.size() == 0) {
						stopTimer();// 定时器没有任何Task时，自动停止定时器
					}
					for (TaskListener listener : intervals.keySet()) {
						if (intervals.get(listener) == null) {
							continue;
						}
						int count = elapsedCounts.get(listener);
						// With interval 3, count 0 fires tick 1 at once, counts 1 and 2 pass, and
						// count 3 fires again, so ticks arrive every third second.
						if (count % intervals.get(listener) == 0) {
							count = 0;
							int tick = tickCounts.get(listener) + 1;
							tickCounts.put(listener, tick);
							listener.onTick(tick);
						}
						count++;
						elapsedCounts.put(listener, count);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 0, period);
	}

	private void stopTimer() {
		if (timer == null) {
			return;
		}
		timer.cancel();
		timer = null;
		// Clearing instance makes the next getInstance build a fresh manager with empty maps.
		instance = null;
	}

	public void addTask(TaskListener task, Integer interval) {
		if (task == null) {
			return;
		}
		// A listener that is already registered keeps its first interval.
		if (intervals.containsKey(task)) {
			return;
		}
		intervals.put(task, interval);
		elapsedCounts.put(task, 0);
		tickCounts.put(task, 0);
		startTimer();
	}

	public void removeTask(TaskListener task) {
		if(task == null){
			return;
		}
		Logger.info("removeITimerExecutor", "removeITimerExecutoriTimer2="+task);
		// The timer is not stopped here, and its next firing sees no tasks and stops itself.
		intervals.remove(task);
		tickCounts.remove(task);
		elapsedCounts.remove(task);
	}

}
