package com.gameanalytics.sdk;

import android.util.Log;

/**
 * Stand-in for the GameAnalytics SDK: each event it receives is written to Logcat, tag GameAnalytics.
 */
public final class GameAnalytics {
    public static void addProgressionEventWithProgressionStatus(GAProgressionStatus status, String progression) {
        // Only logged; the real SDK sends the event on.
        Log.i("GameAnalytics", status + " " + progression);
    }
}
