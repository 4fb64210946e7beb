package com.android.common;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the in-app-ads SDK that the Application class starts. It shows no ads.
 */
public final class SDKUtils {
    public static void init(Application application) {
    }

    public static Context createIaaBaseContext(Context base) {
        return base;
    }
}
