/*
 * On each alarm broadcast, a notification promoting a stored app that is not installed is built
 * and posted from a worker thread, while on the receiving thread today's broadcast count is raised
 * and the next alarm is scheduled from a stored config. Config JSON from
 * DefaultConfigDatabaseHandler becomes a ConfigModel, falling back to defaults on any parse error;
 * app JSON from DatabaseHandler becomes AdModel entries that are deduplicated by name and drawn at
 * random. SharedPreferences under AdData.MY_PREFS_NAME hold the per-day counter and the
 * round-robin index into the rollout hours. Tapping the notification opens the chosen package's
 * store page.
 */
package ly.appt.home;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.artstudio.livemonstercamera.R;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.w("msg", "ReminderReceiver onReceive");
		Intent intentToRepeat = new Intent(context,
				MainActivity.class);
		intentToRepeat.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		final PendingIntent pendingIntent = PendingIntent.getActivity(context,
				GrowHelper.ALARM_TYPE_RTC, intentToRepeat, PendingIntent.FLAG_UPDATE_CURRENT);

		// The banner and icon downloads wait for the network, so the notification is built on a
		// worker thread while the broadcast is kept alive.
		final PendingResult pendingResult = goAsync();
		// Started before the scheduling below, which runs on the receiving thread without waiting
		// for the notification.
		new Thread() {
			@Override
			public void run() {
				try {
					NotificationCompat.Builder builder = buildLocalNotification(context, pendingIntent);
					// No notification when no stored app is left to suggest.
					if (builder != null) {
						Notification repeatedNotification = builder.build();

						GrowHelper.getNotificationManager(context).notify(GrowHelper.ALARM_TYPE_RTC, repeatedNotification);
					}
				} finally {
					// In finally so the broadcast is released even when building the notification
					// throws.
					pendingResult.finish();
				}
			}
		}.start();
		DefaultConfigDatabaseHandler db = new DefaultConfigDatabaseHandler(
				context);

		Log.w("msg", "data config -" + db.getAllResponses().get(0));

		// The string concatenation turns a null first response into the text "null", which fails
		// JSON parsing in getConfigModel and so yields the defaults.
		String result = "" + db.getAllResponses().get(0);

		ConfigModel model = getConfigModel(result);
		Calendar c = Calendar.getInstance();
		// The counter key includes the local date in dd-MM-yyyy form, so counting starts again at
		// 0 each day under a new key.
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
		String formattedDate = df.format(c.getTime());

		int totalSentToday = getSharedPreferencesData(context, "totalSentToday" + formattedDate, 0);
		setSharedPreferencesData(context, "totalSentToday" + formattedDate, totalSentToday + 1);

		// Reread right after apply, which updates the in-memory preferences at once, so this is
		// the count including the current broadcast.
		totalSentToday = getSharedPreferencesData(context, "totalSentToday" + formattedDate, 0);
		// When the service is disabled, nothing here schedules another alarm.
		if (model.isServiceEnabled()) {
			long nextMili;
			// Below total_in_day the next alarm is at the next rollout hour, today while that hour
			// is still ahead, otherwise tomorrow. With the default total of 1, the first
			// notification of a day already moves it to tomorrow.
			if (totalSentToday < model.getTotalInDay()) {
				// With total_in_day 3, one sent so far and a next hour of 20 at 14:00, the alarm
				// is today at 20:00; with a next hour of 9, it is tomorrow at 9:00.
				int hour = getSmartTime(context, model);
				nextMili = getNextDay(0, hour);
				if (nextMili <= Calendar.getInstance().getTimeInMillis()) {
					nextMili = getNextDay(1, hour);
				}
			} else {
				nextMili = getNextDay(1, getSmartTime(context, model));
			}
			// Passes absolute wall-clock milliseconds, and re-enables the boot receiver each time.
			GrowHelper.scheduleRepeatingRTCN2(context, nextMili);
			GrowHelper.enableBootReceiver(context);
		}
		
	}

	public int getSharedPreferencesData(Context con, String key, int defaultData)
	{
		SharedPreferences prefs = con.getSharedPreferences(AdData.MY_PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(key, defaultData);
	}

	public void setSharedPreferencesData(Context con,String key,int val)
	{
		SharedPreferences prefs = con.getSharedPreferences(AdData.MY_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, val);
		// apply writes to disk asynchronously; readers in this process see the value at once.
		editor.apply();
	}


	/**
	 * Round-robin over time_rollout through the "nextNTime" index, which wraps to 0 after the last
	 * entry. With 9, 13, 20: index 0 returns 9 and stores 1; index 2 returns 20 and stores 0. An
	 * index left past the end by a shorter list starts again at 0, and an empty list takes the
	 * default hours.
	 */
	public int getSmartTime(Context con, ConfigModel model)
	{
		ArrayList<String> timeRollout = model.getTimeRollout();
		if (timeRollout.isEmpty()) {
			timeRollout = getDefaultConfigModel().getTimeRollout();
		}
		int nextIndex = getSharedPreferencesData(con,"nextNTime",0);
		if (nextIndex >= timeRollout.size()) {
			nextIndex = 0;
		}
		if ((nextIndex + 1) < timeRollout.size()) {
			setSharedPreferencesData(con,"nextNTime",nextIndex + 1);
		}else{
			setSharedPreferencesData(con,"nextNTime",0);
		}
		return Integer.parseInt(timeRollout.get(nextIndex));
	}
	/**
	 * Any missing key, bad number or malformed array, caught as JSONException or any other
	 * Exception, yields getDefaultConfigModel.
	 */
	public ConfigModel getConfigModel(String result)
	{
		boolean isEnabled;
		int total;
		ArrayList<String> time_rollout = new ArrayList<>();
		ConfigModel model;
		JSONObject mainResult;
		try {
			mainResult = new JSONObject(result);

			// The value's text is matched against "true", so both a JSON boolean true and the
			// string "true" enable the service; anything else disables it.
			if(mainResult.get("is_service_enabled").toString().matches("true"))
			{
				isEnabled = true;
			}else{
				isEnabled = false;
			}
			total = Integer.parseInt(mainResult.get("total_in_day").toString());
			// The array is re-read from its string form, and each hour is kept as text for
			// getSmartTime to parse.
			JSONArray arr = new JSONArray(mainResult.get("time_rollout").toString());
			for (int i = 0; i < arr.length(); i++) {
				time_rollout.add(arr.get(i).toString());
			}
			model = new ConfigModel(isEnabled,total,time_rollout);

		}catch (JSONException e)
		{
			model = getDefaultConfigModel();
		}catch (Exception e)
		{
			model = getDefaultConfigModel();
		}

		return model;
	}
	/**
	 * Defaults: enabled, one notification per day, rollout hours 9, 13 and 20.
	 */
	public ConfigModel getDefaultConfigModel()
	{
		ArrayList<String> time_rollout = new ArrayList<>();
		time_rollout.add("9");
		time_rollout.add("13");
		time_rollout.add("20");
		return new ConfigModel(true,1,time_rollout);
	}
	/**
	 * Offsets today by day days, then sets the hour and zeroes the minutes while seconds and
	 * milliseconds keep the current values; at 14:37:12 with day 1 and hour 9, this gives 09:00:12
	 * tomorrow.
	 */
	public long getNextDay(int day,int hour)
	{
		Calendar firstCalendar = Calendar.getInstance(TimeZone.getDefault());
		firstCalendar.add(Calendar.DAY_OF_MONTH, day);
		firstCalendar.set(Calendar.HOUR_OF_DAY, hour); 	//for 0-23
		firstCalendar.set(Calendar.MINUTE, 0);
		return firstCalendar.getTimeInMillis();
	}



	/**
	 * Expects an object of objects of arrays of app entries, each with five string fields. An
	 * empty string, no entries or no entry that is not installed returns null. A parse error keeps
	 * the entries read before it.
	 */
	public AdModel getDataFromDatabase(Context con,String result)
	{
		AdModel model = null;
		if(result.length() == 0)
		{
			model = null;
		}else {
			ArrayList<AdModel> allData = new ArrayList<>();
			JSONObject mainResult, mainObj;

			try {
				mainResult = new JSONObject(result);

				// Each top-level value and each second-level value is reached through names() by
				// index, and is re-parsed from its string form.
				for (int kk = 0; kk < mainResult.length(); kk++) {
					mainObj = new JSONObject(mainResult.get(mainResult.names().getString(kk)).toString());

					for (int i = 0; i < mainObj.length(); i++) {
						JSONArray todaybest = mainObj.getJSONArray(mainObj.names().getString(i));

						for (int j = 0; j < todaybest.length(); j++) {
							JSONObject obj = new JSONObject(todaybest.get(j).toString());
							// Only the first five fields come from JSON; the remaining four are
							// empty strings.
							allData.add(new AdModel(obj.getString("app_name"),obj.getString("icon_url"),obj.getString("banner_url"),obj.getString("pkg_name"),obj.getString("app_desc"),"","","",""));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(allData.size() > 0)
			{

				// Deduplicating before the draw gives each app name one equal chance.
				allData = removeDuplicateEntry(allData);



				int random = getRandom(con, allData);
				model = random == -1 ? null : allData.get(random);

			}else
			{
				model = null;
			}
		}
		return model;
	}

	/**
	 * Keeps the first entry for each app name in input order; names are stored as text, so entries
	 * with a null name never match one another and are all kept.
	 */
	public ArrayList<AdModel> removeDuplicateEntry(ArrayList<AdModel> apps)
	{
		ArrayList<AdModel> data = new ArrayList<>();
		ArrayList<String> addedNames = new ArrayList<>();
		for (int i = 0; i < apps.size(); i++)
		{
			if(!addedNames.contains(apps.get(i).getAppName()))
			{
				addedNames.add(""+apps.get(i).getAppName());
				data.add(apps.get(i));
			}
		}
		return data;
	}

	/**
	 * Reads the first stored response; a null AdModel means no notification, which onReceive
	 * checks before posting.
	 */
	public NotificationCompat.Builder buildLocalNotification(Context context, PendingIntent pendingIntent) {
		DatabaseHandler db = new DatabaseHandler(
				context);

		Log.w("msg", "data from storage -" + db.getAllResponses().get(0));

		String result = "" + db.getAllResponses().get(0);

		AdModel model = getDataFromDatabase(context,result);
		if (model == null) {
			return null;
		}

		return getNotification(model.getAppName(),model.getAppDesc(),model.getAppBanner(),model.getAppIconUrl(),model.getAppPkg(),context);
	}
	/**
	 * nextInt(6) gives 0 to 5, so each of the six small gift icons is equally likely.
	 */
	public int getSmallIcon()
	{
		int arr[] = new int[]{R.drawable.gift_small_1,R.drawable.gift_small_2,R.drawable.gift_small_3,R.drawable.gift_small_4,R.drawable.gift_small_5,R.drawable.gift_small_6};
		int min = 0;
		int max = arr.length-1;
		Random rng = new Random(); // Ideally just create one instance globally
		int random = rng.nextInt(max - min + 1) + min;

		return arr[random];
	}
	public int getLargeIcon()
	{
		int arr[] = new int[]{R.drawable.gift_1,R.drawable.gift_2,R.drawable.gift_3,R.drawable.gift_4,R.drawable.gift_5,R.drawable.gift_6};
		int min = 0;
		int max = arr.length-1;
		Random rng = new Random(); // Ideally just create one instance globally
		int random = rng.nextInt(max - min + 1) + min;

		return arr[random];
	}

	public NotificationCompat.Builder getNotification(String title,String content,String banner_url,String icon,String pkg,Context context)
	{
		// Chosen once and used as the placeholder and error image for both downloads and as the
		// fallback large icon.
		final int large_icon = getLargeIcon();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		// Opens the chosen package's store page; the PendingIntent uses request code 0 with
		// FLAG_UPDATE_CURRENT.
		Intent resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+pkg));
		PendingIntent mainActivityPendingIntent =
				PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentTitle(title);
		builder.setContentText(content);
		builder.setSmallIcon(getSmallIcon());
		builder.setSound(Uri.parse("android.resource://"
				+ context.getPackageName() + "/" + R.raw.monster_sound));
		builder.setAutoCancel(true);
		builder.setContentIntent(mainActivityPendingIntent);
		android.support.v4.app.NotificationCompat.BigPictureStyle notiStyle = new android.support.v4.app.NotificationCompat.BigPictureStyle();
		notiStyle.setBigContentTitle(title);
		notiStyle.setSummaryText(content);
		Bitmap remote_picture = null;

		try {
			// The download runs in an AsyncTask, and get() blocks the calling worker thread until
			// it ends; a failed or interrupted download leaves the bitmap null, and then no
			// big-picture style is set.
			remote_picture = new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					Bitmap bitmap = null;
					try {

						bitmap = Picasso.with(context)
								.load(banner_url)
								.resize(720, 400)
								.placeholder(large_icon)
								.error(large_icon)
								.get();


					} catch (IOException e) {
					}
					return bitmap;
				}
			}.execute().get();

		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
		}
		if (remote_picture != null) {
			notiStyle.bigPicture(remote_picture);
			builder.setStyle(notiStyle);
		}

		// Ongoing, so it cannot be swiped away; setAutoCancel above removes it when tapped.
		builder.setOngoing(true);
		builder.setPriority(Notification.PRIORITY_HIGH);

		Bitmap contactPic = null;

		try {
			// Same blocking download for the 200 by 200 icon; a null result falls back to decoding
			// the chosen large icon resource.
			contactPic = new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					Bitmap bitmap = null;
					try {

						bitmap = Picasso.with(context)
								.load(icon)
								.resize(200,200)
								.placeholder(large_icon)
								.error(large_icon)
								.get();


					} catch (IOException e) {
					}
					return bitmap;
				}
			}.execute().get();

		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
		}
		if (contactPic != null) {
			builder.setLargeIcon(contactPic);
		} else {
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), large_icon));
		}
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("HH:mm dd-MM-yyyy");
		String formattedDate = df.format(c.getTime());
		// If the first log call throws, Fabric is initialized with Answers and Crashlytics and the
		// log is retried; a throw from the retry leaves getNotification, and onReceive's finally
		// still ends the broadcast.
		try {
			Answers.getInstance().logContentView(new
					ContentViewEvent().putContentName("Inbuilt")
					.putContentType("Inbuilt").putContentId("Inbuilt  "+formattedDate +" app -"+ title));
		}catch (Exception e)
		{
			Fabric.with(context, new Answers(), new Crashlytics());
			Answers.getInstance().logContentView(new
					ContentViewEvent().putContentName("Inbuilt")
					.putContentType("Inbuilt").putContentId("Inbuilt  "+formattedDate +" app -"+ title));
		}

		return builder;
	}
	/**
	 * Picks uniformly and draws again until the chosen package is not installed. Needs a non-empty
	 * list; returns -1 when every package in it is installed.
	 */
	public int getRandom(Context context,ArrayList<AdModel> model)
	{
		Log.w("msg","getting random app");
		// The installed check runs over every entry first, which guarantees that the draw loop
		// below finds an uninstalled package and ends; with three apps and one uninstalled, each
		// draw hits it with chance 1/3.
		boolean anyNotInstalled = false;
		for (AdModel app : model) {
			anyNotInstalled = anyNotInstalled || !isAppInstalled(context, app.getAppPkg());
		}
		if (!anyNotInstalled) {
			return -1;
		}
		int min = 0;
		int max = model.size()-1;
		Random rng = new Random(); // Ideally just create one instance globally
		int random = rng.nextInt(max - min + 1) + min;
		Log.w("msg","random no is "+ random+model.get(random).getAppName());
		while (isAppInstalled(context,model.get(random).getAppPkg()))
		{
			Log.w("msg","random no is "+ random+model.get(random).getAppName()+"  installed try next");
			Random rng1 = new Random(); // Ideally just create one instance globally
			random = rng1.nextInt(max - min + 1) + min;
			Log.w("msg","random no is "+ random+model.get(random).getAppName());
		}
		Log.w("msg","random no is "+ random+model.get(random).getAppName()+" not installed");
		return random;
	}
	/**
	 * getApplicationInfo throws NameNotFoundException for a package that is not installed, which
	 * is the only case reported as false.
	 */
	public boolean isAppInstalled(Context context, String packageName) {
		boolean installed = false;
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			installed =  true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}
}
