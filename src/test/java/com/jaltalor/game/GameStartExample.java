/*
 * Runs the game's start-up in one Robolectric test and prints what each plug-in did, with no
 * assertions. It launches UnityPlayerActivity, hands it to App, schedules two notifications and
 * starts the ANR watchdog. The test thread then sleeps so that it answers no checks, and
 * afterwards asks for the Tenjin attribution. Output goes to standard out. It is read back from
 * the alarms that ShadowAlarmManager holds and from the Logcat records that ShadowLog keeps under
 * the tags that the analytics and Crashlytics classes write with.
 */
package com.jaltalor.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayerActivity;
import com.valdatec.androidnotifications.AndroidNotifications;
import com.valdatec.anrwatchdog.ANRWatchdog;
import com.valdatec.tenjinattribution.TenjinAttribution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric creates App from the manifest and launches UnityPlayerActivity; then the
 * game's scripts call the plug-ins. Run with: mvn -B test -Dtest=GameStartExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartExample {
    @Test
    public void start() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // setup already ran onCreate, which sets UnityPlayer.currentActivity; App's own current
        // activity is a separate field and is set here.
        App.getInstance().setCurrentActivity(activity);

        AndroidNotifications notifications = AndroidNotifications.GetAndroidNotificationObject(activity);
        notifications.RegisterChannel();
        notifications.SendNotification("Your fish are hungry!", 3600);
        notifications.SendNotification("A new level is waiting.", 86400);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Trigger times are elapsed-realtime milliseconds, so subtracting the current
            // SystemClock value and dividing by 1000 gives seconds; if the clock has not moved,
            // the two alarms print 3600 s and 86400 s.
            System.out.println("alarm set, fires in " + (alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()) / 1000 + " s");
        }

        ANRWatchdog.StartANRWatchdogThread(activity, "ANR");
        ANRWatchdog.UpdateLevelNumber(3, 7);
        // This test thread is the main thread: while it sleeps, it answers none of the watchdog's checks.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("FirebaseCrashlytics").size() < 2; i++) {
            // Each pass waits 100 ms; the loop ends once Crashlytics has two records or after 100
            // passes, about 10 s, so the test finishes even if nothing is reported.
            Thread.sleep(100);
        }
        // The records are only printed, so the test passes whatever the watchdog logged.
        for (String tag : new String[]{"GameAnalytics", "FirebaseAnalytics", "FirebaseCrashlytics"}) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                System.out.println(tag + ": " + item.msg);
            }
        }

        TenjinAttribution.Init();
        // The key is passed as given; the TenjinSDK here ignores it and answers with the map last
        // given to setAttributionInfo, which is empty unless something set one.
        TenjinAttribution.UpdateTenjinAttributionAdNetwork("TENJIN_API_KEY");
        System.out.println("attribution ad network: \"" + TenjinAttribution.GetTenjinAttributionAdNetwork() + "\"");
    }
}
