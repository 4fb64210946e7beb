/*
 * Robolectric tests of the AndroidNotifications plug-in. SendNotification stores each message and
 * its delay in the STFNotifications preferences and sets an ELAPSED_REALTIME_WAKEUP alarm. The
 * alarm's broadcast is received by AndroidNotifications itself, which posts a notification whose
 * layout shows the text in stf_text2. Setting the static _android_notifications field to null
 * before GetAndroidNotificationObject gives a new object, as after a process restart. This lets a
 * test check that an earlier run's alarm stays apart from new ones and that CancelAllNotifications
 * removes both. Each sending test calls RegisterChannel first.
 */
package com.valdatec.androidnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jaltalor.game.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidNotificationsTest {
    private Application context;
    private AndroidNotifications notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AndroidNotifications._android_notifications = null; // a new process
        notifications = AndroidNotifications.GetAndroidNotificationObject(context);
        alarms = shadowOf(context.getSystemService(AlarmManager.class));
    }

    @Test
    public void sentNotificationIsPostedWhenItsAlarmFires() {
        notifications.RegisterChannel();
        notifications.SendNotification("Your fish are hungry!", 60);

        SharedPreferences prefs = context.getSharedPreferences("STFNotifications", 0);
        // Entries are numbered from 1: after one send the count is 1, and the text and delay sit
        // under keys ending in 1.
        assertEquals(1, prefs.getInt("STF_Notifications", 0));
        assertEquals("Your fish are hungry!", prefs.getString("STF_Notifications_text1", null));
        assertEquals(60, prefs.getLong("STF_Notifications_seconds1", 0));

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, scheduled.get(0).getType());
        // The trigger time is the current elapsed realtime plus the delay in milliseconds, 60 s
        // giving 60_000; the exact match needs the clock not to move between the send and this
        // check.
        assertEquals(SystemClock.elapsedRealtime() + 60_000, scheduled.get(0).getTriggerAtMs());

        alarms.fireAlarm(scheduled.get(0));
        // Idling the main looper lets the fired broadcast reach the receiver, so the notification
        // exists only after this call.
        shadowOf(Looper.getMainLooper()).idle();
        // The first message is expected under notification id 2.
        Notification posted = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(2);
        assertNotNull(posted);
        // The notification carries RemoteViews; applying them to a throwaway parent inflates real
        // views, so the text in stf_text2 can be read.
        TextView text = posted.contentView.apply(context, new FrameLayout(context)).findViewById(R.id.stf_text2);
        assertEquals("Your fish are hungry!", text.getText().toString());
    }

    @Test
    public void alarmsOfAnEarlierRunAreKeptApartAndCancelled() {
        notifications.RegisterChannel();
        notifications.SendNotification("Come back!", 60);
        AndroidNotifications._android_notifications = null; // the process ends with the alarm pending
        AndroidNotifications restarted = AndroidNotifications.GetAndroidNotificationObject(context);
        restarted.RegisterChannel();
        restarted.SendNotification("Daily bonus", 120);
        // Both alarms must still be pending, so the new run did not overwrite the earlier run's
        // alarm.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // The new alarm is the one due 120 s from now; firing it must post its own text, not the
        // earlier run's.
        assertEquals("Daily bonus", textPostedBy(alarms.getScheduledAlarms().stream()
                .filter(alarm -> alarm.getTriggerAtMs() == SystemClock.elapsedRealtime() + 120_000).findFirst().get()));

        restarted.CancelAllNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // After the cancel, the only alarm left belongs to this send and must post the new text.
        restarted.SendNotification("New level", 60);
        assertEquals("New level", textPostedBy(alarms.getScheduledAlarms().get(0)));
    }

    /** Fires the alarm and returns the text of the notification that it posts. */
    private String textPostedBy(ShadowAlarmManager.ScheduledAlarm alarm) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Earlier notifications are cleared first, so get(0) can only be the one this alarm posts.
        manager.cancelAll();
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        TextView text = posted.contentView.apply(context, new FrameLayout(context)).findViewById(R.id.stf_text2);
        return text.getText().toString();
    }

    @Test
    public void registerChannelCreatesChannelWithSoundAndResetsStoredCount() {
        // A stale count of 2 is written with commit, which is synchronous, so it is in place
        // before RegisterChannel resets it to 0.
        context.getSharedPreferences("STFNotifications", 0).edit().putInt("STF_Notifications", 2).commit();
        notifications.RegisterChannel();

        assertEquals(0, context.getSharedPreferences("STFNotifications", 0).getInt("STF_Notifications", -1));
        NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel("STF_NOTIFICATION_CHANNEL_ID");
        assertNotNull(channel);
        assertEquals("android.resource://" + context.getPackageName() + "/" + R.raw.water_splash, channel.getSound().toString());
    }

    @Test
    public void receiverIgnoresBroadcastWithoutMarker() {
        // The extras look like an alarm broadcast but lack the marker extra, so the receiver must
        // post nothing.
        Intent intent = new Intent(context, AndroidNotifications.class);
        intent.putExtra("notification_id", 5);
        intent.putExtra("notification", new Notification());
        new AndroidNotifications().onReceive(context, intent);
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void cancelAllNotificationsLeavesNoAlarm() {
        notifications.RegisterChannel();
        notifications.SendNotification("one", 60);
        notifications.SendNotification("two", 120);
        // Two sends give two alarms, so the second did not replace the first.
        assertEquals(2, alarms.getScheduledAlarms().size());

        notifications.CancelAllNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
