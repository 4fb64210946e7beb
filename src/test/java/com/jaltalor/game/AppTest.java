/*
 * Robolectric tests of the application object. The first checks that the App built from the
 * manifest is the one App.getInstance returns, with its base context set. The second checks that
 * getImageColors reads the pixel colors of an asset image, and gives a one-element array holding 0
 * when the file is missing.
 */
package com.jaltalor.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void androidCreatesAppFromTheManifest() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.getInstance());
        assertNotNull(app.getBaseContext());
    }

    @Test
    public void getImageColorsGivesAssetPixelsOrZero() {
        // The pixels are ARGB ints, so colors.png must hold one opaque red pixel followed by one
        // opaque blue pixel.
        assertArrayEquals(new int[]{0xFFFF0000, 0xFF0000FF}, App.getInstance().getImageColors("colors.png"));
        assertArrayEquals(new int[]{0}, App.getInstance().getImageColors("missing.png"));
    }
}
