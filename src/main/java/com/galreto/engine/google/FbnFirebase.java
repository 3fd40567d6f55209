/*
 * Static bridge that sends analytics events, user identity and crash-report breadcrumbs to
 * Firebase. Init stores the activity, and Start later uses it to fetch the FirebaseAnalytics
 * instance and set the user ID. The event, user-ID and user-property methods all use that stored
 * instance, so they need Start to have succeeded first. The Crashlytics methods fetch their own
 * instance on each call and do not depend on Init or Start.
 */
package com.galreto.engine.google;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FbnFirebase {
	
	private static final String TAG = "five-bn: FbnFirebase";

	private static FirebaseAnalytics mFirebaseAnalytics;

	private static String userId;
	private static Activity appActivity;
	
    public static void Init(Activity activity) {
    	appActivity = activity; 
    }
    
    public static void Start(String id) {
    	try {
			Log.v(TAG, "Firebase Start userId=" + id);
    		userId = id;
			// Obtain the FirebaseAnalytics instance.
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(appActivity);

			mFirebaseAnalytics.setUserId(userId);
    	} catch (Exception e) {
			Log.e(TAG, "FirebaseStart exception: " + e.getMessage());
    		e.printStackTrace();
    	}    	
    }
    
    /**
     * Example: dataStr "level|3|mode|hard" yields a bundle {level=3, mode=hard}, and every value
     * is stored as a string.
     */
    public static void LogEventParams(String event, String dataStr) {
    	// dataStr holds alternating keys and values separated by '|'
    	String[] keyValues = dataStr.split("\\|");
    	
    	Bundle bundle = new Bundle();
    	
    	for(int i = 0; i < keyValues.length; i++) {
    		String key = keyValues[i];
    		i++;
    		// With an odd number of parts, such as "a|1|b", the trailing key has no value and is
    		// dropped.
    		if(i >= keyValues.length) {
    			break;
    		}
    		
    		String value = keyValues[i];
    		bundle.putString(key, value);
    	}
    	mFirebaseAnalytics.logEvent(event, bundle);
    }
    
    public static void LogEvent(String event) {
		Bundle params = new Bundle();
		// Events logged without parameters still carry a single value of "1".
		params.putString("value", "1");

		mFirebaseAnalytics.logEvent(event, params);
    }

    public static void SetUserId(String id) {
		mFirebaseAnalytics.setUserId(id);
    }

	public static void SetUserProperty(String propertyName, String property) {
		mFirebaseAnalytics.setUserProperty(propertyName, property);
	}

	public static void CrashlyticsLog(String message) {
		FirebaseCrashlytics.getInstance().log(message);
	}

	public static void CrashlyticsSetCustomKey(String key, String value) {
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	public static void CrashlyticsSetCustomKey(String key, int value) {
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	public static void CrashlyticsSetCustomKey(String key, double value) {
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	public static void CrashlyticsSetCustomKey(String key, float value) {
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	public static void CrashlyticsSetCustomKey(String key, long value) {
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

}
