/*
 * Robolectric tests of ANRWatchdog's two kinds of report. The live check notices when the main
 * thread stops answering. The historical check in the constructor reads ApplicationExitInfo
 * records left by an earlier process. Each report is expected exactly once, as a chain of
 * GameAnalytics progression events, one FirebaseAnalytics event carrying the ad and level state,
 * and one Crashlytics exception. All three are read back from Logcat through logged.
 */
package com.valdatec.anrwatchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ANRWatchdogTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** The messages that a stand-in logged under the tag and that name the event. */
    private static List<String> logged(String tag, String event) {
        // Matching on the event name leaves out other records under the same tag, such as
        // Crashlytics log lines.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg)
                .filter(msg -> msg.contains(event)).collect(Collectors.toList());
    }

    @Test
    public void mainThreadHeldUpByForceANRIsReportedOnceWithTheUpdatedState() throws InterruptedException {
        ANRWatchdog.StartANRWatchdogThread(context, "LIVE");
        ANRWatchdog.UpdateInterstitialStatus(false, "Mintegral", "i3");
        ANRWatchdog.UpdateRewardedStatus(false, "", "");
        ANRWatchdog.UpdateBannerStatus(true, "AdMob", "b7");
        ANRWatchdog.UpdateLevelNumber(4, 9);
        ANRWatchdog.UpdateGameInitializationStep(2);

        // This test thread is the main thread: while it runs the posted checks, nothing is reported.
        long answering = System.currentTimeMillis() + 6500;
        while (System.currentTimeMillis() < answering) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(logged("GameAnalytics", "LIVE").isEmpty());

        ANRWatchdog.ForceANR();
        // Up to 100 waits of 100 ms, about 10 s, for the exception; the main looper is not idled
        // here, so the watchdog's checks stay unanswered.
        for (int i = 0; i < 100 && logged("FirebaseCrashlytics", "LIVE_Exception").isEmpty(); i++) {
            Thread.sleep(100);
        }
        // Only the banner was running, so the chain goes from the ANR event to the banner, its
        // network AdMob and its creative b7.
        assertEquals(List.of("Complete LIVE_ANR", "Complete LIVE_B", "Complete LIVE_B_AdMob", "Complete LIVE_B_AdMob_b7"),
                logged("GameAnalytics", "LIVE"));
        // A space is appended so that every key=value, the last one included, can be matched with
        // a space on each side; the FirebaseAnalytics class here logs the parameters in key order
        // after the event name.
        String event = logged("FirebaseAnalytics", "LIVE").get(0) + " ";
        // The Mintegral interstitial creative is expected even though that ad was not running.
        assertTrue(event, event.contains(" banner_ad_running=true ") && event.contains(" level_number=4 ")
                && event.contains(" mintegral_interstitial_ad_creative2=i3 "));

        Thread.sleep(13000); // past the next check that the held-up main thread misses
        // Still one exception after 13 s more: a main thread that stays held up is reported only
        // once.
        assertEquals(1, logged("FirebaseCrashlytics", "LIVE_Exception").size());
    }

    @Test
    public void historicalANRNewerThanTheWatermarkIsReportedOnceWithTheSavedSnapshot() {
        // The earlier process saved its state, then the new one starts with the defaults.
        new ANRWatchdog(context, "GAME");
        ANRWatchdog.UpdateInterstitialStatus(false, "Mintegral", "m1");
        ANRWatchdog.UpdateRewardedStatus(true, "AppLovin", "r5");
        ANRWatchdog.UpdateBannerStatus(false, "", "");
        ANRWatchdog.UpdateLevelNumber(6, 11);
        ANRWatchdog.UpdateGameInitializationStep(3);
        // These fields are put back to defaults after the Update calls, so the report can get
        // rewarded=true, AppLovin and m1 only from what was saved.
        ANRWatchdog._rewarded_ad_running = false;
        ANRWatchdog._interstitial_ad_network = "";
        ANRWatchdog._interstitial_creative = "";

        // The watermark is 1000. The ANR at 500 is older, and the record at 2000 is a crash, not
        // an ANR, so the construction below must report nothing.
        context.getSharedPreferences(ANRWatchdog.PREF_FILE, 0).edit().putLong("PREV_DETECT_TIME_KEY", 1000).commit();
        ShadowActivityManager exits = shadowOf(context.getSystemService(ActivityManager.class));
        exits.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH, 2000));
        exits.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_ANR, 500));
        new ANRWatchdog(context, "GAME");
        assertTrue(logged("GameAnalytics", "H_GAME").isEmpty());

        // An ANR at 3000 is newer than the watermark, so the next construction reports it.
        exits.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_ANR, 3000));
        long constructing = System.currentTimeMillis();
        new ANRWatchdog(context, "GAME");
        assertTrue("the constructing thread waited", System.currentTimeMillis() - constructing < 5000);
        // This construction sees the same ANR record; the single set of events asserted below
        // shows that the earlier report moved the watermark past 3000.
        new ANRWatchdog(context, "GAME");
        assertEquals(List.of("Complete H_GAME_ANR", "Complete H_GAME_R", "Complete H_GAME_R_AppLovin", "Complete H_GAME_R_AppLovin_r5"),
                logged("GameAnalytics", "H_GAME"));
        String event = logged("FirebaseAnalytics", "H_GAME").get(0) + " ";
        // game_initialization_step_rewarded carries the step for the rewarded ad, the one that was
        // running.
        assertTrue(event, event.contains(" rewarded_ad_running=true ") && event.contains(" level_number=6 ")
                && event.contains(" game_initialization_step_rewarded=3 ") && event.contains(" mintegral_interstitial_ad_creative2=m1 "));
        assertEquals(1, logged("FirebaseCrashlytics", "H_GAME_Exception").size());
    }

    /**
     * Builds an exit record for this app's process, with the given reason and a wall-clock
     * timestamp in milliseconds.
     */
    private static ApplicationExitInfo exit(int reason, long timestamp) {
        return ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(RuntimeEnvironment.getApplication().getPackageName())
                .setReason(reason).setTimestamp(timestamp).build();
    }
}
