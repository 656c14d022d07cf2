/*
 * Covers the splash screen. On a first launch it shows version notes, stores the version,
 * schedules a reminder alarm and moves to Login. With the same version already stored it goes to
 * Login directly, and pressing back during the delay stops anything from opening later. The
 * reminder alarm is fired by hand to check the notification it posts, and the date helper behind
 * the alarm is checked on its own.
 */
package com.dornetia.repdoctorvisits2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.dornetia.repdoctorvisits2.Activity.LoginActivity;
import com.dornetia.repdoctorvisits2.Activity.SplashActivity;
import com.dornetia.repdoctorvisits2.Help.NotificationHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Calendar;

public class StartTest extends AppTest {

    /**
     * Moves the main looper's clock four seconds on, long enough for work the splash posts with a
     * delay to run.
     */
    private SplashActivity startSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return splash;
    }

    @Test
    public void firstLaunchShowsVersionNotesSchedulesTheReminderAndOpensLogin() throws Exception {
        SplashActivity splash = startSplash();
        // Nothing opens until the version-notes dialog is dismissed with its neutral button.
        assertNull(nextActivity(splash));
        clickDialog(AlertDialog.BUTTON_NEUTRAL);

        assertEquals("5.6.0", prefs("MyPrefsFile").getString("Version", ""));
        assertEquals(LoginActivity.class.getName(), nextActivity(splash));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The alarm is set for exactly the time NotificationHelper.getFirstDayOfNextMonth returns,
        // compared to the millisecond.
        assertEquals(NotificationHelper.getFirstDayOfNextMonth().getTimeInMillis(), alarm.getTriggerAtMs());

        // The alarm fires: the reminder to send last month's expenses is posted.
        alarm.operation.send();
        // idle lets the broadcast sent by the alarm be handled, which posts the notification.
        idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(shadowOf(reminder).getContentText().toString().contains("transition expenses"));
        // Tapping the reminder opens the splash again.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void sameVersionGoesStraightToLogin() {
        // A stored version equal to the current one, with FirstOpen false, means no version-notes
        // dialog.
        prefs("MyPrefsFile").edit().putString("Version", "5.6.0").putBoolean("FirstOpen", false).commit();
        SplashActivity splash = startSplash();
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(LoginActivity.class.getName(), nextActivity(splash));
    }

    @Test
    public void backDuringTheSplashOpensNothingLater() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Back is pressed and the activity destroyed before the delay ends; once the clock passes
        // the delay, neither a dialog nor a next screen may appear.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertNull(nextActivity(splash.get()));
    }

    @Test
    public void reminderFallsOnTheFirstOfNextMonthAtTen() {
        Calendar now = Calendar.getInstance();
        Calendar next = NotificationHelper.getFirstDayOfNextMonth();
        boolean december = now.get(Calendar.MONTH) == Calendar.DECEMBER;
        // Worked example: in December the month is 11, so (11 + 1) % 12 = 0, January, and the year
        // goes up by one; in any other month the year stays the same.
        assertEquals((now.get(Calendar.MONTH) + 1) % 12, next.get(Calendar.MONTH));
        assertEquals(now.get(Calendar.YEAR) + (december ? 1 : 0), next.get(Calendar.YEAR));
        assertEquals(1, next.get(Calendar.DAY_OF_MONTH));
        assertEquals(10, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, next.get(Calendar.MINUTE));
    }
}
