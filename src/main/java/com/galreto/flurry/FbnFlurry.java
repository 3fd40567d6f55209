/*
 * Wraps the Flurry analytics agent behind static methods that native code calls. Init stores the
 * activity and builds the agent, Start turns on event logging, and the LogEvent methods forward
 * events only after that. The isRun flag is shared state that sets the order of calls: Init clears
 * it, so events logged before Start, or after a fresh Init, are dropped silently. User ids are
 * forwarded at any time, whatever the flag says.
 */
package com.galreto.flurry;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;

public class FbnFlurry {
    private static final String TAG = "five-bn: FbnFlurry";
    /**
     * Kept for the preference helpers, which read the activity's private preferences, so Init must
     * run before either helper is called.
     */
    private static Activity appActivity = null;
    private static boolean isRun = false;
    private static FlurryAgentListener listener = null;

    public static void Init(Activity activity, String apiKey) {
        appActivity = activity;
        isRun = false;

        listener = new FlurryAgentListener() {
            @Override
            public void onSessionStarted() {
               Log.d(TAG, "FlurryAgent Session started");
            }
        };

        // An empty key skips building the agent entirely, and builder exceptions are logged and
        // swallowed, so Init does not throw from them.
        if (!apiKey.isEmpty()) {
            try {
                new FlurryAgent.Builder()
                        .withIncludeBackgroundSessionsInMetrics(true)
                        .withLogEnabled(false)
                        .withListener(listener)
                        .build(appActivity, apiKey);
            } catch (Exception ex) {
                Log.e(TAG, "FlurryAgent.Builder exception: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    public static native String GetApiKeyName();

    public static void Start(String activityName, String userId) {
        isRun = true;
    }

    public static void SetUserId(String userId) {
        FlurryAgent.setUserId(userId);
    }

    public static void LogEvent(String eventName) {
        if (isRun)
            FlurryAgent.logEvent(eventName);
    }

    public static void setUserID(String userId){
        FlurryAgent.setUserId(userId);
    }

    public static void LogEventParams(String eventName, String keysValues) {
        if (isRun) {
            HashMap<String, String> map = new HashMap<>();
            // The keys and values alternate and are separated by '|', which is escaped because
            // split takes a regex. For example, "a|1|b|2" becomes {a=1, b=2}, while a trailing key
            // with no value, as in "a|1|b", is dropped.
            String[] parametersStr = keysValues.split("\\|");
            for (int i = 0; i < parametersStr.length; i++) {
                String key = parametersStr[i];
                i++;
                if (i < parametersStr.length)
                    map.put(key, parametersStr[i]);
            }
            FlurryAgent.logEvent(eventName, map);
        }
    }

    private static void SaveApiKeyToPreferences(String prefKey, String apiKey) {
        appActivity.getPreferences(Context.MODE_PRIVATE).edit().putString(prefKey, apiKey).apply();
    }

    private static String GetApiKeyFromPreferences(String prefKey) {
        return appActivity.getPreferences(Context.MODE_PRIVATE).getString(prefKey, "");
    }

}
