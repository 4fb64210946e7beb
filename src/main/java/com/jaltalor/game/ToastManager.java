/*
 * Shows one text message at a time as a fading overlay inside the current activity's content view.
 * The static entry points take the activity from App and post their work to a main-looper Handler,
 * so view and flag changes happen on the main thread. Texts wait in pendingQueue, and showNext
 * takes the head only when nothing is showing. showView fades in, scheduleHide holds for 3000 ms,
 * then fadeOut and dismissNow pull the next text. showNow clears the queue and cuts the visible
 * message short with a 100 ms fade.
 */
package com.jaltalor.game;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.StringDecoder;

import java.util.concurrent.LinkedBlockingQueue;

public final class ToastManager {
    private CharSequence currentText;

    private boolean isShowing;
    private View toastView;
    private ViewGroup container;
    private TextView messageView;
    private boolean isHiding;

    private static volatile ToastManager instance;
    private final LinkedBlockingQueue<CharSequence> pendingQueue = new LinkedBlockingQueue<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static final int HOLD_DURATION_MS = 3000;
    private static final int FADE_IN_DURATION_MS = 250;
    private static final int FADE_OUT_DURATION_MS = 100;


    /**
     * The view is re-attached when there is no container yet or when it belongs to another window,
     * as after the current activity changes. While a message is fully showing, the queue is
     * reduced to this text and the fade-out's end action shows it; otherwise it is shown at once.
     */
    private void replaceAndShow(Activity activity, CharSequence text) {
        if (container == null || container.getRootView() != activity.getWindow().getDecorView()) {
            attachView(activity);
        }
        if (isShowing && !isHiding) {
            pendingQueue.clear();
            pendingQueue.offer(text);
            hideToast();
        } else {
            pendingQueue.clear();
            pendingQueue.offer(text);
            showNext();
        }
    }

    /**
     * The toast is top-centred with a top margin of half the screen height, so on a 2400 px screen
     * its top edge sits at 1200 px. It starts GONE, so nothing appears until showView runs.
     */
    private void attachView(Activity activity) {
        ViewGroup contentRoot = activity.getWindow()
                .getDecorView()
                .findViewById(android.R.id.content);
        container = contentRoot;
        toastView = LayoutInflater.from(activity)
                .inflate(R.layout.toast_layout, contentRoot, false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL
        );
        lp.topMargin = getScreenHeight() / 2;
        toastView.setLayoutParams(lp);
        messageView = toastView.findViewById(R.id.message_text);
        contentRoot.addView(toastView);
        toastView.setVisibility(View.GONE);
    }


    /**
     * The isHiding guard stops a second replace from restarting the fade.
     * removeCallbacksAndMessages(null) cancels the pending fadeOut from scheduleHide, along with
     * any other runnable still waiting on this handler.
     */
    private void hideToast() {
        if (isHiding) {
            return;
        }
        isHiding = true;
        handler.removeCallbacksAndMessages(null);
        toastView.animate()
                .alpha(0f)
                .setDuration(FADE_OUT_DURATION_MS)
                .setListener(null)
                .withEndAction(this::onHideComplete)
                .start();
    }


    private void enqueueAndShow(Activity activity, CharSequence text) {
        if (container == null || container.getRootView() != activity.getWindow().getDecorView()) {
            attachView(activity);
        }
        pendingQueue.offer(text);
        showNext();
    }


    private void updateText() {
        messageView.setText(currentText);
        messageView.requestLayout();
    }

    /**
     * Both flags are cleared before showNext, so the text left by replaceAndShow can be taken from
     * the queue.
     */
    private void onHideComplete() {
        toastView.setVisibility(View.GONE);
        isShowing  = false;
        isHiding   = false;
        showNext();
    }


    private void scheduleHide() {
        handler.postDelayed(this::fadeOut,
                HOLD_DURATION_MS);
    }


    /**
     * The text is emptied now and set in a later post, after the new layout params are applied.
     * Alpha is reset to 0 before the view is made visible, so the fade always starts from
     * transparent.
     */
    private void showView() {
        messageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        messageView.setText("");
        messageView.post(this::updateText);

        toastView.clearAnimation();
        toastView.setAlpha(0f);
        toastView.setVisibility(View.VISIBLE);
        toastView.animate()
                .alpha(1f)
                .setDuration(FADE_IN_DURATION_MS)
                .setListener(null)
                .withEndAction(this::scheduleHide)
                .start();
    }

    /**
     * isShowing is set before showView is posted, so another call in between returns early instead
     * of polling a second text.
     */
    private void showNext() {
        if (isShowing) {
            return;
        }
        CharSequence text = pendingQueue.poll();
        if (text == null) {
            return;
        }
        currentText = text;
        isShowing = true;
        handler.post(this::showView);
    }

    public static void showQueued(CharSequence text) {
        getInstance().queueText(text);
    }

    /**
     * The activity is captured at call time; a null activity or null text drops the request
     * without any effect.
     */
    private void replaceText(CharSequence text) {
        Activity activity = App.getInstance().getCurrentActivity();
        if (activity == null || text == null) {
            return;
        }
        handler.post(() -> replaceAndShow(activity, text));
    }

    /**
     * With no current activity this returns 0, which gives a top margin of 0. API 30 and up use
     * the current window bounds; older versions use the real display metrics. Both give pixels.
     */
    private int getScreenHeight() {
        Activity a = App.getInstance().getCurrentActivity();
        if (a == null) return 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return ((WindowManager) a.getSystemService(StringDecoder.decode(new byte[0], ""))).getCurrentWindowMetrics()
                    .getBounds().height();
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) a.getSystemService(StringDecoder.decode(new byte[0], ""))).getDefaultDisplay().getRealMetrics(dm);
            return dm.heightPixels;
        }
    }

    /**
     * Unlike onHideComplete, this leaves isHiding unchanged, since fadeOut never sets it.
     */
    private void dismissNow() {
        toastView.setVisibility(View.GONE);
        isShowing = false;
        showNext();
    }


    public static void showNow(CharSequence text) {
        getInstance().replaceText(text);
    }

    /**
     * This fade uses the 250 ms fade-in duration, not the 100 ms duration used by hideToast.
     */
    private void fadeOut() {
        toastView.clearAnimation();
        toastView.animate()
                .alpha(0f)
                .setDuration(FADE_IN_DURATION_MS)
                .setListener(null)
                .withEndAction(this::dismissNow)
                .start();
    }


    private void queueText(CharSequence text) {
        Activity activity = App.getInstance().getCurrentActivity();
        if (activity == null || text == null) {
            return;
        }
        handler.post(() -> enqueueAndShow(activity, text));
    }

    /**
     * Double-checked locking on the volatile field creates a single shared instance, even when
     * several threads call this first.
     */
    public static ToastManager getInstance() {
        if (instance == null) {
            synchronized (ToastManager.class) {
                if (instance == null) {
                    instance = new ToastManager();
                }
            }
        }
        return instance;
    }
}
