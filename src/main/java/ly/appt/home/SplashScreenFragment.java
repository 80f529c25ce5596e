/*
 * Shows a splash screen while it prepares the app, then replaces itself with the photo list. A
 * worker thread mirrors StorageHelper's copy progress on a bar. A background AsyncTask initializes
 * DataManager. Three seconds later, on the handler, it starts crash reporting, reloads the
 * interstitial and opens both database handlers. With a network, DownloadAdTask posts the package
 * id to the ad server; its response fills AdData's five parallel lists and may chain
 * DownloadDefaultConfigurationTask, which can schedule a repeating alarm. Every path ends in
 * gonext (interstitial first) or showNextView, and showNextView calls setPhotoListFragment.
 */
package ly.appt.home;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.artstudio.livemonstercamera.R;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.splunk.mint.Mint;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import ly.appt.ApptlyApplication;
import ly.appt.datamanager.DataManager;
import ly.appt.datamanager.StorageHelper;
import ly.appt.newphoto.NewPhotoActivity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenFragment extends Fragment {

    /**
     * Request code used when showNextView starts NewPhotoActivity for a result through the host
     * MainActivity.
     */
    public static final int REQUEST_NO_PHOTOS = 5;
    private static final String TAG = SplashScreenFragment.class.getSimpleName();
    /**
     * Assigned only in the delayed runnable in onActivityCreated, before either download task
     * starts; DownloadAdTask's onPostExecute writes the ad response here.
     */
    DatabaseHandler db;
    /**
     * Receives the raw default-configuration response in
     * DownloadDefaultConfigurationTask.onPostExecute.
     */
    DefaultConfigDatabaseHandler configDB;
    /**
     * Bound to the looper of the thread that constructs the fragment; background code posts view
     * work through it, and it supplies the 3000 ms and 1000 ms delays.
     */
    private final Handler mHandler = new Handler();
    /**
     * Replaced with a fresh instance on every loadInit call, so listeners set in gonext and
     * setPhotoListFragment attach to whichever ad is current at that moment.
     */
    InterstitialAd mInterstitialAd;

    /**
     * Kept so onActivityCreated and runnables posted from the background can look up child views.
     */
    View view;
    AlertDialog alertDialog;

    public SplashScreenFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        view = inflater.inflate(R.layout.fragment_splash_screen, container, false);

        Log.w("msg","onCreateView");

        //Setting AdMob
        loadInit();

        // Starts a Mint session with the inflater's context and an id read from string resources.
        Mint.initAndStartSession(inflater.getContext(), inflater.getContext().getString(R.string.bugsence_id));

        return view;
    }



    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {


        Log.w("msg","onViewCreated");
        final ProgressBar progressBar=(ProgressBar)view.findViewById(R.id.progressBar);
        // The bar is scaled 0 to 100, and every value from StorageHelper.getProgress is drawn
        // against that maximum.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#e20002"), PorterDuff.Mode.SRC_IN);
        // Polls every 100 ms until StorageHelper reports the copy finished. Interruptions are
        // swallowed, so only that flag ends the loop, and if copying is already done the body
        // never runs.
        Thread t=new Thread(){
            public void run(){
                while(!StorageHelper.getFinishedCopying()){
                    try{Thread.sleep(100);}
                    catch(InterruptedException e){}
                    catch(Exception e){}

                    progressBar.setProgress(StorageHelper.getProgress());
                }
            }
        };
        t.start();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        Log.w("msg","onActivityCreated");

        LinearLayout linlaHeaderProgress = (LinearLayout) view.findViewById(R.id.splash_linearlayout);
        // Paints the splash layout's background once the activity exists.
        linlaHeaderProgress.setBackgroundColor(Color.parseColor("#ff1d1b1b"));

        /**
         * initialize the DataManager, which grabs all the photos that were taken by this app
         */
        AsyncTask<Void, Void, File[]> initializeTask = new AsyncTask<Void, Void, File[]>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected File[] doInBackground(Void... params) {
                // getActivity is null once the fragment is detached, so DataManager.initialize is
                // skipped then; getAllImageDirs below still runs.
                if (SplashScreenFragment.this.isAdded()) {
                    DataManager.initialize(getActivity());
                }

                Log.w("msg", "doInBackground");
                // Views are touched only through the handler. The bar is hidden only if copying
                // has finished at the moment the runnable runs; otherwise it stays visible.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                        if (StorageHelper.getFinishedCopying()) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
                return DataManager.getAllImageDirs();
            }

            @Override
            protected void onPostExecute(final File[] result) {

                /**
                 * Use a handler to delay the switch to the next view.
                 */
                if (isAdded()) {
                    // Holds the splash for 3000 ms after initialization before any network work or
                    // navigation starts.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.w("msg", "onPostExecute");
                            // Left meanwhile: a splash that is shown again starts its own launch.
                            if (!isAdded()) {
                                return;
                            }
                            // Fabric is initialized with Answers and Crashlytics only here, after
                            // confirming the fragment is still attached.
                            Fabric.with(getActivity(), new Answers(), new Crashlytics());
                            // A second loadInit discards the interstitial requested in
                            // onCreateView and starts a new request.
                            loadInit();
                            // Both handlers must exist before the download tasks post back,
                            // because their onPostExecute methods write to db and configDB.
                            db = new DatabaseHandler(getActivity());
                            configDB = new DefaultConfigDatabaseHandler(getActivity());
                            // Only checks that an active network exists, not that it is connected.
                            // With none, both downloads and the interstitial are skipped and the
                            // code goes straight to showNextView.
                            if (isNetworkConnected())
                                new DownloadAdTask().execute(AdData.AD_SERVER_URL + "getadsdata.php");
                            else
                                showNextView();
                        }
                    }, 3000);

                }

            }

        };
        // THREAD_POOL_EXECUTOR runs initialization in parallel instead of queueing it behind other
        // AsyncTasks on the serial executor.
        initializeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * With a connected network it shows a loaded interstitial and continues on close. If the ad is
     * not loaded yet, it attaches a listener that shows the ad once it loads and continues on
     * close or on load failure. Without a network it continues at once.
     */
    public void gonext() {

        if (isNetworkAvailable()) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // Requests a new interstitial so setPhotoListFragment has a fresh ad to
                        // check with isLoaded.
                        loadInit();
                        gonext2();
                    }
                });
                mInterstitialAd.show();
            } else
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        loadInit();
                        gonext2();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        mInterstitialAd.show();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        gonext2();
                    }
                });
        } else {
            gonext2();
        }
    }

    public void gonext2() {

        showNextView();
    }

    /**
     * Stricter than isNetworkConnected: it also requires isConnected on the active network.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Loading is asynchronous; isLoaded turns true only later, and listeners are attached
     * afterwards by the callers.
     */
    public void loadInit() {
        mInterstitialAd = new InterstitialAd(getActivity());

        mInterstitialAd.setAdUnitId(getString(R.string.full));

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);

    }

    /**
     * Builds a ConfigModel from the configuration JSON. Each value is read through toString, so
     * "true" or true both enable the service, and "2" or 2 both give 2 per day. Any exception,
     * including a null or malformed result, yields the defaults. Example:
     * {"is_service_enabled":"true","total_in_day":"2","time_rollout":[8,18]} gives enabled, 2,
     * ["8","18"].
     */
    public ConfigModel getConfigModel(String result) {
        ArrayList<String> time_rollout = new ArrayList<>();
        ConfigModel model;
        try {
            JSONObject mainResult = new JSONObject(result);

            boolean is_service_enabled;
            if (mainResult.get("is_service_enabled").toString().matches("true")) {
                is_service_enabled = true;
            } else {
                is_service_enabled = false;
            }
            int total_in_day = Integer.parseInt(mainResult.get("total_in_day").toString());
            // Parsing the toString form accepts either a real JSON array or a string that holds
            // one.
            JSONArray time_rollouts = new JSONArray(mainResult.get("time_rollout").toString());

            for (int kk = 0; kk < time_rollouts.length(); kk++) {
                time_rollout.add(time_rollouts.get(kk).toString());
            }
            model = new ConfigModel(is_service_enabled, total_in_day, time_rollout);
        } catch (JSONException e) {
            model = getDefaultConfigModel();
        } catch (Exception e) {
            model = getDefaultConfigModel();
        }
        return model;
    }

    /**
     * Fallback values: service enabled, 1 per day, and the rollout hours kept as the strings "9",
     * "13" and "20".
     */
    public ConfigModel getDefaultConfigModel() {
        ArrayList<String> time_rollout = new ArrayList<>();
        time_rollout.add("9");
        time_rollout.add("13");
        time_rollout.add("20");
        return new ConfigModel(true, 1, time_rollout);
    }

    /**
     * Rebuilds the five static AdData lists from the ad-server response. The lists are reset
     * first, so an empty or unparsable response leaves them empty rather than stale.
     */
    public void addDataTODataModel(String result) {
        AdData.data_more_app_link = new ArrayList<>();
        AdData.data_more_app_name = new ArrayList<>();
        AdData.data_more_app_icon = new ArrayList<>();
        AdData.data_more_app_desc = new ArrayList<>();
        AdData.data_more_app_banner = new ArrayList<>();

        if (result.length() == 0)
            return;

        try {
            JSONObject mainResultTabs = new JSONObject(result);

            // Starts at index 1, so the first key returned by names() is skipped. Every other
            // top-level value is treated as an object whose values are arrays of app entries.
            for (int kk = 1; kk < mainResultTabs.length(); kk++) {
                // names() and length() describe the same key set, so kk ranges over every key
                // except the first.
                JSONObject mainObj = new JSONObject(mainResultTabs.get(mainResultTabs.names().getString(kk)).toString());

                for (int i = 0; i < mainObj.length(); i++) {
                    JSONArray todaybest = mainObj.getJSONArray(mainObj.names().getString(i));

                    for (int j = 0; j < todaybest.length(); j++) {
                        JSONObject obj = new JSONObject(todaybest.get(j).toString());
                        // Only complete entries go in, so the five lists stay in step.
                        if (!(obj.has("pkg_name") && obj.has("app_name") && obj.has("icon_url")
                                && obj.has("app_desc") && obj.has("banner_url"))) {
                            continue;
                        }
                        try {
                            AdData.data_more_app_link.add(obj.get("pkg_name").toString());
                            AdData.data_more_app_name.add(obj.get("app_name").toString());
                            AdData.data_more_app_icon.add(obj.get("icon_url").toString());
                            AdData.data_more_app_desc.add(obj.get("app_desc").toString());
                            AdData.data_more_app_banner.add(obj.get("banner_url").toString());
                        } catch (Exception e) {

                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A parse failure at any level ends the walk; entries added before it stay in the
            // lists.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used only for the choice made in the delayed runnable of onActivityCreated.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Schedules a repeating alarm whose first time is one hour from now, at minute AdData.MINUTE.
     * The calendar's own rollover supplies the date: at 23:40, adding an hour moves to 00 on the
     * next day, and the month is Calendar's zero-based value.
     */
    public void scheduleTODAYN() {
        /*Service Start*/
        Calendar startTime = Calendar.getInstance(TimeZone.getDefault());
        startTime.add(Calendar.HOUR_OF_DAY, 1);
        int alertMinute = AdData.MINUTE;
        GrowHelper.scheduleRepeatingRTCN(getActivity(), startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH), startTime.get(Calendar.HOUR_OF_DAY), alertMinute);
        // GrowHelper.enableBootReceiver is called right after scheduling, using the fragment's
        // activity.
        GrowHelper.enableBootReceiver(getActivity());
    }

    /**
     * Fetches the default configuration with a plain GET and returns the body, or null after any
     * URL or IO failure.
     */
    private class DownloadDefaultConfigurationTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection c = null;
            BufferedReader reader = null;
            StringBuffer buffer;

            try {
                URL u = new URL(params[0]);
                Log.w("msg", "" + u);
                c = (HttpURLConnection) u.openConnection();
                c.connect();
                InputStream in = c.getInputStream();

                reader = new BufferedReader(new InputStreamReader(in));
                buffer = new StringBuffer();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    // Each line is re-terminated with "\n", so a non-empty body always ends with a
                    // newline.
                    buffer.append(line + "\n");
                    Log.d("Response: ", "> " + line);
                }

                return buffer.toString();
            } catch (MalformedURLException e) {

                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached only after a caught exception; the finally block has already disconnected
            // and closed the reader.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Without a configuration, or with the splash gone, the next start asks for it again.
            if (result == null || !isAdded()) {
                ApptlyApplication.context().getSharedPreferences(AdData.MY_PREFS_NAME, Context.MODE_PRIVATE)
                        .edit().putInt("isFrist", 1).apply();
            }
            if (!isAdded()) {
                return;
            }

            // A null result still gets here when the fragment is attached; getConfigModel then
            // falls back to defaults, and those defaults enable the service.
            configDB.addResponse(result);
            Log.w("msg", "" + result);
            ConfigModel model = getConfigModel(result);
            if (model.isServiceEnabled()) {
                scheduleTODAYN();
            }
            // Continues to the interstitial and the photo list in every attached case.
            gonext();
        }
    }

    /**
     * Posts the package id as form field pkg_id to the ad server with Apache HttpClient, and
     * returns the trimmed body or null.
     */
    private class DownloadAdTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection c = null;
            BufferedReader reader = null;
            HttpClient httpClient = null;

            try {
                httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                // The application's package: the splash may be detached while this runs.
                nameValuePairs.add(new BasicNameValuePair("pkg_id", "" + ApptlyApplication.context().getPackageName()));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity resEntity = response.getEntity();

                // With no entity, the method falls through and returns null.
                if (resEntity != null) {
                    String responseStr = EntityUtils.toString(resEntity).trim();
                    Log.v("msg", "Response: " + responseStr);

                    return responseStr;
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.disconnect();
                }
                if (httpClient != null) {
                    // Shutting down the connection manager releases the client's connections
                    // whether the request succeeded or failed.
                    httpClient.getConnectionManager().shutdown();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Left meanwhile: a splash that is shown again starts its own download.
            if (!isAdded()) {
                return;
            }

            // A null response skips storage and configuration and goes straight to gonext.
            if (result != null) {
                db.addResponse(result);
                Log.w("msg", "" + result);
                addDataTODataModel(result);

                SharedPreferences prefs = getActivity().getSharedPreferences(AdData.MY_PREFS_NAME, Context.MODE_PRIVATE);
                // The default 1 means a missing preference counts as the first run.
                int idName = prefs.getInt("isFrist", 1);

                Log.w("msg", "Post Execute");

                if (idName == 1) {

                    SharedPreferences.Editor editor = getActivity().getSharedPreferences(AdData.MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
                    // Set to 0 before the configuration download; that task sets it back to 1 if
                    // it fails or the splash is gone, so a later launch retries.
                    editor.putInt("isFrist", 0);
                    editor.apply();

                    // This branch does not call gonext here;
                    // DownloadDefaultConfigurationTask.onPostExecute calls it when it finishes.
                    new DownloadDefaultConfigurationTask().execute(AdData.AD_SERVER_URL + "defaultconfiguration.php");
                } else
                    gonext();
            } else
                gonext();
        }
    }

    /**
     * Waits 1000 ms, then replaces the host's content with PhotoListFragment, showing a loaded
     * interstitial first and replacing only after it closes.
     */
    void setPhotoListFragment() {
        Log.w("msg", "setPhotoListFragment");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the replacement when the fragment has no manager, for example after it has
                // been detached.
                if (getFragmentManager() != null) {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                loadInit();
                                // commitAllowingStateLoss lets the replacement commit even after
                                // the activity has saved its state, as can happen while
                                // NewPhotoActivity is in front.
                                getFragmentManager().beginTransaction()
                                        .replace(android.R.id.content, new PhotoListFragment(), "PhotoListFragment")
                                        .commitAllowingStateLoss();
                            }

                        });
                        mInterstitialAd.show();
                    } else
                        getFragmentManager().beginTransaction()
                                .replace(android.R.id.content, new PhotoListFragment(), "PhotoListFragment")
                                .commitAllowingStateLoss();
                }
            }
        }, 1000);
    }

    /**
     * Chooses between launching the camera and going straight to the photo list.
     */
    void showNextView() {
        Log.w("msg", "showNextView");
        /**
         * if there are files in this directory we should show them
         */
        boolean shouldSeeCamera = true;
        File[] files = DataManager.getAllImageDirs();
        // More than one image directory counts as existing photos. Null, zero or one directory
        // leaves shouldSeeCamera true; for example, a result of length 1 still opens the camera.
        if (files != null && files.length > 1) {
            shouldSeeCamera = false;
        }
        // The cast requires the host to be MainActivity; a detached fragment yields null, which
        // skips the camera branch.
        final MainActivity mainActivity = (MainActivity) getActivity();
        final Intent intent;

        if (shouldSeeCamera && MainActivity.shouldLaunchCamera && mainActivity != null) {
            // The static flag is cleared before launching, so the camera opens at most once until
            // something sets it again.
            MainActivity.shouldLaunchCamera = false;
            intent = new Intent(mainActivity, NewPhotoActivity.class);
            // Scheduled before the camera starts, so the list replaces the splash underneath it
            // and is there when NewPhotoActivity returns.
            setPhotoListFragment();
            if (intent != null) {
                mainActivity.startActivityForResult(intent, REQUEST_NO_PHOTOS);
            } else {
                Log.e(TAG, "intent is null!");
            }
        } else {
            setPhotoListFragment();
        }
    }

}
