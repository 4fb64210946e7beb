package com.tenjin.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Tenjin attribution SDK. It asks no server: it answers with the attribution info
 * that a test's own call to setAttributionInfo gave it, and with an empty map (an organic install)
 * otherwise.
 */
public final class TenjinSDK {
    private static TenjinSDK instance;
    private static Map<String, String> attributionInfo = new HashMap<>();

    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        if (instance == null) instance = new TenjinSDK();
        return instance;
    }

    /** For tests only: the attribution that later answers carry. */
    public static void setAttributionInfo(Map<String, String> info) {
        attributionInfo = new HashMap<>(info);
    }

    public void getAttributionInfo(AttributionInfoCallback callback) {
        // Answers at once on the caller's thread; the real SDK answers after a server request.
        callback.onSuccess(new HashMap<>(attributionInfo));
    }
}
