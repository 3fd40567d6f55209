/*
 * Checks the push pipeline under Robolectric: FBNFirebaseMessagingService turns a remote payload
 * into a local push, FBNLocalPush schedules alarms whose intents carry the notification fields to
 * NotificationPublisher, and firing those alarms posts the notifications. Alarms and notifications
 * are read from the AlarmManager and NotificationManager shadows. Each push is recorded in default
 * shared preferences under localpush followed by its id. setUp clears FBNLocalPush's static
 * context so every test starts uninitialised, and tests that schedule directly call Initialize
 * first.
 */
package com.galreto.fbn_push_notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.galreto.TestHost;
import com.galreto.engine.google.FbnPermissionsSplash;
import com.galreto.fivebn.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * One minute in milliseconds; ShedulePush delays and payload offsets are counted in it.
     */
    private static final long MINUTE = 60000;

    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        app = TestHost.start();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // The static context would otherwise persist from an earlier test; clearing it leaves
        // FBNLocalPush uninitialised.
        ReflectionHelpers.setStaticField(FBNLocalPush.class, "m_context", null);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /**
     * The intent that the alarm's PendingIntent will deliver when it fires.
     */
    private static Intent fires(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private Notification posted(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * Builds a complete remote payload whose local date-time lies aheadMillis from now; each key
     * named in without is removed, so a test can build an incomplete payload.
     */
    private static Bundle payload(long aheadMillis, String... without) {
        Bundle data = new Bundle();
        data.putString("msg_title", "Title");
        data.putString("msg_body", "Body");
        // The date is written in the default time zone to whole seconds, so the milliseconds are
        // dropped.
        data.putString("msg_local_date_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(new Date().getTime() + aheadMillis)));
        data.putString("channel_id", "7");
        data.putString("url", "https://example.com/news");
        data.putString("large_icon_res_name", "fbn_logo");
        for (String key : without) data.remove(key);
        return data;
    }

    @Test
    public void remoteMessageSchedulesALocalPush() {
        FBNFirebaseMessagingService service = Robolectric.buildService(FBNFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(payload(90 * MINUTE)));

        assertEquals(1, alarms().size());
        long ahead = alarms().get(0).triggerAtTime - SystemClock.elapsedRealtime();
        // The alarm sits a whole number of minutes ahead. The payload lost its milliseconds, and
        // time passed before the service read it, so just under 90 minutes remain and the delay
        // can come out as 89 or 90.
        assertTrue(ahead == 89 * MINUTE || ahead == 90 * MINUTE);
        Intent fired = fires(alarms().get(0));
        assertEquals(NotificationPublisher.class.getName(), fired.getComponent().getClassName());
        // channel_id "7" becomes notification id 7, and the same value is recorded under
        // localpush7.
        assertEquals(7, fired.getIntExtra(NotificationPublisher.NOTIFICATION_ID, 0));
        assertEquals("Title", fired.getStringExtra(NotificationPublisher.NOTIFICATION_TITLE));
        assertEquals("Body", fired.getStringExtra(NotificationPublisher.NOTIFICATION_CONTENT));
        assertEquals("https://example.com/news", fired.getStringExtra(NotificationPublisher.NOTIFICATION_URL));
        assertEquals("fbn_logo", fired.getStringExtra(NotificationPublisher.NOTIFICATION_ICON_LARGE));
        assertEquals(7, preferences.getInt("localpush7", 0));
    }

    @Test
    public void badRemotePayloadsScheduleNothing() {
        FBNFirebaseMessagingService service = Robolectric.buildService(FBNFirebaseMessagingService.class).create().get();
        Bundle notANumber = payload(90 * MINUTE);
        notANumber.putString("channel_id", "seven");
        // Each payload is rejected: one only 30 seconds ahead, one 10 minutes in the past, one
        // each without title, body or date, and one whose channel id is not a number.
        for (Bundle data : new Bundle[]{payload(30000), payload(-10 * MINUTE), payload(90 * MINUTE, "msg_title"),
                payload(90 * MINUTE, "msg_body"), payload(90 * MINUTE, "msg_local_date_time"), notANumber}) {
            service.onMessageReceived(new RemoteMessage(data));
        }
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void newTokenIsStoredToBeSent() {
        // The token is stored together with a flag marking it as not yet sent.
        Robolectric.buildService(FBNFirebaseMessagingService.class).create().get().onNewToken("tok");
        assertEquals("tok", preferences.getString("fbn_fcm_token", null));
        assertEquals("yes", preferences.getString("fbn_fcm_token_need_send", null));
    }

    @Test
    public void localPushPostsItsNotificationWhenTheAlarmFires() {
        FBNLocalPush.Initialize(app);
        // 5 minutes ahead under id 3, as the trigger time and the notification posted as 3 show
        // below.
        FBNLocalPush.ShedulePush("T", "B", 5, 3);
        // 6 minutes ahead under id 4, this time with a link for the notification to open.
        FBNLocalPush.ShedulePushOpenUrl("U", "V", 6, 4, "https://example.com/news", null);
        assertEquals(5 * MINUTE, alarms().get(0).triggerAtTime - SystemClock.elapsedRealtime());

        for (ScheduledAlarm alarm : alarms()) {
            shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        }
        // Idling the main looper lets the fired broadcasts reach NotificationPublisher, which
        // posts the notifications.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = posted(3);
        assertEquals("galreto", notification.getChannelId());
        assertEquals("T", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("B", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.fbn_logo, notification.getSmallIcon().getResId());
        // A plain push opens FbnPermissionsSplash, while the push with a link opens it through
        // ACTION_VIEW.
        assertEquals(FbnPermissionsSplash.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        Intent openUrl = shadowOf(posted(4).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, openUrl.getAction());
        assertEquals(Uri.parse("https://example.com/news"), openUrl.getData());

        // With both trailing arguments null, createNotification builds the same title, text, small
        // icon and splash-opening intent as a scheduled plain push, without scheduling anything.
        Notification created = FBNLocalPush.createNotification("T", "B", null, null);
        assertEquals("T", created.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("B", created.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.fbn_logo, created.getSmallIcon().getResId());
        assertEquals(FbnPermissionsSplash.class.getName(), shadowOf(created.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void clearingCancelsRecordedAlarms() {
        FBNLocalPush.Initialize(app);
        FBNLocalPush.ShedulePush("T", "B", 5, 3);
        FBNLocalPush.ShedulePush("T", "B", 5, 4);
        // ClearById cancels only alarm 3 and drops its localpush3 record, leaving id 4 scheduled
        // and recorded.
        FBNLocalPush.ClearById(3);
        assertEquals(1, alarms().size());
        assertEquals(4, fires(alarms().get(0)).getIntExtra(NotificationPublisher.NOTIFICATION_ID, 0));
        assertFalse(preferences.contains("localpush3"));
        assertTrue(preferences.contains("localpush4"));

        // ClearAll cancels the remaining recorded alarm as well.
        FBNLocalPush.ClearAll();
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void beforeInitializeNothingIsScheduled() {
        // Before Initialize, scheduling and clearing do nothing and throw nothing, so no alarm and
        // no record appear.
        FBNLocalPush.ShedulePush("T", "B", 5, 3);
        FBNLocalPush.ClearAll();
        FBNLocalPush.ClearById(3);
        assertTrue(alarms().isEmpty());
        assertFalse(preferences.contains("localpush3"));
    }
}
