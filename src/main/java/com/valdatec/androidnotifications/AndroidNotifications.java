/*
 * Schedules local notifications through AlarmManager and shows them when the alarm's broadcast
 * comes back to this same receiver class. A caller gets the shared instance, calls RegisterChannel
 * first, because it sets up the preference editor that SendNotification writes through, then calls
 * SendNotification for each message. ScheduleNotification builds the Notification up front,
 * parcels it into the alarm's Intent and sets an elapsed-time alarm; when the alarm fires,
 * onReceive posts the parcelled Notification. A counter kept both in memory and in preferences
 * supplies request codes and notification ids, and CancelAllNotifications walks it back to cancel
 * pending alarms.
 */
package com.valdatec.androidnotifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

public class AndroidNotifications extends BroadcastReceiver {
    /**
     * Shared instance, set by the first GetAndroidNotificationObject call and kept for the life of
     * the process.
     */
    protected static AndroidNotifications _android_notifications;

    /**
     * Lazily creates the instance with the first caller's context; later calls return that
     * instance and ignore their context argument.
     */
    public static AndroidNotifications GetAndroidNotificationObject(Context context) {
        if (_android_notifications != null) return _android_notifications;
        _android_notifications = new AndroidNotifications(context);
        return _android_notifications;
    }

    /**
     * Resolves the activity a tapped notification opens: first the class under its fixed name,
     * then one with the same simple name in the app's own package. Returns null when neither
     * loads, logging a warning for each miss.
     */
    protected static Class<?> getUnityClass(Context context) {
        Class<?> unity_class = null;
        try {
            unity_class = Class.forName("com.unity3d.player.UnityPlayerActivity");
        } catch ( java.lang.ClassNotFoundException cne ) {
            Log.w(LOGTAG, "Class not found");


            // Fall back to an activity named UnityPlayerActivity in the app's own package
            final String unity_class_name = String.format("%s.UnityPlayerActivity", context.getPackageName());

            try {
                unity_class = Class.forName(unity_class_name);

            } catch ( java.lang.ClassNotFoundException cne2 ) {
                Log.w(LOGTAG, "Class not found2");
            }

        }

        return unity_class;
    }

    /**
     * The system creates a receiver through this constructor when an alarm's broadcast arrives, so
     * such an instance has no context and onReceive works only with the context it is handed.
     */
    public AndroidNotifications() {}

    public AndroidNotifications(Context context) {
        this._context = context;
        // The count outlives the process, so a new run neither reuses the request code of an alarm
        // still pending from an earlier one nor misses it when cancelling.
        _notification_id = context.getSharedPreferences(NOTIFICATION_ID_PREFS, 0).getInt("notification_id", 0);
    }

    /**
     * AlarmManager matches alarms by PendingIntent, and the request code is part of that match, so
     * every request code up to the current _notification_id value is cancelled; with none left
     * pending, the count starts again.
     */
    public void CancelAllNotifications() {
        // Cancel any old notificaitons first
        AlarmManager old_alarm_manager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
        // Example: after two scheduled notifications the count is 8, so request codes 1 to 8 are
        // cancelled, which covers the alarm codes 3 and 7. Extras are not part of the
        // PendingIntent match, so this bare Intent still finds alarms whose Intent carried extras.
        for (int request_code = 1; request_code <= _notification_id; request_code++) {
            Intent old_notification_intent = new Intent(_context, AndroidNotifications.class);
            PendingIntent old_pending_intent = PendingIntent.getBroadcast(_context, request_code, old_notification_intent, PendingIntent.FLAG_IMMUTABLE);
            old_alarm_manager.cancel(old_pending_intent);
        }
        _notification_id = 0;
        _context.getSharedPreferences(NOTIFICATION_ID_PREFS, 0).edit().putInt("notification_id", _notification_id).apply();
    }

