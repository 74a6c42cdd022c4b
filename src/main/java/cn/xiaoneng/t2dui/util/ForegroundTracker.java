/*
 * Works out app-level foreground and background from the activity start and stop callbacks it
 * receives, and tells registered listeners when the state changes. The counters and flag are
 * static, but only the lazily created singleton updates them. Activities whose getLocalClassName
 * matches an excluded name don't trigger a transition when they are the latest to be created or
 * started. Resume and pause are counted but never decide the state.
 */
package cn.xiaoneng.t2dui.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    private static boolean inForeground;

    private static int resumedCount = 0;
    private static int pausedCount = 0;
    private static int startedCount = 0;
    private static int stoppedCount = 0;


    private static ForegroundTracker instance = null;

    private boolean currentActivityExcluded;

    private List<String> excludedActivities = new ArrayList<String>();

    /**
     * The constructor resets the static counters. It runs only through getInstance, which creates
     * the instance on its first call.
     */
    private ForegroundTracker() {
        resumedCount = 0;
        pausedCount = 0;
        startedCount = 0;
        stoppedCount = 0;
        excludedActivities.add("cn.xiaoneng.tchatui.activity.ShowAlbumActivity");
        excludedActivities.add("cn.xiaoneng.tchatui.activity.ShowCameraActivity");
    }

    private Set<ForegroundListener> listeners = new CopyOnWriteArraySet<ForegroundListener>();

    public static ForegroundTracker getInstance() {
        if (instance == null)
            instance = new ForegroundTracker();
        return instance;
    }

    public interface ForegroundListener {
        public void onForegroundChanged(boolean isForeground);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The most recently created or started activity decides exclusion; onActivityStarted
        // sets the flag again for the activity being started.
        currentActivityExcluded = false;
        if (excludedActivities.size() == 0) {
            return;
        }

        for (String excluded : excludedActivities) {
            if (excluded.equals(activity.getLocalClassName())) {
                currentActivityExcluded = true;
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivityExcluded = excludedActivities.contains(activity.getLocalClassName());
        // Equal counts before the increment mean no other activity is started, so this start moves
        // the app to the foreground. For example, counts of 2 and 2 notify true, then startedCount
        // becomes 3.
        if (isAllActivitiesStopped() && !currentActivityExcluded) {
            inForeground = true;
            notifyListeners(inForeground);
        }
        // The increment comes after the check so the check sees the counts as they were before
        // this start.
        startedCount++;
    }

    private void notifyListeners(boolean isForeground) {
        if (listeners.size() == 0) {
            return;
        }
        // Iterating the copy-on-write set works on a snapshot, so a listener added during
        // notification is not called this round. The set also ignores duplicate listeners.
        for (ForegroundListener l : listeners) {
            if (l != null)
                l.onForegroundChanged(isForeground);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        pausedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Incrementing first lets the check see the state after the stop. For example, 3 started
        // and 2 stopped become 3 and 3, which means background.
        stoppedCount++;

        // When the last created or started activity was excluded, the change is not reported and
        // inForeground keeps its old value.
        if (isInBackground() && !currentActivityExcluded) {
            inForeground = false;
            notifyListeners(inForeground);
        }
    }


    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }



    private static boolean isAllActivitiesStopped() {
        return (startedCount == stoppedCount);
    }

    public static boolean isInBackground() {
        return (startedCount == stoppedCount);
    }

    public void addListener(ForegroundListener listener) {
        if (listener != null)
            listeners.add(listener);
    }
}
