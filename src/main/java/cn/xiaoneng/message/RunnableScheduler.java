/*
 * Runs registered Runnables at per-task intervals from a single Timer thread that ticks once a
 * second. Building the object starts the timer. addRunnable and removeRunnable edit two concurrent
 * maps, one holding each task's interval and one its last run time, and every tick reads both.
 * Because tasks are only checked on ticks, an interval is rounded up to whole ticks. All tasks run
 * one after another on the timer thread, so a slow task delays the others.
 */
package cn.xiaoneng.message;

import android.util.Log;

import cn.xiaoneng.log.Logger;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 以固定间隔定时器触发所有已添加的任务
 */
public class RunnableScheduler extends TimerTask{

    /**
     * 创建一个Task调度器
     */
    public RunnableScheduler()
    {
        //初始化
        runnableIntervals = new ConcurrentHashMap<Runnable, Long>();
        // Concurrent maps let other threads add and remove tasks while run iterates, without a
        // ConcurrentModificationException.
        lastRunTimes = new ConcurrentHashMap<Runnable,Long>();

        //启动定时器
        startTimer();
    }

    //触发周期
    private final long period = 1000;

    /**
     * 启动定时器
     */
    private void startTimer() {
        if (timer != null)
            return;

        timer = new Timer();
        // The first tick comes one period after construction, then one every period with fixed
        // delay. This object is itself the scheduled task, and a Timer accepts a TimerTask only
        // once, so the scheduler cannot be restarted after stopTimer: startTimer is private and is
        // called only from the constructor.
        timer.schedule(this, period, period);
    }

    /**
     * 停止定时器
     */
    public void stopTimer() {
        if (timer == null)
            return;
        // Cancelling stops further ticks; a tick that is already running still finishes.
        timer.cancel();
        timer = null;
    }

    //定时器
    private Timer timer = null;

    //每个任务的触发间隔
    private Map<Runnable, Long> runnableIntervals;
    //每个任务的上次触发时间
    private Map<Runnable, Long> lastRunTimes;

    /**
     * 添加任务
     * @param runnable
     * @param timeInterval
     */
    public void addRunnable(Runnable runnable, long timeInterval)
    {
        if ((runnable == null) || (timeInterval <= 0))
            return;
        try
        {
            // A duplicate add keeps the first interval, so changing an interval needs
            // removeRunnable followed by addRunnable.
            if (runnableIntervals.containsKey(runnable))
                return;

            Logger.info("addRunable :" , runnable.getClass().toString(),
                            "timeinterval:" , ((Long)timeInterval).toString());

            runnableIntervals.put(runnable, timeInterval);
            // A last run time of 0 makes the task due on the very next tick.
            lastRunTimes.put(runnable, 0L);
        }
        catch (Exception ex)
        {
            Logger.warn("Exception", ex.toString());
        }
    }

    /**
     * 从列表中移除该任务
     * @param runnable
     */
    public void removeRunnable(Runnable runnable)
    {
        if (runnable== null)
            return;

        try
        {
            if (!runnableIntervals.containsKey(runnable))
                return;

            Logger.info("removeRunable:" , runnable.getClass().toString());

            // If this happens during a tick, run finds a null interval for the task and skips it.
            runnableIntervals.remove(runnable);
            if (lastRunTimes.containsKey(runnable))
                lastRunTimes.remove(runnable);
        }
        catch (Exception ex)
        {
            Logger.warn("Exception", ex.toString());
        }
    }

    @Override
    public void run() {
        try
        {
            if ((runnableIntervals == null) || (runnableIntervals.size() <= 0))
                return;

            long currentTime = System.currentTimeMillis();
            for (Runnable runnable : runnableIntervals.keySet())
            {
                if (runnable == null)
                    continue;
                Long timeInterval = runnableIntervals.get(runnable);
                if (timeInterval == null)
                    continue;

                Long lastRunTime = lastRunTimes.get(runnable);
                // The test is strict and ticks are one second apart. With an interval of 1500 ms,
                // a task run at t is skipped at t+1000 (1000 is not greater than 1500) and runs
                // again at t+2000. A missing last time counts as due.
                if ((lastRunTime == null) || ((currentTime - lastRunTime) > timeInterval))
                {
                    // The time is stamped before the task runs, so the task's own running time
                    // does not push back its next due time, and a task that throws is still
                    // stamped.
                    lastRunTimes.put(runnable, currentTime);
                    // An exception from a task leaves the loop, so the tasks after it wait for the
                    // next tick.
                    runnable.run();
                }
            }

        }
        catch (Exception ex)
        {
            Log.w("",ex.toString());
        }
    }
}
