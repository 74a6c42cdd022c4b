package cn.xiaoneng.c.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The timer the MQTT connection and the chat sessions share for their periodic checks. */
@RunWith(RobolectricTestRunner.class)
public class TaskTimerTest {

	/** Its thread ends with its last task, and a task added after that still runs. */
	@Test
	public void theThreadEndsWithTheLastTaskAndANewTaskStillRuns() throws Exception {
		TaskTimer timer = new TaskTimer();
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		CountDownLatch ran = new CountDownLatch(1);
		Runnable first = ran::countDown;
		timer.addRunnable(first, 100);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		Thread thread = null;
		for (Thread started : Thread.getAllStackTraces().keySet()) {
			thread = !before.contains(started) && started.getName().startsWith("Timer-") ? started : thread;
		}
		timer.removeRunnable(first);
		thread.join(5000);
		assertFalse(thread.isAlive());
		CountDownLatch again = new CountDownLatch(1);
		timer.addRunnable(again::countDown, 100);
		assertTrue(again.await(5, TimeUnit.SECONDS));
	}
}
