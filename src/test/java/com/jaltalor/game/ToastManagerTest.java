/*
 * Robolectric tests of when ToastManager posts work to the main looper, and of which activity its
 * toast appears in. The first test expects showNow and showQueued to post nothing while there is
 * no current activity or the text is null. The second expects the toast to land in the activity
 * that was current at the call, even though the current activity is cleared before the looper
 * runs.
 */
package com.jaltalor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ToastManagerTest {
    @Test
    public void showsNothingWithoutCurrentActivityOrText() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ToastManager.showNow("Level up");
        ToastManager.showQueued("Level up");
        // isIdle is true only when nothing is queued on the paused main looper, so neither call
        // posted anything.
        assertTrue(main.isIdle());

        App.getInstance().setCurrentActivity(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
        ToastManager.showNow(null);
        ToastManager.showQueued(null);
        assertTrue(main.isIdle());

        ToastManager.showQueued("Level up");
        // With an activity and real text, showQueued must leave work queued on the main looper.
        assertFalse(main.isIdle());
    }

    @Test
    public void toastShowsInTheActivityCurrentWhenItIsAsked() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        Activity first = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Activity second = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Each activity is handed in for the call and cleared before the main thread shows the
        // toast, so getScreenHeight answers 0 without the service under a hidden name.
        App.getInstance().setCurrentActivity(first);
        ToastManager.showNow("Level up");
        App.getInstance().setCurrentActivity(null);
        // idleFor moves the clock a second and runs what is due, so the first toast is handled
        // before the second one is asked for.
        main.idleFor(Duration.ofSeconds(1));

        App.getInstance().setCurrentActivity(second);
        ToastManager.showNow("New record");
        App.getInstance().setCurrentActivity(null);
        main.idleFor(Duration.ofSeconds(1));
        TextView shown = second.findViewById(R.id.message_text);
        // A missing view gives null here instead of a NullPointerException, so the failure shows
        // as a plain assertion.
        assertEquals("New record", shown == null ? null : shown.getText().toString());
    }
}
