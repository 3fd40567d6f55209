/*
 * Background task that looks up the Google Play advertising ID for the app context and falls back
 * to the device's ANDROID_ID when that fails. The lookup runs in doInBackground. onPostExecute
 * passes any non-empty result to FbnNativeActivity.setIDFA, which caches and persists it, and then
 * to FbnHelper.reciveIDFAAsync. FbnNativeActivity.getIDFA starts the task, and the activity must
 * already exist because doInBackground takes its context from getActivity.
 */
package com.galreto.engine.google;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.galreto.engine.FbnHelper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class GetIDFAAsync extends AsyncTask<String, Integer, String> {

    final String TAG = "five-bn:GetIDFAAsync";

    public GetIDFAAsync() {
        super();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        Context context = FbnNativeActivity.getActivity().getApplicationContext();
        AdvertisingIdClient.Info adInfo = null;

        // getAdvertisingIdInfo must not be called on the UI thread.
        try {
            Log.i(TAG, "AdvertisingIdClient.getAdvertisingIdInfo() calling ...");
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e(TAG, "Google Play is not installed on this device!");
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            Log.e(TAG, "There was a recoverable error connecting to Google Play Services!");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "Connection to Google Play Services failed!");
            e.printStackTrace();
        }

        // Each of the three caught failures leaves adInfo null, so control then reaches the
        // fallback below.
        String idfa = "";
        try {
            // adInfo is null when the lookup above failed; fall back to ANDROID_ID
            idfa = adInfo.getId();
        } catch (NullPointerException e) {
            Log.i(TAG, "AdvertisingIdInfo is null, using ANDROID_ID for IDFA");
            idfa = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            e.printStackTrace();
        }
        
        Log.i(TAG, "get async IDFA: " + idfa);
        return idfa;
    }

    @Override
    protected void onPostExecute(String result) {
        Log.i(TAG, "onPostExcute idfa=" + result);

        // Null or empty results are dropped, so nothing is cached or reported, and getIDFA will
        // not start another lookup.
        if(result != null && !result.isEmpty()) {
            FbnNativeActivity.setIDFA(result);
            FbnHelper.reciveIDFAAsync(result);
        }
    }
}
