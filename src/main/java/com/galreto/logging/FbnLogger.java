/*
 * Sets up logging through Timber: Init stores the activity and project ID, starts an asynchronous
 * advertising-ID lookup that later replaces the placeholder user ID, and plants a tree that writes
 * messages to a file. The i and e helpers set a one-shot Timber tag just before logging, so each
 * tag covers only that one message. Init must run first, since the lookup reads the stored
 * activity.
 */
package com.galreto.logging;

import android.app.Activity;
import android.util.Log;

import androidx.ads.identifier.AdvertisingIdClient;
import androidx.ads.identifier.AdvertisingIdInfo;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class FbnLogger {

    private static Activity _activity;
    /**
     * Set to "unknown_user" in Init, then overwritten from a pool thread once the advertising ID
     * arrives, so a read on another thread may see either value.
     */
    private static String _userID;
    private static String _projectID;

    public static void Init(Activity activity, String projectID)
    {
        _activity = activity;
        _projectID = projectID;
        _userID = "unknown_user";
        // This only starts the lookup; the result arrives later, so the log line below normally
        // still reports the placeholder.
        determineAdvertisingInfo();
        try {
            // Init file logger
            Timber.plant(new FileLoggingTree(_activity.getApplicationContext()));
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        Timber.tag("FbnLogger");
        Timber.i("Log is inited - userID = %s", _userID);
    }

    public static void i(String tag, String message)
    {
        // Timber uses this tag on the next log call from the same thread, so these two calls must
        // stay adjacent.
        Timber.tag(tag);
        Timber.i(message);
    }

    public static void e(String tag, String message)
    {
        Timber.tag(tag);
        Timber.e(message);
    }

    private static void determineAdvertisingInfo() {
        if (AdvertisingIdClient.isAdvertisingIdProviderAvailable(_activity.getApplicationContext())) {
            ListenableFuture<AdvertisingIdInfo> adInfo =
                    AdvertisingIdClient.getAdvertisingIdInfo(_activity.getApplicationContext());

            ExecutorService executor = Executors.newFixedThreadPool(5);
            ListeningExecutorService listeningExecutorService = MoreExecutors.listeningDecorator(executor);

            // The callback runs on the five-thread pool built above, not on the calling thread.
            Futures.addCallback(adInfo, new FutureCallback<AdvertisingIdInfo>() {
                @Override
                public void onSuccess(AdvertisingIdInfo adInfo) {
                    _userID = adInfo.getId();
                    adInfo.getProviderPackageName();
                    adInfo.isLimitAdTrackingEnabled();
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e("FbnLogger", "Failed to connect to Advertising ID provider.");
                }
            }, listeningExecutorService);
        } else {
            Log.e("FbnLogger", "Advertising ID provider is not available.");
        }
    }

}
