/*
 * Robolectric tests of the reminder: a boot broadcast must schedule a daily repeating alarm and
 * create the reminder channel, and firing that alarm posts notification 1 only when the last-visit
 * date stored under "notyinit" is more than seven days old. The helpers fake a boot, backdate the
 * visit and fire the next scheduled alarm, each idling the main looper so that queued broadcasts
 * and receivers run before the assertions.
 */
package com.quasalia.cursocatolico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NotyPubTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The tests read and write the visit date in the "shareprefs" file, mode 0 being private.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("shareprefs", 0);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /**
     * The broadcast is limited to this package; idling the main looper runs the boot receiver, so
     * the alarm it schedules is the next one when peeked.
     */
    private ShadowAlarmManager.ScheduledAlarm bootAndGetAlarm() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    private void lastVisitDaysAgo(int days) {
        // The date uses the same text pattern the reminder parses. Example: 8 days is 8 × 86400000
        // = 691200000 ms back. The long literal keeps the product from overflowing int once days
        // passes 24.
        String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US)
                .format(System.currentTimeMillis() - days * 86400000L);
        // commit writes synchronously, so the date is in place before the alarm is fired.
        prefs.edit().putString("notyinit", date).commit();
    }

    private void fireNextAlarm() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Firing only sends the alarm's PendingIntent; the idle afterwards lets the receiver run.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootSchedulesTheAlarmThatPostsTheWeeklyReminder() {
        ShadowAlarmManager.ScheduledAlarm alarm = bootAndGetAlarm();
        // The alarm repeats once a day; the seven-day rule is checked at each firing.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(app.getString(R.string.notify_channel_title),
                notifications.getNotificationChannel("webviewappreminder").getName().toString());

        lastVisitDaysAgo(8);
        fireNextAlarm();
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("webviewappreminder", notification.getChannelId());
        assertEquals(app.getString(R.string.notify_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.notify_subtitle), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.notify_subtitle) + "\n\n" + app.getString(R.string.notify_longsubt) + "\n",
                notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(app.getString(R.string.notify_boton), notification.actions[0].title.toString());
        assertEquals(R.drawable.ic_stat_name, notification.icon);
        // Auto-cancel must be off, so a tap leaves the reminder in place.
        assertEquals(0, notification.flags & Notification.FLAG_AUTO_CANCEL);
        assertNotEquals(null, notification.contentIntent);
        // the visit date moves on, so the next alarm posts nothing
        notifications.cancelAll();
        fireNextAlarm();
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void noReminderWithinSevenDaysOfTheLastVisit() {
        bootAndGetAlarm();
        // With no visit date stored, this firing must post nothing either; the empty check at the
        // end covers both firings.
        fireNextAlarm();
        // Six days back is inside the seven-day window, so the second firing is silent as well.
        lastVisitDaysAgo(6);
        fireNextAlarm();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
