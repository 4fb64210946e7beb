/*
 * Watches the main thread for hangs and reports them to analytics and crash reporting. A
 * background thread posts an ANRSupervisorCallback to the main looper each cycle and waits up to
 * five seconds for it to run. If it has not run, ReportError sends events naming the ad, level and
 * startup step that were current, plus a JSON dump of selected threads' top frames. The game
 * pushes that state through the static Update methods, which also persist it, so the constructor
 * of a later run can find an ANR exit the platform recorded and report it with the saved values.
 * The context, handler and force-hang runnable are static and are replaced by each construction.
 */
package com.valdatec.anrwatchdog;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.gameanalytics.sdk.GAProgressionStatus;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ANRWatchdog extends Thread {
    /**
     * The constructor reports any recorded past ANR on the calling thread before the watch loop
     * starts.
     */
    public static void StartANRWatchdogThread(Context context, String event_name) {
        Log.v("ANRWatchdog", "StartANRWatchdogThread");

        ANRWatchdog anr_watchdog = new ANRWatchdog(context, event_name);
        anr_watchdog.start();
    }

    /**
     * Limits live reports to one per watchdog thread, however many cycles time out.
     */
    boolean _error_sent = false;

    /**
     * Static so the static update methods can persist state; it is null until the first watchdog
     * is built, and UpdatePrefFile does nothing until then.
     */
    private static Context _context;

    String _anr_event_name;

    public ANRWatchdog(Context context, String event_name) {
        _anr_event_name = event_name;
        _context = context;

        // Assigned before logHistoricalANRS runs, because ReportError reads this handler's looper
        // for its log line and to pick out the supervised thread.
        _handler = new Handler(Looper.getMainLooper());
        _runnable = new ANRSupervisorCallback();

        // Busy-loops forever on the main thread to provoke an ANR
        _force_anr_runnable = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    _anr_flag = true;
                }
            }
        };

        logHistoricalANRS(_context);
    }

    /**
     * Only works after a watchdog has been constructed, since the handler is set there; once
     * posted, the loop keeps the main thread from ever running the supervisor callback.
     */
    public static void ForceANR() {
        Log.v("ANRWatchdog", "ForceANR");

        _handler.post(_force_anr_runnable);
    }
    private static Runnable _force_anr_runnable;

    private ANRSupervisorCallback   _runnable;
    private static Handler          _handler;
    private static volatile boolean _anr_flag;

    static volatile boolean _interstitial_ad_running = false;
    static volatile String _interstitial_ad_network = "";
    static volatile String _interstitial_creative = "";

    /**
     * Each Update method stores the new values in memory and then writes the whole snapshot, so a
     * report made after an ANR exit, in the next process, sees the last state that was saved.
     */
    public static void UpdateInterstitialStatus(boolean interstitial_ad_running, String interstitial_ad_network, String interstitial_creative) {
        Log.v("ANRWatchdog", "UpdateInterstitialStatus");

        _interstitial_ad_running = interstitial_ad_running;
        _interstitial_ad_network = interstitial_ad_network;
        _interstitial_creative = interstitial_creative;

        UpdatePrefFile();
    }

    static volatile boolean _rewarded_ad_running = false;
    static volatile String _rewarded_ad_network = "";
    static volatile String _rewarded_creative = "";

    public static void UpdateRewardedStatus(boolean rewarded_ad_running, String rewarded_ad_network, String rewarded_creative) {
        Log.v("ANRWatchdog", "UpdateRewardedStatus");

        _rewarded_ad_running = rewarded_ad_running;
        _rewarded_ad_network = rewarded_ad_network;
        _rewarded_creative = rewarded_creative;

        UpdatePrefFile();
    }

    static volatile boolean _banner_ad_running = false;
    static volatile String _banner_ad_network = "";
    static volatile String _banner_creative = "";

    public static void UpdateBannerStatus(boolean banner_ad_running, String banner_ad_network, String banner_creative) {
        Log.v("ANRWatchdog", "UpdateBannerStatus");

        _banner_ad_running = banner_ad_running;
        _banner_ad_network = banner_ad_network;
        _banner_creative = banner_creative;

        UpdatePrefFile();
    }

    static volatile int _level_number;
    static volatile int _real_level_number;

    public static void UpdateLevelNumber(int level, int real_level) {
        Log.v("ANRWatchdog", "UpdateLevelNumber");

        _level_number = level;
        _real_level_number = real_level;

        UpdatePrefFile();
    }

    static volatile int _game_initialization_step;

    public static void UpdateGameInitializationStep(int step) {
        Log.v("ANRWatchdog", "UpdateGameInitializationStep" + step);

        _game_initialization_step = step;

        UpdatePrefFile();
    }

    static String PREF_FILE = "PREF_FILE";

    /**
     * Writes every tracked value in one edit. It is skipped below Android 11 because
     * logHistoricalANRS, the only reader of these values, also runs only from that version;
     * apply() queues the disk write rather than waiting for it.
     */
    static void UpdatePrefFile() {
        if(_context == null) return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;

        SharedPreferences.Editor editor = _context.getSharedPreferences(ANRWatchdog.PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean("INTERSTITIAL_AD_RUNNING", _interstitial_ad_running);
        editor.putString("INTERSTITIAL_AD_NETWORK", _interstitial_ad_network);
        editor.putString("INTERSTITIAL_AD_CREATIVE", _interstitial_creative);

        editor.putBoolean("REWARDED_AD_RUNNING", _rewarded_ad_running);
        editor.putString("REWARDED_AD_NETWORK", _rewarded_ad_network);
        editor.putString("REWARDED_AD_CREATIVE", _rewarded_creative);

        editor.putBoolean("BANNER_AD_RUNNING", _banner_ad_running);
        editor.putString("BANNER_AD_NETWORK", _banner_ad_network);
        editor.putString("BANNER_AD_CREATIVE", _banner_creative);

        editor.putInt("GAME_INITIALIZATION_STEP", _game_initialization_step);

        editor.putInt("LEVEL_NUMBER", _level_number);
        editor.putInt("REAL_LEVEL_NUMBER", _real_level_number);

        editor.apply();
    }

    /**
     * Copies each volatile field once into a local, so every event and parameter in one report
     * uses the same values even if an update method runs meanwhile. For a historical report the
     * values come from the preference file instead, with false, NR or 0 where nothing was saved.
     */
    void ReportError(String anr_event_name, boolean isHistoricalANR) {
        // WE need the context
        if (_context == null) return;

        boolean interstitial_ad_running = _interstitial_ad_running;
        String interstitial_ad_network = _interstitial_ad_network;
        String interstitial_creative = _interstitial_creative;
        boolean rewarded_ad_running = _rewarded_ad_running;
        String rewarded_ad_network = _rewarded_ad_network;
        String rewarded_creative = _rewarded_creative;
        boolean banner_ad_running = _banner_ad_running;
        String banner_ad_network = _banner_ad_network;
        String banner_creative = _banner_creative;
        int game_initialization_step = _game_initialization_step;

        int level_number = _level_number;
        int real_level_number = _real_level_number;

        if(isHistoricalANR) {
            SharedPreferences pref = _context.getSharedPreferences(ANRWatchdog.PREF_FILE, Context.MODE_PRIVATE);

            interstitial_ad_running = pref.getBoolean("INTERSTITIAL_AD_RUNNING", false);
            interstitial_ad_network = pref.getString("INTERSTITIAL_AD_NETWORK", "NR");
            interstitial_creative = pref.getString("INTERSTITIAL_AD_CREATIVE", "NR");

            rewarded_ad_running = pref.getBoolean("REWARDED_AD_RUNNING", false);
            rewarded_ad_network = pref.getString("REWARDED_AD_NETWORK", "NR");
            rewarded_creative = pref.getString("REWARDED_AD_CREATIVE", "NR");

            banner_ad_running = pref.getBoolean("BANNER_AD_RUNNING", false);
            banner_ad_network = pref.getString("BANNER_AD_NETWORK", "NR");
            banner_creative = pref.getString("BANNER_AD_CREATIVE", "NR");

            game_initialization_step = pref.getInt("GAME_INITIALIZATION_STEP", 0);

            level_number = pref.getInt("LEVEL_NUMBER", 0);
            real_level_number = pref.getInt("REAL_LEVEL_NUMBER", 0);
        }

        Log.w("ANRWatchdog", "ReportError: " + interstitial_ad_running + ", " +
                interstitial_ad_network + ", " +
                rewarded_ad_running + ", " +
                rewarded_ad_network + ", " +
                banner_ad_running + ", " +
                banner_ad_network);

        // The _ANR event is always sent, then exactly one branch, checked in the order
        // interstitial, rewarded, banner. Example: event name X with an interstitial on network A
        // showing creative c sends X_ANR, X_I, X_I_A and X_I_A_c; with no ad, level 1, real level
        // 9 and step 4 it sends X_ANR, X_N, X_N_LVL_1, X_N_RLVL_9, X_N_STEP_4 and
        // ANR_N_LVL1_STEP_4.
        GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_ANR");
        if(interstitial_ad_running) {
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_I");
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_I_" + interstitial_ad_network);
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_I_" + interstitial_ad_network + "_" + interstitial_creative);
        }
        else if(rewarded_ad_running) {
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_R");
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_R_" + rewarded_ad_network);
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_R_" + rewarded_ad_network + "_" + rewarded_creative);
        }
        else if(banner_ad_running) {
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_B");
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_B_" + banner_ad_network);
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_B_" + banner_ad_network + "_" + banner_creative);
        }
        else {
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_N");

            // Take a look at the level numbers
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_N_LVL_" + level_number);
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_N_RLVL_" + real_level_number);
            GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, anr_event_name + "_N_STEP_" + game_initialization_step);

            if(level_number == 1) {
                // This event has no event-name prefix, so live and historical reports count under
                // one name.
                GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, "ANR_N_LVL1_STEP_" + game_initialization_step);
            }
        }

        {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(_context);

            Bundle params = new Bundle();
            params.putBoolean("interstitial_ad_running", interstitial_ad_running);
            params.putString("interstitial_ad_network", interstitial_ad_network);
            params.putString("interstitial_ad_creative", interstitial_ad_network + "_" + interstitial_creative);

            params.putBoolean("rewarded_ad_running", rewarded_ad_running);
            params.putString("rewarded_ad_network", rewarded_ad_network);
            params.putString("rewarded_ad_creative", rewarded_ad_network + "_" + rewarded_creative);

            params.putBoolean("banner_ad_running", banner_ad_running);
            params.putString("banner_ad_network", banner_ad_network);
            params.putString("banner_ad_creative", banner_ad_network + "_" + banner_creative);

            params.putString("level_number", "" + level_number);
            params.putString("real_level_number", "" + real_level_number);

            params.putString("game_initialization_step", "" + game_initialization_step);
            // The step also goes under one context key, chosen in the order interstitial,
            // rewarded, first level, otherwise game.
            if(interstitial_ad_running) {
                params.putString("game_initialization_step_interstitial", "" + game_initialization_step);
            }
            else if(rewarded_ad_running) {
                params.putString("game_initialization_step_rewarded", "" + game_initialization_step);
            }
            else if(level_number == 1) {
                params.putString("game_initialization_step_firstlevel", "" + game_initialization_step);
            }
            else {
                params.putString("game_initialization_step_game", "" + game_initialization_step);
            }

            // Carries the creative only when the interstitial network equals one fixed name;
            // otherwise the value is NR.
            params.putString("mintegral_interstitial_ad_creative2", "Mintegral".equals(interstitial_ad_network) ? "" + interstitial_creative : "NR");

            mFirebaseAnalytics.logEvent(anr_event_name, params);
        }

        Log.w("ANRWatchdog", "Thread " + _handler.getLooper() + " DID NOT respond within few seconds");

        ByteArrayOutputStream output_stream = new ByteArrayOutputStream();
        PrintStream print_stream = new PrintStream(output_stream);

        // Stacks are captured here, after the analytics calls, so they show the threads at report
        // time rather than at the moment of detection.
        Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
        Locale loc = Locale.getDefault();
        String device_name = "";
        // The device name comes from the secure settings, with the Bluetooth name as fallback when
        // it is empty; any exception, including a missing current activity, leaves it empty. A
        // null that survives the fallback is written as the text null.
        try {
            ContentResolver cr = UnityPlayer.currentActivity.getApplicationContext().getContentResolver();
            device_name = Settings.Secure.getString(cr, "device_name");
            if (device_name == null || device_name.length() <= 0) {
                device_name = Settings.Secure.getString(cr, "bluetooth_name");
            }
        }
        catch(Exception e) {}

        // Only the device name goes through JSONObject.quote; the build version, fingerprint,
        // thread names and frame fields are inserted as they are.
        print_stream.print(String.format(loc, "{\"title\":\"ANR Report\",\"build_version\":\"%s\",\"device\":\"%s\",\"name\":%s,\"callstacks\":[",
                "18.6.2", Build.FINGERPRINT, JSONObject.quote(String.valueOf(device_name))));

        boolean first = true;
        int MAX_STACK_LIMIT = 3;
        Thread supervised_thread = _handler.getLooper().getThread();
        for( Thread thread : threads.keySet()) {
            boolean is_blocked = thread.getState() == Thread.State.BLOCKED;
            // Keeps the main looper's thread, threads named main or UnityMain, and any thread in
            // BLOCKED state; all others are skipped.
            if(thread != supervised_thread && !thread.getName().equals("main") && !thread.getName().equals("UnityMain") && !is_blocked) continue;

            {
                // The first flag puts a comma between entries but none before the first.
                if (first) {
                    first = false;
                } else {
                    print_stream.print(",");
                }

                print_stream.print(String.format(loc, "{\"name\":\"%s\",\"state\":\"%s\"",
                        thread.getName(),
                        thread.getState()));

                if (thread == supervised_thread) {
                    print_stream.print(",\"supervised\":true");
                }

                // Frames are cut to the top three: a thread with 10 frames writes frames 0 to 2,
                // and one with no frames gets no stack key.
                StackTraceElement[] stack = threads.get(thread);
                if (stack.length > 0) {
                    print_stream.print(",\"stack\":[");

                    boolean first_element = true;
                    int num_element = Math.min(stack.length, MAX_STACK_LIMIT);
                    for (int i = 0; i < num_element; i++) {
                        if (first_element) {
                            first_element = false;
                        } else {
                            print_stream.print(",");
                        }

                        StackTraceElement element = stack[i];
                        print_stream.print(String.format(loc, "{\"func\":\"%s.%s\",\"file\":\"%s\",\"line\":%d}",
                                element.getClassName(),
                                element.getMethodName(),
                                element.getFileName(),
                                element.getLineNumber()));
                    }

                    print_stream.print("]");
                }

                print_stream.print("}");
            }
        }

        print_stream.print("]}");

        // Decoded with the platform default charset, the same one the PrintStream used to encode
        // the text.
        String log_string = new String(output_stream.toByteArray());
        Log.w("ANRWatchdog", log_string);

        Log.w("ANRWatchdog", "Sending log to FirebaseCrashlytics");
        // Crashlytics attaches logged text to the next recorded event, and the exception recorded
        // right after it is that event.
        FirebaseCrashlytics.getInstance().log(log_string);

        ANRException exception = new ANRException(anr_event_name + "_Exception");
        FirebaseCrashlytics.getInstance().recordException(exception);
        Log.w("ANRWatchdog", "Sent log to FirebaseCrashlytics");

        try {
            // Adds five seconds before the next live check; a historical report runs on the
            // constructing thread, which must not wait.
            if (!isHistoricalANR) Thread.sleep(5000);
        } catch (InterruptedException e) {}
    }

    /**
     * Looks for ANR exits the platform recorded since the last check; those records exist only
     * from Android 11.
     */
    void logHistoricalANRS(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // A null package, pid 0 and limit 0 ask for every recorded exit of this app.
        List<ApplicationExitInfo> applicationExitInfoList = am.getHistoricalProcessExitReasons(null, 0, 0);

        // Cutoff saved by earlier runs; it is 0 on the first run, so every record counts as new.
        long prev_timestamp = context.getSharedPreferences(ANRWatchdog.PREF_FILE, Context.MODE_PRIVATE).getLong("PREV_DETECT_TIME_KEY", 0);
        Log.e("ANRWatchdog", "lastExitTimestamp " + prev_timestamp);

        List<ApplicationExitInfo> applicationExitInfoVisited = new ArrayList<>();
        for(ApplicationExitInfo info : applicationExitInfoList){
            if(info.getTimestamp() > prev_timestamp) {
                applicationExitInfoVisited.add(info);
            }
        }

        // The first kept record's timestamp becomes the new cutoff, so later starts skip records
        // at or before it.
        if (applicationExitInfoVisited.size() > 0) {
            context.getSharedPreferences(ANRWatchdog.PREF_FILE, Context.MODE_PRIVATE).edit().
                    putLong("PREV_DETECT_TIME_KEY", applicationExitInfoVisited.get(0).getTimestamp()).apply();
        }

        // At most one historical report per start, however many new ANR exits there are; the H_
        // prefix sets them apart from live reports.
        for(ApplicationExitInfo info : applicationExitInfoVisited){
            if(info.getReason() == ApplicationExitInfo.REASON_ANR) {
                ReportError("H_" + _anr_event_name, true);

                Log.e("ANRWatchdog", "AD NETWORK " + _interstitial_ad_network);
                break;
            }
        }
    }

    @Override
    public void run() {
        Log.v("ANRWatchdog", "run");

        // Named so this thread can be picked out in thread dumps.
        setName("ANRWatchdog");

        while (!isInterrupted()) {
            _anr_flag = true;

            try {
                // Init and post happen while this thread holds the callback's monitor, and the
                // callback needs that monitor to call notifyAll, so its wake-up cannot come before
                // wait releases the monitor and is not lost.
                synchronized (_runnable) {
                    _runnable.Init();
                    _handler.post(_runnable);

                    // Returns on the callback's notifyAll or after five seconds, and can also wake
                    // early without either; that is why IsCalled, not the return, decides.
                    _runnable.wait(5000);
                }

                boolean ANR_detected = !_runnable.IsCalled();

                // Reports the first cycle in which the callback has not run within five seconds, once.
                if(ANR_detected && !_error_sent) {
                    ReportError(_anr_event_name, false);
                    _error_sent = true;
                }

                // A healthy cycle takes a little over one second and a hung one about six, plus
                // five more when ReportError sleeps after a live report.
                Thread.sleep(1000);
            } catch (InterruptedException e) {}
        }
    }
}
