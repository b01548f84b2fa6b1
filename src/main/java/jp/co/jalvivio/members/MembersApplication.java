/*
 * Registers the shared ApplicationStateMonitor for activity lifecycle callbacks at startup and
 * exposes its current state. It returns null when the monitor class cannot be loaded.
 */
package jp.co.jalvivio.members;

import android.app.Application;

public class MembersApplication extends Application {
	private static final String TAG = "MembersApplication";
    private ApplicationStateMonitor applicationState;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The assignment is evaluated before the call, so on NoSuchMethodError the monitor
            // stays set and getApplicationState still works.
            registerActivityLifecycleCallbacks(applicationState = ApplicationStateMonitor.getInstance());
        } catch (NoSuchMethodError e) {
        	// API Level 13以下ではregisterActivityLifecycleCallbacksがないので何もしない
        } catch (NoClassDefFoundError e) {
        	applicationState = null;
        }
    }

    public ApplicationState getApplicationState() {
        return applicationState == null ? null : applicationState.getState();
    }
}
