package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics: each log line and exception it receives is written to Logcat,
 * tag FirebaseCrashlytics.
 */
public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.i("FirebaseCrashlytics", "log " + message);
    }

    public void recordException(Throwable throwable) {
        // Only logged; Crashlytics would record it as a non-fatal issue.
        Log.i("FirebaseCrashlytics", "exception " + throwable);
    }
}
