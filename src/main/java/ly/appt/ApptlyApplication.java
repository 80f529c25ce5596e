package ly.appt;

import android.app.Application;
import android.content.Context;

public class ApptlyApplication extends Application {

    private static Context sContext;
    /**
     * Whether one of the app's activities is in front: set in onResume, cleared in onPause.
     */
    private static boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context context() {
        return sContext;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * Installed from the Amazon store.
     */
    public static boolean isAmazonApp() {
        String installer = sContext.getPackageManager().getInstallerPackageName(sContext.getPackageName());
        return "com.amazon.venezia".equals(installer);
    }
}