    /**
     * Must run before SendNotification: it opens the preference file and the editor that
     * SendNotification uses, wipes whatever that file held and starts its saved count again at
     * zero.
     */
    public void RegisterChannel() {
        // Clear out existing notifications
        _shared_prefs = _context.getSharedPreferences("STFNotifications", 0);
        _shared_prefs_editor = _shared_prefs.edit();

        _shared_prefs_editor.clear();
        int notifications_to_schedule = 0;
        _shared_prefs_editor.putInt("STF_Notifications", notifications_to_schedule);
        _shared_prefs_editor.apply();

        // Create channel level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Save The Fish";
            String description = "SaveTheFish";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(STF_NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            int sound_id = findResourceIdInContextByName("water_splash");
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            // The sound goes on the channel because from Android 8.0 the channel, not each
            // notification, decides how a notification sounds.
            channel.setSound(Uri.parse("android.resource://" + _context.getPackageName() + "/" + sound_id), attributes);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = _context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Saves the text and delay under the next index, then schedules. Example: the first call after
     * RegisterChannel stores index 1 and leaves the saved count at 1; the second stores index 2.
     * The delay is in seconds, since ScheduleNotification multiplies it by 1000.
     */
    public void SendNotification(String text, long app_foreground_time) {
        int notifications_to_schedule = _shared_prefs.getInt("STF_Notifications", 0);
        notifications_to_schedule++;

        // Schedule the notification
        _shared_prefs_editor.putString("STF_Notifications_text" + notifications_to_schedule, text);
        _shared_prefs_editor.putLong("STF_Notifications_seconds" + notifications_to_schedule, app_foreground_time);
        _shared_prefs_editor.putInt("STF_Notifications", notifications_to_schedule);
        _shared_prefs_editor.apply();

        ScheduleNotification(text, app_foreground_time);
    }

    /**
     * Advances the counter four times per call: tap request code, notification id, alarm request
     * code, then the persisted value. Example: starting from 0, the tap intent uses 1, the
     * notification id is 2, the alarm uses 3 and 4 is saved; the next call uses 5, 6, 7 and saves
     * 8. Distinct request codes keep each alarm's PendingIntent separate, so one alarm never
     * replaces another.
     */
    public void ScheduleNotification(String text, long app_foreground_time) {
        _notification_id++;
        int smallIconId;
        int customContentViewId;
        int bigCustomContentViewId;
        int textViewId;
        int sound_id;
        smallIconId = findResourceIdInContextByName("notificationicon");
        customContentViewId = findResourceIdInContextByName("custom_layout");
        bigCustomContentViewId = findResourceIdInContextByName("custom_big_layout");
        // A name with a type prefix makes getIdentifier use that type instead of the default type
        // passed in, so this resolves a view id rather than a drawable.
        textViewId = findResourceIdInContextByName("id/stf_text2");
        sound_id = findResourceIdInContextByName("water_splash");
        // All five resources must resolve or nothing is scheduled; in that case the counter has
        // moved by one in memory but is not written to preferences.
        if (smallIconId == 0 || customContentViewId == 0 ||
                bigCustomContentViewId == 0 || textViewId == 0 ||
                sound_id == 0) {
            return;
        }

        RemoteViews customContentView = new RemoteViews(_context.getPackageName(), customContentViewId);
        customContentView.setTextViewText(textViewId, text);

        Uri sound_uri = Uri.parse("android.resource://" + _context.getPackageName() + "/" + sound_id);

        NotificationCompat.Builder builder = null;
        // Below Android 9 the notification shows only plain text; from Android 9 it shows the
        // custom layout with the text filled in, the bundled sound, and it dismisses itself when
        // tapped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            builder = new NotificationCompat.Builder(_context, STF_NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(smallIconId)
                    .setContentText(text);
        } else {
            builder = new NotificationCompat.Builder(_context, STF_NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(smallIconId)
                    .setCustomContentView(customContentView)
                    .setSound(sound_uri, AudioManager.STREAM_ALARM)
                    .setAutoCancel(true);
        }
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Tapping the notification opens the activity found by getUnityClass.
        Intent intent = new Intent(_context, getUnityClass(this._context));
        PendingIntent pendingIntent = PendingIntent.getActivity(_context, _notification_id, intent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        _notification_id++;
        // The Notification is built now and travels in the alarm's Intent as a Parcelable extra,
        // so onReceive only has to post it.
        Notification notification = builder.build();
        Intent notificationIntent = new Intent(_context, AndroidNotifications.class);
        // onReceive checks the marker extra, and notification_id becomes the id the shown
        // notification is posted under.
        notificationIntent.putExtra("notification_id", _notification_id);
        notificationIntent.putExtra("notification", notification);
        notificationIntent.putExtra("STFAndroidNotifications", true);

        int requestCode = ++_notification_id;
        // A request code used again after CancelAllNotifications carries this notification, not the old one.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(_context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        _notification_id++;
        // Saved at once so a later process, including CancelAllNotifications after a restart,
        // knows every request code handed out so far.
        _context.getSharedPreferences(NOTIFICATION_ID_PREFS, 0).edit().putInt("notification_id", _notification_id).apply();

        // The delay is measured on the elapsed-time clock, which keeps counting during sleep and
        // ignores wall-clock changes. Example: 3600 seconds puts the alarm 3,600,000 ms from now,
        // and WAKEUP lets it wake the device; set() is inexact, so delivery may come somewhat
        // later.
        long futureInMillis = SystemClock.elapsedRealtime() + app_foreground_time * 1000;
        AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, alarmPendingIntent);
    }

    /**
     * Looks the name up as a drawable, then as a layout, then as a raw resource, and returns the
     * first non-zero id; 0 means not found, and is also returned for a null name, missing
     * resources or a NotFoundException.
     */
    int findResourceIdInContextByName(String name) {
        if (name == null) return 0;

        try {
            Resources res = _context.getResources();
            if (res == null) return 0;

            int drawable_id = res.getIdentifier(name, "drawable", _context.getPackageName());

            int resource_id;
            if (drawable_id != 0) {
                resource_id = drawable_id;
            } else {
                resource_id = res.getIdentifier(name, "layout", _context.getPackageName());
            }
            if (resource_id == 0) {
                resource_id = res.getIdentifier(name, "raw", _context.getPackageName());
            }

            return resource_id;
        } catch (Resources.NotFoundException exp) {
            return 0;
        }
    }

    /**
     * Runs for every broadcast delivered to this receiver class and ignores those without the
     * marker extra. The Notification is taken from the extras and posted under the stored id, so a
     * later notification with the same id would replace it; a damaged parcel is logged instead of
     * crashing the receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (!intent.hasExtra("STFAndroidNotifications")) return;
            int id = intent.getIntExtra("notification_id", 0);
            Notification notification = intent.getParcelableExtra("notification");

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(id, notification);
        }
        catch(android.os.BadParcelableException exp) {
            Log.w("AndroidNotifications", exp.toString());
        }
    }

    /**
     * Set only by the context constructor; it stays null in instances the system creates for
     * onReceive.
     */
    public Context _context = null;

    /**
     * Both are set by RegisterChannel; SendNotification reads the count through the first and
     * writes through the second.
     */
    SharedPreferences _shared_prefs;
    SharedPreferences.Editor _shared_prefs_editor;

    private static String STF_NOTIFICATION_CHANNEL_ID = "STF_NOTIFICATION_CHANNEL_ID";

    /**
     * Next value to hand out as a request code or notification id, mirrored into the
     * NOTIFICATION_ID_PREFS file under notification_id.
     */
    int _notification_id = 0;

    private static final String NOTIFICATION_ID_PREFS = "STFNotificationIds";

    private static final String LOGTAG = "AndroidNotificationsBootReceiver";

}
