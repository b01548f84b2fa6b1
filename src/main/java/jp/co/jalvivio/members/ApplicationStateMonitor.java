/*
 * Derives the app's foreground state from activity lifecycle callbacks by counting activities
 * created but not yet destroyed and started but not yet stopped. getState reads the two counters:
 * no created activity means NO_ACTIVITY, at least one started activity means FOREGROUND, otherwise
 * BACKGROUND. The counters only reflect callbacks that reach this single shared instance, so they
 * cover activities from the moment it is registered as lifecycle callback onward.
 */
package jp.co.jalvivio.members;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activityのライフサイクルからアプリケーションの状態を判定する
 */
public class ApplicationStateMonitor implements Application.ActivityLifecycleCallbacks {

    private static ApplicationStateMonitor instance;

    private int createdCount = 0;
    private int startedCount = 0;

    private ApplicationStateMonitor() {
    }

    public static synchronized ApplicationStateMonitor getInstance() {
        if (instance == null) {
            instance = new ApplicationStateMonitor();
        }
        return instance;
    }

    public ApplicationState getState() {
        if (createdCount == 0) {
            return ApplicationState.NO_ACTIVITY;
        }
        return startedCount > 0 ? ApplicationState.FOREGROUND : ApplicationState.BACKGROUND;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        createdCount++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        createdCount--;
    }
}
