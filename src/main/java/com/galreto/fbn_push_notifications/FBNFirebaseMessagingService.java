/*
 * Receives Firebase Cloud Messaging data messages and turns each one into a local notification,
 * scheduled through FBNLocalPush for the time the message carries. New registration tokens are
 * stored in the default shared preferences, along with a flag marking them as still to be sent.
 * Failures are logged and caught, so neither callback throws back into the messaging service.
 */
package com.galreto.fbn_push_notifications;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class FBNFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "five-bn: FCM";
    private static final String sendTokenURL = "https://marketing.example/customers/save_fcm_token.php";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            Log.d(TAG, "From: " + remoteMessage.getFrom());
            // Data messages
            Map<String, String> data = remoteMessage.getData();
            // Only data payloads are handled; a message with no data entries is ignored.
            if (data.size() > 0) {
                handleMessageDataPayload(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.v(TAG, "New token: " + token);
        try {
            Log.d(TAG, "Refreshed token: " + token);
            saveTokenToPreferences(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleMessageDataPayload(Map<String, String> data)
    {
        try
        {
            // Title, body and date-time are required. A missing or non-numeric channel_id makes
            // parseInt throw, and the catch below logs it, so nothing is scheduled.
            String msg_title = data.get("msg_title");
            String msg_body = data.get("msg_body");
            String msg_local_date_time = data.get("msg_local_date_time");
            String channel_id = data.get("channel_id");
            String url = data.get("url");
            String large_icon_res_name = data.get("large_icon_res_name");

            if (msg_title == null || msg_body == null || msg_local_date_time == null || data == null) {
                Log.e(TAG, "handleMessageDataPayload - invalid data payload");
                return;
            }

            // The pattern is parsed in the device's default time zone, so the sender must give the
            // device's local time in this format.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date payloadDT = sdf.parse(msg_local_date_time);
            Date currentDT = Calendar.getInstance().getTime();
            int uniqueID = Integer.parseInt(channel_id);
            // Whole minutes, truncated toward zero. A time 90 seconds ahead gives 1; one 50
            // seconds ahead gives 0 and is rejected below like a past time.
            int delayMin = (int) ((payloadDT.getTime() - currentDT.getTime()) / 60000);
            if (delayMin > 0) {
                // Initializing here gives FBNLocalPush a context even when nothing else in this
                // process has set one.
                FBNLocalPush.Initialize(getApplicationContext());
                // channel_id becomes the notification id, so a later message with the same id
                // replaces the pending alarm for it.
                FBNLocalPush.ShedulePushOpenUrl(msg_title, msg_body, delayMin, uniqueID, url, large_icon_res_name);
            }
            else {
                Log.d(TAG, "handleMessageDataPayload wrong datetime");
            }
        } catch (Exception e) {
            Log.d(TAG, "handleMessageDataPayload error");
            e.printStackTrace();
        }
        Log.d(TAG, "handleMessageDataPayload done");
    }

    private void saveTokenToPreferences(String token){
        Log.d(TAG, "save token to preference");
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The value yes flags the stored token as not yet sent, for whatever reads these keys
        // later.
        sPref.edit().putString("fbn_fcm_token", token).apply();
        sPref.edit().putString("fbn_fcm_token_need_send", "yes").apply();
    }
}
