/*
 * Main screen: shows a splash fragment, keeps an interstitial ad loaded, starts NewPhotoActivity
 * when one or no image folders exist, and handles back presses, the exit screen's result and the
 * feedback and review dialogs. A handler-driven runnable calls checkWoMReward every minute while
 * the activity is resumed, and is removed on pause and destroy. onActivityResult and onPostResume
 * share captureRelaunched so that a capture restarted from a result is not started a second time
 * on resume. Public static flags such as isPhotoListShown can be read and changed from any class.
 */
package ly.appt.home;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.android.support.exitpage.ExitActivity;
import com.artstudio.livemonstercamera.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import ly.appt.ALAppController;
import ly.appt.ApptlyApplication;
import ly.appt.SoundEffects;
import ly.appt.datamanager.DataManager;
import ly.appt.datamanager.StorageHelper;
import ly.appt.newphoto.NewPhotoActivity;

public class MainActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener {
    /**
     * While true, a back press hides the photo list instead of opening the exit screen;
     * onBackPressed clears it once the list is hidden.
     */
    public static boolean isPhotoListShown;
    public static final int REQUEST_NO_PHOTOS = 5;
    private static final String TAG = MainActivity.class.getSimpleName();
    final String NUM_OF_HORDE_KEY = "NUM_OF_HORDE_KEY";
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 100;

    /**
     * Static, so it outlives any single activity instance; stopRepeatingTask has to remove
     * mStatusChecker, or the runnable, which holds this activity, keeps reposting itself.
     */
    private static final Handler handler = new Handler();
    public static boolean shouldLaunchCamera = false;
    public static boolean shouldScrollToTop = false;
    /**
     * Created in onCreate and created again each time a shown ad closes, so a fresh ad is loading
     * before the next back press.
     */
    private InterstitialAd iad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before content is added, which is why this comes
        // before the fragment transaction.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        onBackStackChanged();

