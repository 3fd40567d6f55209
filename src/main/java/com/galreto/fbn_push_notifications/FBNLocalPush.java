/*
 * Schedules local notifications with AlarmManager and records each scheduled id in the default
 * shared preferences so it can be cancelled later. Initialize must run first: it stores the
 * context, resolves the activity opened by notifications without a URL, and opens the preferences.
 * doShedulePush packs the notification data into an intent for NotificationPublisher, whose
 * receiver builds and posts the notification when the alarm fires. ClearAll and ClearById rebuild
 * a matching broadcast PendingIntent for each recorded id to cancel pending alarms.
 */
package com.galreto.fbn_push_notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Map;

public class FBNLocalPush {


    /**
     * All three fields are set by Initialize; the public methods treat a null m_context as not
     * initialized.
     */
    private static Context m_context;
    private static Class<?> m_activityClass;
    private static SharedPreferences m_sPref;
    // milliseconds per delay unit (one minute)
    private static int MINUTE_IN_MILLIS = 1000*60;

    private static final String TAG = "five-bn: fbnLocalPush";

    public static void Initialize(Object ctx) {
        try
        {
            m_context = (Context)ctx;
            // Notifications that carry no URL open this activity class.
            m_activityClass = Class.forName("com.galreto.engine.google.FbnPermissionsSplash");

            if (m_activityClass == null) {
                m_context = null;
            }

            // Preferences are opened only when there is a context; they hold the localpush keys
            // that the clearing methods read back.
            if (m_context != null) {
                m_sPref = PreferenceManager.getDefaultSharedPreferences(m_context);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules a notification that opens the app's activity instead of a URL and uses the default
     * large icon.
     */
    public static void ShedulePush(final String msgTitle, final String msgBody, final int delayMin, final int notId) {
        try
        {
            doShedulePush(msgTitle, msgBody, delayMin, notId, null, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void ShedulePushOpenUrl(final String msgTitle, final String msgBody, final int delayMin, final int notId, final String url, final String large_icon_res_name) {
        try
        {
            doShedulePush(msgTitle, msgBody, delayMin, notId, url, large_icon_res_name);
            Log.d(TAG, "ShedulePushOpenUrl notification scheduled");

        } catch (Exception e) {
            Log.e(TAG, "ShedulePushOpenUrl error");
            e.printStackTrace();
        }
    }

    private static void doShedulePush(final String msgTitle, final String msgBody, final int delayMin, final int notId, final String url, final String large_icon_res_name)
    {
        if(m_context == null) {
            Log.e(TAG, "ShedulePush error: context is null.");
            return;
        }

        // The key embeds the id, so rescheduling id 7 overwrites localpush7 rather than adding a
        // second entry. The stored value is the id itself, read back as an Integer when clearing.
        String Key = "localpush"+notId;

        //Save to shared preference it is new notification
        SharedPreferences.Editor editor = m_sPref.edit();
        editor.putInt(Key, notId);
        // commit writes synchronously, so the record exists before the alarm is set.
        editor.commit();

        Intent intent = createMainIntent(url);

        PendingIntent activity = PendingIntent.getActivity(m_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent notificationIntent = new Intent( m_context, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, notId);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_CONTENT, msgBody);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_TITLE, msgTitle);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_URL, url);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ICON_LARGE, large_icon_res_name);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_INTENT, activity);

        // notId is the request code, so each id gets its own broadcast. Scheduling the same id
        // again updates its extras through FLAG_UPDATE_CURRENT, and setting the alarm again with
        // that PendingIntent replaces the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(m_context, notId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // delayMin is widened to long before multiplying, which avoids int overflow: 5 gives
        // 300000 ms past the current elapsed time, a clock that keeps counting during sleep.
        long futureInMillis = SystemClock.elapsedRealtime() + delayMin * (long) MINUTE_IN_MILLIS;
        AlarmManager alarmManager = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP wakes the device when the alarm is due; AlarmManager alarms do
        // not survive a reboot.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    /**
     * Builds the same notification as NotificationPublisher.onReceive, but from the stored
     * context, so Initialize must have run.
     */
    public static Notification createNotification(String title, String body, String url, String large_icon_res_name) {
        Intent intent = createMainIntent(url);
        PendingIntent activity = PendingIntent.getActivity(m_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The large icon defaults to the app icon; a named drawable replaces it, and getIdentifier
        // returns 0 if no drawable has that name.
        int resId = m_context.getApplicationInfo().icon;
        if (large_icon_res_name != null)
            resId = m_context.getResources().getIdentifier(large_icon_res_name, "drawable", m_context.getPackageName());
        Bitmap largeBitmap = BitmapFactory.decodeResource(m_context.getResources(), resId);

        // The small icon is the drawable named fbn_logo in the app package.
        int icon  = m_context.getResources().getIdentifier("fbn_logo", "drawable", m_context.getPackageName());


        Log.d(TAG, "Create notification start===========");

        // On Android 8 and later the galreto channel must exist before posting;
        // NotificationPublisher creates it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(m_context, "galreto");
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(body);
        // This replaces the DEFAULT_ALL set above, leaving default sound and lights but not
        // vibration.
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        builder.setSmallIcon(icon);
        builder.setLargeIcon(largeBitmap);
        builder.setContentIntent(activity);
        builder.setContentInfo("FIVE-BN");

        Notification notification = builder.build();

        Log.d(TAG, "Create notification finish===========");

        return notification;
    }

    /**
     * With a URL, the tap goes to ACTION_VIEW on that URL; otherwise it opens the activity
     * resolved in Initialize.
     */
    private static Intent createMainIntent(String url) {
        Intent intent;

        if(url != null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
        } else {
            intent = new Intent(m_context, m_activityClass);
        }

        return intent;
    }

    /**
     * Cancels each recorded alarm by rebuilding its broadcast PendingIntent. The same target
     * component and request code notId match the scheduled one, because extras are ignored when
     * PendingIntents are matched.
     */
    public static void ClearAll() {
        try {
            if(m_context == null) {
                Log.e(TAG, "ClearAll error: activity is null.");
                return;
            }

            Log.i(TAG, "Clearall");
            Intent intent = new Intent(m_context, NotificationPublisher.class);


            AlarmManager alarmManager = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);

            Map<String, ?> keys = m_sPref.getAll();

            if( keys != null ) {
                for(Map.Entry<String, ?> entry : keys.entrySet()) {

                    String Key = entry.getKey();

                    // indexOf matches any key that contains localpush, not only keys that start
                    // with it. The value must be an Integer, or the cast throws and the catch ends
                    // the loop.
                    if(Key.indexOf("localpush") >= 0) {
                        int notId = Integer.class.cast(entry.getValue());

                        Log.i(TAG, "Clear id=" + notId);

                        PendingIntent pendingIntent = PendingIntent.getBroadcast(m_context, notId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.cancel(pendingIntent);
                        // Cancelling the PendingIntent itself, not only the alarm, keeps the old
                        // one from being handed back for the same id.
                        pendingIntent.cancel();

                    }
                }
            }

            m_sPref.edit().clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches the same way as ClearAll but only for one id, and also removes that id's localpush
     * key.
     */
    public static void ClearById(int id) {
        try {
            if(m_context == null) {
                Log.e(TAG, "ClearAll error: activity is null.");
                return;
            }

            Log.i(TAG, "Clear by id="+id);
            Intent intent = new Intent(m_context, NotificationPublisher.class);


            AlarmManager alarmManager = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);

            Map<String, ?> keys = m_sPref.getAll();
            // Removals are queued on one editor while iterating the snapshot from getAll, then
            // written together by the commit after the loop.
            SharedPreferences.Editor editor = m_sPref.edit();

            if( keys != null ) {
                for(Map.Entry<String, ?> entry : keys.entrySet()) {

                    String Key = entry.getKey();

                    if(Key.indexOf("localpush") >= 0) {
                        int notId = Integer.class.cast(entry.getValue());

                        if(notId == id) {
                            Log.i(TAG, "Clear id=" + notId);


                            PendingIntent pendingIntent = PendingIntent.getBroadcast(m_context, notId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            alarmManager.cancel(pendingIntent);
                            pendingIntent.cancel();

                            editor.remove(Key);
                        }
                    }
                }
            }

            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
