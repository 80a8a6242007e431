/*
 * Tests how LLLocalNotificationsManager's static calls schedule alarms through Robolectric's
 * shadowed AlarmManager, and what happens when an alarm fires. In the foreground, a fired alarm
 * shows up in nativeLog(); in the background, it posts a notification whose tap starts DDActivity.
 * Each test calls launch() first. The helpers below find an alarm by its PendingIntent request
 * code, fire it by sending that PendingIntent and then draining the main looper, and fake the
 * background by emptying the running process list.
 */
package com.vallelix.dodots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fenrivex.lib.LLLocalNotificationsManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

public class LLLocalNotificationsManagerTest extends DDActivityTestBase {

    private AlarmManager alarmManager() {
        return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The scheduled alarm of a notification id, or null. */
    private ScheduledAlarm alarm(int id) {
        // The match is on the PendingIntent's request code, so these tests need the manager to use
        // the notification id as that code; if two alarms share an id, only the first listed is
        // returned.
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == id) {
                return alarm;
            }
        }
        // A null result is what the cancel test asserts for an id whose alarm was removed.
        return null;
    }

    private void register(int id, int repeatTimeInSec) {
        // The fire date is fixed at 2030, 1, 2, 3:04:05, and the first test shows that month 1
        // becomes Calendar.JANUARY. For id 5, the title and text are "Title 5" and "Text 5", which
        // the background test checks.
        LLLocalNotificationsManager.registerNotificationStatic(id, "Title " + id, "Text " + id, repeatTimeInSec, 2030, 1, 2, 3, 4, 5);
    }

    private void fire(int id) throws Exception {
        // If no alarm has this id, alarm returns null and this line throws NullPointerException.
        alarm(id).operation.send();
        // Runs the main-looper work queued by the send, so the receiver's effects are in place
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sendAppToBackground() {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // With no processes listed, the app does not appear as running, and that is what makes a
        // fired alarm post a notification instead of reaching native.
        shadowOf(activityManager).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
    }

    @Test
    public void registerSchedulesOneShotOrRepeatingAlarms() {
        launch();
        // Id 0 schedules no alarm at all.
        register(0, 0);
        assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());

        register(5, 0);
        register(6, 3600);

        Calendar expected = Calendar.getInstance();
        // Calendar.getInstance keeps the current milliseconds, which is why the comparison below
        // is in whole seconds.
        expected.set(2030, Calendar.JANUARY, 2, 3, 4, 5);
        assertEquals(AlarmManager.RTC, alarm(5).type);
        assertEquals(expected.getTimeInMillis() / 1000, alarm(5).triggerAtTime / 1000);
        assertEquals(0, alarm(5).interval);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm(6).type);
        // A repeat of 3600 seconds becomes a wake-up alarm with an interval of 3600 * 1000 =
        // 3,600,000 ms, while a repeat of 0 stays a one-shot RTC alarm with interval 0.
        assertEquals(3600 * 1000, alarm(6).interval);
    }

    @Test
    public void alarmInTheForegroundReachesNative() throws Exception {
        launch();
        register(5, 0);

        fire(5);

        assertTrue(nativeLog().contains("onNotificationReceived(5)"));
        // In the foreground, nothing is posted.
        assertEquals(0, shadowOf(notificationManager()).size());
    }

    @Test
    public void alarmInTheBackgroundPostsANotificationWhoseTapReachesNative() throws Exception {
        launch();
        sendAppToBackground();
        register(5, 0);

        fire(5);

        Notification notification = shadowOf(notificationManager()).getNotification(5);
        assertEquals("Title 5", shadowOf(notification).getContentTitle());
        assertEquals("Text 5", shadowOf(notification).getContentText());
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        // Native is not told when the notification is posted, only once it is tapped.
        assertFalse(nativeLog().contains("onNotificationReceived(5)"));

        notification.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DDActivity.class.getName(), tap.getComponent().getClassName());
        // Delivers the tap intent to the running activity, and only after this does the id reach
        // native.
        controller.newIntent(tap);
        assertTrue(nativeLog().contains("onNotificationReceived(5)"));
    }

    @Test
    public void cancelRemovesTheGivenIdAndCancelAllRemovesEvery() throws Exception {
        launch();
        sendAppToBackground();
        register(5, 0);
        register(6, 0);
        // Id 7 repeats and is never fired, so it has an alarm but no notification.
        register(7, 60);
        fire(5);
        fire(6);

        LLLocalNotificationsManager.cancelNotificationStatic(5);
        assertNull(shadowOf(notificationManager()).getNotification(5));
        assertNotNull(shadowOf(notificationManager()).getNotification(6));
        assertNull(alarm(5));
        assertNotNull(alarm(6));

        // The ids come as an array plus a count. Afterwards no notification and no alarm is left,
        // for 6 and 7 alike.
        LLLocalNotificationsManager.cancelAllNotificationsStatic(new int[] {6, 7}, 2);
        assertEquals(0, shadowOf(notificationManager()).size());
        assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
    }

    @Test
    public void onCancelNotificationReportsTheId() throws Exception {
        launch();
        // onCancelNotification is an instance method, reached here through DDActivity's private
        // field. Renaming that field breaks this test at run time with NoSuchFieldException, not
        // at compile time.
        Field manager = DDActivity.class.getDeclaredField("mLocalNotificationsManager");
        manager.setAccessible(true);

        ((LLLocalNotificationsManager) manager.get(activity)).onCancelNotification(9);

        // Id 9 was never registered, yet it is still reported.
        assertTrue(nativeLog().contains("onNotificationCanceled(9)"));
    }
}
