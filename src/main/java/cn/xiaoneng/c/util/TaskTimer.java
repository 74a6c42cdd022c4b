/*
 * Runs registered Runnables, each at its own interval, from one java.util.Timer that ticks every
 * second. addRunnable starts the timer with the first registration, and removeRunnable stops it
 * when the last one is removed. On each tick, run() compares every Runnable's last run time with
 * its interval. All Runnables execute one after another on the timer thread, so a slow one delays
 * the rest.
 */
package cn.xiaoneng.c.util;

import android.util.Log;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import cn.xiaoneng.log.Logger;

/**
 * 通过定时调用实现的timertask
 * @exclude
 */
public class TaskTimer extends TimerTask {
    /**
     * Tick length and initial delay in milliseconds; intervals finer than this cannot be honoured.
     */
    private final long periodMillis = 1000;
    private Map<Runnable, Long> intervals;
    private Map<Runnable, Long> lastRunTimes;
    private Timer timer = null;
    
    public TaskTimer() {
        intervals = new ConcurrentHashMap<Runnable, Long>();
        lastRunTimes = new ConcurrentHashMap<Runnable, Long>();   
    }

    /**
     * 启动timertask
     */
    private void startTimer() {
        if (this.timer != null) return;

        timer = new Timer();
        // A TimerTask can be scheduled only once, so each new Timer gets a fresh task that runs
        // this one's run().
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                TaskTimer.this.run();
            }
        }, periodMillis, periodMillis);
    }

    /**
     * 停止timertask
     */
    private void stopTimer() {
        if (this.timer == null) return;

        timer.cancel();
        timer = null;
    }

    /**
     * 添加一个定时执行任务
     * @param r  任务实例
     * @param timeInterval  定时调用间隔
     */
    public synchronized void addRunnable(Runnable r, long timeInterval) {
        if (r == null || timeInterval <= 0) return;
        
        try {
            // Re-adding a registered Runnable keeps its first interval.
            if (this.intervals.containsKey(r)) return;
            startTimer();
            Logger.info("addRunable :", r.getClass().toString(), "timeinterval:", ((Long)timeInterval).toString());
            this.intervals.put(r, timeInterval);
            // A last run time of 0 makes the Runnable fire on the next tick.
            this.lastRunTimes.put(r, 0l);
        } catch (Exception ex) {
            Logger.warn("Exception", ex.toString());
        }
    }

    /**
     * 删除定时执行的任务
     * @param r  任务实例
     */
    public synchronized void removeRunnable(Runnable r) {
        if (r == null) return;
        
        try {
            if (!this.intervals.containsKey(r)) return;
            Logger.info("removeRunable:" + r.getClass().toString());  
            
            this.intervals.remove(r);
            if (this.lastRunTimes.containsKey(r)){
                this.lastRunTimes.remove(r);               
            }
            if(this.intervals.size() == 0){
                stopTimer();
            }
        } catch (Exception ex) {
            Logger.warn("Exception", ex.toString());
        }
    }

    /**
     * 定时任务实际调用的函数
     */
    @Override
    public void run() {
        try {
            if (intervals == null || intervals.size() <= 0) {
                return;
            }
            long currTime = System.currentTimeMillis();        
            Set<Runnable> keys = intervals.keySet();
            for(Runnable r : keys){
                if (r == null) {
                    continue;
                }
                Long intervalTime = intervals.get(r);
                if (intervalTime == null) {
                    continue;
                }
                Long lastTime = lastRunTimes.get(r);
                // The comparison is strict. With ticks exactly 1000 ms apart, a 3000 ms interval
                // fires every 4 s, because an elapsed 3000 is not greater than 3000.
                if (lastTime == null || currTime - lastTime > intervalTime) {
                    lastRunTimes.put(r, currTime);
                    r.run();
                } 
            }
        } catch (Exception ex) {
            // An exception from any Runnable ends this tick, so Runnables later in the iteration
            // wait for the next tick.
            Log.w("", ex.toString());
        }
    }
}
