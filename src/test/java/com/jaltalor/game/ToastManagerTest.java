package com.jaltalor.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ToastManagerTest {
    @Test
    public void showsNothingWithoutCurrentActivityOrText() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ToastManager.showNow("Level up");
        ToastManager.showQueued("Level up");
        assertTrue(main.isIdle());

        App.getInstance().setCurrentActivity(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
        ToastManager.showNow(null);
        ToastManager.showQueued(null);
        assertTrue(main.isIdle());

        ToastManager.showQueued("Level up");
        assertFalse(main.isIdle());
    }
}
