/*
 * Application subclass that holds a process-wide reference to itself and to the activity callers
 * mark as current. attachBaseContext wraps the base context through SDKUtils before onCreate runs.
 * onCreate then initialises SDKUtils and publishes the instance. initNativeConfig loads two native
 * libraries, calls the native fakeApp with this application, and pushes fixed key/value pairs
 * through the native setData, in that order. getImageColors reads an asset image into a flat pixel
 * array.
 */
package com.jaltalor.game;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.StringDecoder;
import com.android.common.SDKUtils;

import java.io.IOException;
import java.io.InputStream;

public class App extends Application {
    private Activity currentActivity;

    public static final int CONFIG_ZERO = 0;
    private static App instance;

    /**
     * The asset path is a decoded prefix plus name, and the bitmap's ARGB pixels are copied row by
     * row into width*height ints, so a 4x3 image gives 12 entries. On IOException it returns the
     * one-element array {0}, which has the same length as a 1x1 image's result.
     */
    public int[] getImageColors(String name) {
        AssetManager assets = this.getAssets();
        byte[] prefixBytes = new byte[0];
        String prefix = StringDecoder.decode(prefixBytes, "");

        try {
            InputStream stream = assets.open(prefix + name);
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            stream.close();
            return pixels;
        } catch (IOException e) {
            return new int[]{0};
        }
    }

    public native void fakeApp(Application app);

    public static App getInstance() {
        return instance;
    }

    public static final int CONFIG_ONE = 1;


    /**
     * Both libraries load before fakeApp and setData are called, because those native methods are
     * bound from the loaded code. Key 101 takes configLevel as it stands at call time; the other
     * keys get constants.
     */
    public void initNativeConfig() {
        byte[] firstLibBytes = new byte[0];
        String firstLib = StringDecoder.decode(firstLibBytes, "");
        System.loadLibrary(firstLib);
        byte[] secondLibBytes = new byte[0];
        String secondLib = StringDecoder.decode(secondLibBytes, "");
        System.loadLibrary(secondLib);
        this.fakeApp(this);
        this.setData(100, CONFIG_ONE);
        this.setData(101, configLevel);
        this.setData(102, CONFIG_TWELVE);
        this.setData(303, CONFIG_ONE);
        this.checkCfg();
    }



    public native void setData(int key, int value);
    public static final int CONFIG_TWELVE = 12;

    public Activity getCurrentActivity() {
        return this.currentActivity;
    }


    /**
     * instance is assigned only here, so getInstance returns null until onCreate has run.
     */
    public void onCreate() {
        super.onCreate();
        SDKUtils.init(this);
        instance = this;
    }

    public static int configLevel = 2;

    /**
     * ToastManager reads this activity to decide where to attach its view, and it drops messages
     * while it is null.
     */
    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    public void checkCfg() {
    }

    /**
     * This runs before onCreate, and the wrapped context becomes the base for this application's
     * getAssets and system service lookups.
     */
    public void attachBaseContext(Context base) {
        super.attachBaseContext(SDKUtils.createIaaBaseContext(base));
    }

    public static final int CONFIG_TWO = 2;
}
