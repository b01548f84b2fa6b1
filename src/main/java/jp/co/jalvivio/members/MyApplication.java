/*
 * Keeps app-wide state for other code to reach through a static instance: the activity lifecycle
 * monitor, a LogoutService, a login flag and the main activity. It also checks whether an app key
 * is stored in the "brand_pref" preferences.
 */
package jp.co.jalvivio.members;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class MyApplication extends Application {
    private static final String TAG = "MyApplication";
    
    private LogoutService logoutService;
    private ApplicationStateMonitor applicationState;
    /**
     * This flag lives only in memory, so it starts false again whenever the process restarts.
     */
    private boolean isLoggedIn = false;
    private Activity mainActivity;
    
    /**
     * This is set in onCreate, so getInstance returns null before the application has been
     * created.
     */
    private static MyApplication instance;
    
    @Override
    public void onCreate() {
        super.onCreate();
 
        instance = this;
        try {
            // The field is assigned before the registration call. It therefore keeps the monitor
            // when only registerActivityLifecycleCallbacks is missing.
            registerActivityLifecycleCallbacks(applicationState = ApplicationStateMonitor.getInstance());
        } catch (NoSuchMethodError e) {
        	// API Level 13以下ではregisterActivityLifecycleCallbacksがないので何もしない
        } catch (NoClassDefFoundError e) {
        	applicationState = null;
        }
        
        // This runs after the registration block whichever branch was taken.
        logoutService = new LogoutService(this);
    }
 
    public static MyApplication getInstance() {
        return instance;
    }
 
    public ApplicationState getApplicationState() {
        return applicationState == null ? null : applicationState.getState();
    }
 
    public LogoutService getLogoutService() {
        return logoutService;
    }
 
    public boolean isLoggedIn() {
        return isLoggedIn;
    }
 
    public void setLoggedIn(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }
    
    public void setMainActivity(Activity mainActivity) {
    	this.mainActivity = mainActivity;
    }
    
    public Activity getMainActivity() {
    	return mainActivity;
    }
    
    /**
     * AppKeyが取得済みか判定します。
     *
     * @return 取得済みの場合<tt>true</tt>、未取得の場合<tt>false</tt>
     */
    public boolean hasAppKey() {
    	SharedPreferences brandPref = getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
    	return CommonUtilities.getAppKey(brandPref) != null;
    }
}
