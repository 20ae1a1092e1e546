package cc.shoplink.mobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

/**
 * The app's Application. Counts the started activities to know when the app goes to the
 * background, and keeps the state shared by the app's screens.
 */
public class ByappsApplication extends Application {

    private String logTag = "*>ByappsApplication";

    // True while the app starts; MainActivity clears it once the settings are loaded.
    public static boolean isRunning = true;
    // Set by the server's "isDebug" answer: API calls are logged.
    public static boolean isDebug = false;

    // The display rotation MainActivity last saw.
    public int rotation = 0;
    // Where the current session came from ("push_...", "pop_...", "retarget_..."), sent as tracks.
    public String sessionTag = "";

    private final ArrayList<String> startedActivities = new ArrayList<String>();
    private boolean retargetActive = false;

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities.add(activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities.remove(activity.getClass().getSimpleName());
                if (startedActivities.isEmpty()) {
                    Log.d(logTag, "app in background");
                    storeLeaveTime();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                AppUtils.activityStack.activities.values().remove(activity);
            }
        });
    }

    /**
     * True when the app is going to the background: no activity of it stays started besides the
     * one asking (called from onUserLeaveHint, before that activity stops).
     */
    public boolean isLeaving() {
        boolean leaving = startedActivities.size() <= 1;
        if (leaving) {
            storeLeaveTime();
        }
        return leaving;
    }

    /**
     * True once after the app has been in the background, while reminders may have been armed;
     * MainActivity.onResume then switches them off.
     */
    public boolean isRetargetActive() {
        boolean active = retargetActive;
        retargetActive = false;
        return active;
    }

    // Seconds, as the app log and the push checks send it.
    private void storeLeaveTime() {
        retargetActive = true;
        Prefs.putLong(this, "leaveTime", System.currentTimeMillis() / 1000);
    }
}
