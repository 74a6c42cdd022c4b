/*
 * A lazily created singleton that forwards add and remove calls to its one TaskTimer, so every
 * caller shares that timer.
 */
package cn.xiaoneng.c.util;

/**
 * 进程内共用的定时任务调度器：一个 TaskTimer，任务按给定间隔（毫秒）在其线程上运行。
 */
public class TaskScheduler {
    private static TaskScheduler instance = null;
    private final TaskTimer timer = new TaskTimer();

    /**
     * Synchronized so that two concurrent first calls cannot create two schedulers, each with its
     * own timer.
     */
    public static synchronized TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    public void addTask(Runnable task, long intervalMillis) {
        timer.addRunnable(task, intervalMillis);
    }

    public void removeTask(Runnable task) {
        timer.removeRunnable(task);
    }
}
