/*
 * Static access point for app-wide values: string resources and default preferences come through
 * ApptlyApplication's context, the purchase state from the IABSupport instance, and public static
 * fields hold flags shared between screens. The context getters read a static set in
 * ApptlyApplication.onCreate, so they only work once the application has been created.
 */
package ly.appt;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.artstudio.livemonstercamera.R;

import ly.appt.IAB.IABSupport;

public class ALAppController {

    public static final String STAR_RATING_PREFERENCE = "STAR_RATING_PREFERENCE";

    public static boolean shouldLaunchPhotoGallery = false;
    public static boolean isImageCaptured = false;
    public static boolean shouldShowInterstitial = false;
    public static boolean didInitTapstream = false;
    public static int numOfHorde = 1;
    public static String feedbackLabel = "";

    public static String getAppName() {
        return ApptlyApplication.context().getString(R.string.app_name);
    }

    public static SharedPreferences getSharedPreference() {
        // The same default preferences file for every caller, tied to the application context
        // rather than an activity.
        return PreferenceManager.getDefaultSharedPreferences(ApptlyApplication.context());
    }

    public static String getFeedbackEmailAddress() {
        return ApptlyApplication.context().getString(R.string.feedback_email);
    }

    public static boolean didPurchase() {
        return IABSupport.getInstance().didPurchase();
    }

    /**
     * The attribution and analytics services are not served here: events go to the log.
     */
    public static void initTapstream(Application application) {
        Log.w("msg", "initTapstream " + application.getPackageName());
        // Set though nothing is initialised, so didInitTapstream reads true after the first call.
        didInitTapstream = true;
    }

    public static void logEvent(String category, String action, String label, long value) {
        Log.w("msg", "logEvent " + category + " / " + action + " / " + label + " / " + value);
    }

    public static void logEvent(Context context, String name, Bundle params) {
        Log.w("msg", "logEvent " + name + " " + params);
    }

    /**
     * With no camera that the in-app preview can open, the device's camera app takes the photo.
     */
    public static boolean shouldLaunchDeviceCamera() {
        // Counts every camera whatever its facing: a device with only a front camera gives false,
        // so the in-app preview is used.
        return Camera.getNumberOfCameras() == 0;
    }

    /**
     * The app has no Camera2 screen: CameraFragment serves every version.
     */
    public static boolean shouldNotUseCamera2() {
        return true;
    }
}
