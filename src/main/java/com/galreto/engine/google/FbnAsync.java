/*
 * Background task whose only work is logging the advertising identifier returned by
 * FbnNativeActivity.getIDFA; its pre- and post-execute hooks just defer to AsyncTask.
 */
package com.galreto.engine.google;

import android.os.AsyncTask;
import android.util.Log;

public class FbnAsync extends AsyncTask<Void, Void, Void> {

    final String TAG = "five-bn: FbnAsync";

    public FbnAsync() {
        super();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.d(TAG, "Flurry setUserId =" + FbnNativeActivity.getIDFA());

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }
}
