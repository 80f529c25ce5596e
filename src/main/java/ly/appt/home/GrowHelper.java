/*
 * Schedules a repeating wake-up broadcast to ReminderReceiver through AlarmManager, either daily
 * from a given date and time or every half hour from a given instant, cancels it, and turns
 * BootReceiver on or off. Both schedule methods build their PendingIntent with request code
 * ALARM_TYPE_RTC and FLAG_UPDATE_CURRENT, so a later schedule call replaces the earlier alarm
 * rather than adding a second one. Each schedule call stores the manager and PendingIntent in
 * static fields that cancelAlarmRTC reads, so cancelling works only after a schedule call in the
 * same process.
 */
package ly.appt.home;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

public class GrowHelper {
    /**
     * Request code shared by both schedule methods; changing it in only one of them would leave
     * two independent alarms.
     */
    public static int ALARM_TYPE_RTC = 100;
    /**
     * These two fields are overwritten on every schedule call and are lost when the process dies,
     * after which cancelAlarmRTC finds null and does nothing.
     */
    private static AlarmManager alarmManagerRTC;
    private static PendingIntent alarmIntentRTC;

    @SuppressLint("InlinedApi")
    public static void scheduleRepeatingRTCN(Context mContext, int year, int month, int day, int Hrs, int Min) {

        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis(System.currentTimeMillis());


        // set(year, month, day, hour, minute) leaves seconds and milliseconds from the current
        // time untouched; month is zero-based as in Calendar, so March is 2. A trigger time
        // already in the past makes the alarm fire soon after it is scheduled.
        startCalendar.set(year, month, day, Hrs, Min);


        // The logged month is zero-based as well, so day 5 of March is logged as 5-2-<year>.
        String sDate = startCalendar.get(Calendar.DAY_OF_MONTH) + "-" + startCalendar.get(Calendar.MONTH) + "-"
                + startCalendar.get(Calendar.YEAR) + "- at " + startCalendar.get(Calendar.HOUR_OF_DAY) + ":"
                + startCalendar.get(Calendar.MINUTE);

        Log.w("msg", "scheduleRepeatingRTCN " + sDate);
        Log.w("msg", "calendar.getTimeInMillis()  " + startCalendar.getTimeInMillis());

        Intent intent = new Intent(mContext, ReminderReceiver.class);
        alarmIntentRTC = PendingIntent.getBroadcast(mContext, ALARM_TYPE_RTC, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManagerRTC = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP counts in wall-clock time and wakes the device; because the alarm is inexact,
        // the system may shift each daily firing to batch it with other alarms.
        alarmManagerRTC.setInexactRepeating(AlarmManager.RTC_WAKEUP, startCalendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, alarmIntentRTC);
    }

    @SuppressLint("InlinedApi")
    public static void scheduleRepeatingRTCN2(Context mContext, long triggerAtTime) {

        // triggerAtTime is epoch milliseconds; the calendar is used only to format the log line
        // and hands the same value back to AlarmManager.
        Calendar startCalendar = Calendar.getInstance(TimeZone.getDefault());

        startCalendar.setTimeInMillis(triggerAtTime);
        String sDate = startCalendar.get(Calendar.DAY_OF_MONTH) + "-" + startCalendar.get(Calendar.MONTH) + "-"
                + startCalendar.get(Calendar.YEAR) + "- at " + startCalendar.get(Calendar.HOUR_OF_DAY) + ":"
                + startCalendar.get(Calendar.MINUTE);

        Log.w("msg", "scheduleRepeatingRTCN " + sDate);
        Log.w("msg", "calendar.getTimeInMillis()  " + startCalendar.getTimeInMillis());

        Intent intent = new Intent(mContext, ReminderReceiver.class);
        alarmIntentRTC = PendingIntent.getBroadcast(mContext, ALARM_TYPE_RTC, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManagerRTC = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        long interval = AlarmManager.INTERVAL_HALF_HOUR;
        alarmManagerRTC.setInexactRepeating(AlarmManager.RTC_WAKEUP, startCalendar.getTimeInMillis(), interval,
                alarmIntentRTC);
    }

    public static void cancelAlarmRTC() {

        // The null check covers a cancel that comes before any schedule call in this process.
        if (alarmManagerRTC != null) {
            alarmManagerRTC.cancel(alarmIntentRTC);
        }
    }

    public static NotificationManager getNotificationManager(Context context) {

        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void enableBootReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        // DONT_KILL_APP applies the component state change without stopping the running app.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }


    public static void disableBootReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

}