        FragmentManager fm = getFragmentManager();
        fm.beginTransaction().replace(android.R.id.content, new SplashScreenFragment()).commit();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);// 상태바없앰

        // A failure in SoundEffects.create is caught and leaves the field null; onPause checks for
        // null before stopping the sound.
        if (mSoundEffects == null) {
            try { mSoundEffects = SoundEffects.create(this); } catch (Exception e) { e.printStackTrace(); }
        }

        loadAd();

        shouldScrollToTop = true;
        if (getIntent().getAction() != null && getIntent().getAction().equals("facebook.intent.action.PROFILE_MEDIA_CREATE")) {
        }
    }

    public void updateBannerAd() {
        // Purchase state decides the banner: hidden after a purchase, loaded otherwise.
        if (ALAppController.didPurchase()) {
            removeBannerAd();
        } else {
            loadBannerAd();
        }
    }

    public void loadBannerAd() {
    }

    public void removeBannerAd() {
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The finally block reposts even when checkWoMReward throws, so the loop runs until
     * removeCallbacks; mInterval is read at each post, so a new value takes effect from the next
     * run.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                checkWoMReward();
            } finally {
                handler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    /**
     * The first check runs at once on the calling thread, and later ones run on the handler every
     * mInterval milliseconds.
     */
    void startRepeatingTask() {
        mStatusChecker.run();
    }

    void stopRepeatingTask() {
        handler.removeCallbacks(mStatusChecker);
    }

    static final int defaultInterval = 60 * 1000;   //60sec
    static final int backgroundInterval = 10 * 60 * 1000;   //10min
    /**
     * onResume sets this back to 60 seconds before it starts the task again.
     */
    private int mInterval = defaultInterval;

    void checkConversion() {
        Log.e(TAG,"checkConversion");
        SharedPreferences app_preferences = ALAppController.getSharedPreference();
        if (app_preferences != null) {
            // Tapstream is initialised only when no conversion has been recorded and it is not
            // already initialised; a null preferences object skips the check.
            boolean didLogConversion = app_preferences.getBoolean("didLogConversion", false);
            if (!didLogConversion && !ALAppController.didInitTapstream) {
                ALAppController.initTapstream(getApplication());
            }
        }
    }

    protected void checkWoMReward() {
    }

    void fireRewardNotification(int nReward) {
        Context ctx = ApptlyApplication.context();
        // Tapping the notification opens MainActivity; request code 0 with FLAG_UPDATE_CURRENT
        // reuses the same PendingIntent each time.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(ctx, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
        // The count goes in front of the localized text with no space added, so a reward of 3
        // gives "3" followed directly by that string.
        String message = nReward + getString(R.string.joined_your_horde);
        builder.setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(message)
                .setContentTitle("Monsterfy")
                .setContentText(message)
                .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed notification id 1 makes each new reward notification replace the previous one
        // instead of stacking.
        notificationManager.notify(1, builder.build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 19999 is the request code that onBackPressed uses to start ExitActivity: its result
        // 29999 closes this activity and 39999 opens the app's store page.
        if(requestCode==19999) {
            if (resultCode == 29999) {
                finish();
            } else if (resultCode == 39999) {
                try {
                    // The market scheme needs a store app; with none installed, startActivity
                    // throws ActivityNotFoundException and the web page is opened instead.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                }
            }
        }

        // An edit or share started from the photo menu may have saved the creation anew.
        if (requestCode == PhotoListFragment.EDIT_IMAGE_REQUEST && resultCode == RESULT_OK) {
            // This only sets the flag read by haveImagesChanged; the list is not reloaded here.
            imagesChanged();
        }

        // A photo session that does not return RESULT_OK closes the app; after a successful one,
        // one folder or none still counts as no photos and capture starts again.
        if (requestCode == REQUEST_NO_PHOTOS) {
            if (resultCode != RESULT_OK) {
                finish();
            } else {
                File[] allImageDirs = DataManager.getAllImageDirs();
                if (allImageDirs == null || allImageDirs.length <= 1) {
                    //no photos send to take photo
                    captureRelaunched = true;
                    Intent intent = new Intent(MainActivity.this, NewPhotoActivity.class);
                    startActivityForResult(intent, MainActivity.REQUEST_NO_PHOTOS);
                }
            }
        }
    }

    SoundEffects mSoundEffects = null;
    /** Set where a result has started capture again, so that onPostResume starts no second one. */
    boolean captureRelaunched = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the status checker here keeps the static handler from running it after the
        // activity is gone.
        stopRepeatingTask();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        ApptlyApplication.activityResumed();

        DataManager.getAllImageDirs();
        // The interval is reset before the task starts, and startRepeatingTask then runs a check
        // immediately.
        mInterval = defaultInterval;
        startRepeatingTask();

        checkConversion();

        if (ALAppController.didPurchase()) {
            removeBannerAd();
        }
    }

    public class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    AlarmReceiver mReceiver = null;

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // onActivityResult is delivered before this on return from NewPhotoActivity, so a
        // captureRelaunched it sets is seen here and cleared instead of a second capture being
        // started.
        File[] allImageDirs = DataManager.getAllImageDirs();
        if (allImageDirs == null || allImageDirs.length <= 1) {
            if (captureRelaunched) {
                captureRelaunched = false;
            } else if (StorageHelper.getFinishedCopying()) {
                shouldLaunchCamera = false;
                shouldScrollToTop = true;
                startActivityForResult(new Intent(this, NewPhotoActivity.class), MainActivity.REQUEST_NO_PHOTOS);
            } else {
                shouldLaunchCamera = true;
            }
        }
        // Reloaded from preferences on every resume, with 1 when no value is stored.
        ALAppController.numOfHorde = ALAppController.getSharedPreference().getInt(NUM_OF_HORDE_KEY, 1);

    }

    @Override
    protected void onPause() {
        super.onPause();
        ApptlyApplication.activityPaused();
        if (mSoundEffects != null) {
            mSoundEffects.stopLaunchSound();
        }
        // The interval is set before the task is removed; onResume puts it back to the default.
        mInterval = backgroundInterval;
        stopRepeatingTask();
    }

    @Override
    public void onBackPressed() {
        // The first back press hides the photo list and shows newMainLayout, with an interstitial
        // first if one is loaded. The next press opens the exit screen.
        if (isPhotoListShown == true) {
            // The listener is attached right after show(); the list is hidden only when the ad
            // closes, and loadAd then replaces iad with a new ad that is still loading.
            if (iad.isLoaded()) {
                iad.show();
                iad.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        loadAd();
                        PhotoListFragment.mListView.setVisibility(View.INVISIBLE);
                        PhotoListFragment.newMainLayout.setVisibility(View.VISIBLE);
                        isPhotoListShown  = false;
                    }
                });
            } else {
                // With no ad ready, the list is hidden at once, just as on ad close, without
                // loading a new ad.
                PhotoListFragment.mListView.setVisibility(View.INVISIBLE);
                PhotoListFragment.newMainLayout.setVisibility(View.VISIBLE);
                isPhotoListShown  = false;
            }
        } else {
            // The outcome arrives in onActivityResult under request code 19999.
            Intent i = new Intent(this, ExitActivity.class);
            startActivityForResult(i, 19999);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onBackStackChanged() {
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Below API 14 an untitled always-shown item is added; newer versions get an empty menu,
        // and returning true still shows it.
        if (Build.VERSION.SDK_INT < 14) {
            menu.add("").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    public boolean haveImagesChanged() {
        return haveImagesChanged;
    }
    public void imagesChanged() {
        this.haveImagesChanged = true;
    }
    public void photoListUpdated() {
        this.haveImagesChanged = false;
    }
    /**
     * The list is reloaded only when the fragment tagged PhotoListFragment exists and is visible;
     * haveImagesChanged is not cleared here, which photoListUpdated does.
     */
    public void updatePhotoList() {
        PhotoListFragment plFrag = (PhotoListFragment) getFragmentManager().findFragmentByTag("PhotoListFragment");
        if (plFrag != null && plFrag.isVisible()) {
            plFrag.reloadListView();
        }
    }

    private boolean haveImagesChanged = false;

    void showAskingReviewDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.spread_love));
        builder.setMessage(getString(R.string.rate_us));
        builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Logs the review choice with value -1 before opening the store page.
                ALAppController.logEvent("Feedback", "Review on Store", ALAppController.feedbackLabel, -1);
                showAppPage();
            }
        });
        builder.setNegativeButton(getString(R.string.not_now), new DialogInterface.OnClickListener() {
            // The handler is empty; the dialog closes on its own when the button is pressed.
            public void onClick(DialogInterface dialog, int which) { }
        });
        builder.create().show();
    }

    void showAskingFeedbackDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.oh_no));
        builder.setMessage(getString(R.string.send_feedback));
        builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ALAppController.logEvent("Feedback", "Support Send", ALAppController.feedbackLabel, -1);
                openFeedbackEmail();
            }
        });
        builder.setNegativeButton(getString(R.string.not_now), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });
        builder.create().show();
    }

    void openFeedbackEmail() {
        String[] addresses = {ALAppController.getFeedbackEmailAddress()};
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, ALAppController.getAppName() + " feedback");

        //build email message
        Context appContext = ApptlyApplication.context();
        String version = "";
        PackageInfo pInfo = null;
        try {
            pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        version = pInfo.versionName;
        String osVersion = android.os.Build.VERSION.RELEASE;
        String deviceManufacturer = android.os.Build.MANUFACTURER;
        String brand = android.os.Build.BRAND;
        final String feedbackTitle = getString(R.string.feedback_title);
        final String feedbackDescription = getString(R.string.feedback_description);
        final String feedbackOSFormat = "\nOS Version: %s";
        final String feedbackManufacturerFormat = "\nManufacturer: %s";
        final String feedbackBrandFormat = "\nDevice Name: %s";
        // Layout: title, four line breaks, a *** separator, the description, then the app version,
        // OS release, manufacturer, and a "Device Name" line filled with Build.MODEL.
        String feedbackMessage = feedbackTitle + "\n\n\n\n"
                + "***" + "\n" + feedbackDescription + "\n"
                + "Version: " + version
                + String.format(feedbackOSFormat, osVersion)
                + String.format(feedbackManufacturerFormat, deviceManufacturer)
                + String.format(feedbackBrandFormat, Build.MODEL);
        intent.putExtra(Intent.EXTRA_TEXT, feedbackMessage);
        // The chooser opens only if some app handles the mailto SENDTO intent; otherwise nothing
        // happens, avoiding ActivityNotFoundException.
        if (intent.resolveActivity(appContext.getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, "Send Email"));
        }
    }
    /**
     * Each call creates a new InterstitialAd, so a listener set on the old one does not carry
     * over; loading is asynchronous and isLoaded stays false until it finishes.
     */
    public void loadAd() {
        iad = new InterstitialAd(MainActivity.this);
        iad.setAdUnitId(getString(R.string.full));
        iad.loadAd(new AdRequest.Builder().build());
    }

}
