/*
 * Receives the broadcast fired by alarms that FBNLocalPush sets and posts the notification
 * described by the intent's extras. The extra names are the public constants here, which
 * FBNLocalPush uses when packing the intent. The tap action is the PendingIntent passed under
 * NOTIFICATION_INTENT. On Android 8 and later it creates the notification channel before posting.
 */
package com.galreto.fbn_push_notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class NotificationPublisher extends BroadcastReceiver {

    /**
     * Extra keys shared with FBNLocalPush. The tap target comes only from NOTIFICATION_INTENT, not
     * from NOTIFICATION_URL.
     */
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION_TITLE = "notification-title";
    public static String NOTIFICATION_CONTENT = "notification-content";
    public static String NOTIFICATION_INTENT = "notification-intent";
    public static String NOTIFICATION_URL = "notification-url";
    public static String NOTIFICATION_ICON = "notification-icon";
    public static String NOTIFICATION_ICON_LARGE = "notification-icon-large";
    public static String NOTIFICATION = "notification";

    public static String TAG = "five-bn: fbnLocalPush";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Get title, content and id from intent
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        String title = intent.getStringExtra(NOTIFICATION_TITLE);
        String content = intent.getStringExtra(NOTIFICATION_CONTENT);
        String large_icon_res_name = intent.getStringExtra(NOTIFICATION_ICON_LARGE);
        PendingIntent activity = intent.getParcelableExtra(NOTIFICATION_INTENT);

        // Same icon rules as FBNLocalPush.createNotification, but using the receiver's own
        // context, so this works without FBNLocalPush's static state having been set in this
        // process.
        int resId = context.getApplicationInfo().icon;
        if (large_icon_res_name != null)
            resId = context.getResources().getIdentifier(large_icon_res_name, "drawable", context.getPackageName());

        int icon  = context.getResources().getIdentifier("fbn_logo", "drawable", context.getPackageName());

        Bitmap largeBitmap = BitmapFactory.decodeResource(context.getResources(), resId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "galreto");
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        // This overrides the DEFAULT_ALL set above, so the notification plays default sound and
        // lights without vibration.
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        builder.setSmallIcon(icon);
        builder.setLargeIcon(largeBitmap);
        builder.setContentIntent(activity);
        builder.setContentInfo("FIVE-BN");

        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        // The galreto channel must exist before posting on Android 8 and later. Creating it on
        // every broadcast is harmless, because re-creating an existing channel leaves its
        // importance unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("galreto", "galreto", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            notificationManager.createNotificationChannel(channel);
        }
        Log.i(TAG, "=====================notify==================");
        if (notification != null) {
            // notify with the scheduled id replaces any shown notification that has the same id,
            // so each id shows at most one notification.
            notificationManager.notify(id, notification);
        }
    }

}
