/*
 * Handles a monthly reminder about transition expenses. An instance built with a Context schedules
 * or cancels a one-shot alarm whose PendingIntent targets this receiver. When the alarm fires, the
 * system calls onReceive, which creates the notification channel where needed and posts a
 * notification that opens SplashActivity. onReceive schedules no further alarm.
 */
package com.dornetia.repdoctorvisits2.Help;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dornetia.repdoctorvisits2.Activity.SplashActivity;
import com.dornetia.repdoctorvisits2.R;

import java.util.Calendar;

/**
 * The monthly reminder: schedules an alarm that this receiver gets, and posts a notification
 * asking the rep to send last month's transition expenses.
 */
public class NotificationHelper extends BroadcastReceiver {
    private static final String CHANNEL_ID = "expenses";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Set only by the Context constructor; startAlarm and cancelAlarm need it, while onReceive
     * uses its own parameter.
     */
    private Context context;

    /**
     * The no-argument constructor is the one the system uses to create the receiver when the alarm
     * fires.
     */
    public NotificationHelper() {
    }

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * The 1st of next month at 10:00 local time.
     */
    public static Calendar getFirstDayOfNextMonth() {
        Calendar time = Calendar.getInstance();
        // The month is added before the day is set, so a clamped month end does no harm: from the
        // 31st, followed by a 30-day month, adding a month gives the 30th, and setting day 1 still
        // lands on the 1st of that month.
        time.add(Calendar.MONTH, 1);
        time.set(Calendar.DAY_OF_MONTH, 1);
        time.set(Calendar.HOUR_OF_DAY, 10);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    public void startAlarm(Calendar time) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // set schedules a single alarm at wall-clock time that wakes the device; calling
        // startAlarm again replaces the earlier alarm because the PendingIntent matches.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), getAlarmIntent());
    }

    public void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getAlarmIntent());
    }

    private PendingIntent getAlarmIntent() {
        Intent intent = new Intent(context, NotificationHelper.class);
        // The intent and request code 0 are the same on every call, so cancelAlarm finds the
        // PendingIntent that startAlarm set.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from O on; creating a channel that already exists has no further
        // effect, so doing it on every alarm changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Transition Expenses", NotificationManager.IMPORTANCE_DEFAULT));

        PendingIntent openApp = PendingIntent.getActivity(context, 0, new Intent(context, SplashActivity.class), PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Transition Expenses")
                .setContentText("Please send last month's transition expenses")
                .setContentIntent(openApp)
                .setAutoCancel(true);
        // The fixed id makes a new reminder replace one that is still showing, and auto-cancel
        // removes it when tapped.
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
