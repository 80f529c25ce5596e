/*
 * On boot completion only, sets the repeating reminder through GrowHelper to begin an hour from
 * now, at AdData.MINUTE past that hour.
 */
package ly.appt.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Alarms do not survive a reboot: schedules the reminder again, as SplashScreenFragment does.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.w("msg", "BootReceiver onReceive");
            Calendar startTime = Calendar.getInstance(TimeZone.getDefault());
            // Calendar.add carries over, so at 23:30 on a month's last day the hour, day and month
            // all move on; MONTH is passed zero-based as Calendar gives it.
            startTime.add(Calendar.HOUR_OF_DAY, 1);
            int alertMinute = AdData.MINUTE;
            GrowHelper.scheduleRepeatingRTCN(context, startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH), startTime.get(Calendar.HOUR_OF_DAY), alertMinute);
        }
    }
}
