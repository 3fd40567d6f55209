/*
 * Bridges the Facebook SDK to native code through static state. Init must run first: it creates
 * the logger, the share dialog and the CallbackManager on which both the login and share callbacks
 * are registered. Login outcomes and fetched profile fields reach native code only through the
 * native methods at the end. The host activity must forward its activity results to
 * GetActivityResult so the CallbackManager can dispatch them to those callbacks.
 */
package com.galreto.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FbnFacebook {

    /**
     * Set by Init; PublicWithFriends dereferences it directly, so Init must have run before any
     * sharing or login call.
     */
    private static Activity appActivity;
    private static CallbackManager callbackManager;
    /**
     * Read permissions passed to Login; entries persist for the life of the process and
     * AddLoginPermission keeps them unique.
     */
    private static ArrayList<String> permissions = new ArrayList<String>();
    private static AppEventsLogger logger;
    private static ShareDialog shareDialog;

    public static void Init(Activity appActivity){
        logger = AppEventsLogger.newLogger(appActivity);
        shareDialog = new ShareDialog(appActivity);
        FbnFacebook.appActivity = appActivity;
        callbackManager = CallbackManager.Factory.create();
        // Each login outcome is mapped to a native callback with no arguments, so native code
        // learns only which of the three outcomes occurred, not the token or the error.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        FbnFacebook.onSuccess();
                    }
                    @Override
                    public void onCancel() {
                        FbnFacebook.onCancel();
                    }
                    @Override
                    public void onError(FacebookException exception) {
                        FbnFacebook.onError();
                    }
                });
        // Share results travel through the same CallbackManager, so they also depend on the
        // activity forwarding its results to GetActivityResult.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });

    }

    public static CallbackManager GetCallbackManager(){
        return callbackManager;
    }


    /**
     * Before Init the manager is still null, and the result is dropped; afterwards the SDK uses it
     * to fire the login or share callbacks registered in Init.
     */
    public static void GetActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Adding the same permission twice leaves a single entry, so repeated setup calls before Login
     * don't duplicate the request.
     */
    public static void AddLoginPermission(String permission){
        if(!permissions.contains(permission)){
            permissions.add(permission);
        }
    }

    public static void Login(){
        LoginManager loginManager = LoginManager.getInstance();
        try {
            // Any exception from the SDK is caught here and reaches native code as a login error.
            loginManager.logInWithReadPermissions(appActivity, permissions);
        }catch (Exception e){
            onError();
        }
    }

    public static void Logout(){
        LoginManager.getInstance().logOut();
    }

    /**
     * The result depends only on whether a current token object exists.
     */
    public static boolean IsLogin(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return (accessToken != null);
    }


    /**
     * Fetches the signed-in user's profile asynchronously and hands the fields to
     * onUserDataReceived as one flat array.
     */
    static void  RequestUserData(){

        // Creating the GraphRequest to fetch user details
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {

                //Getting FB User Data as alternating key/value pairs
                ArrayList<String> keys = new ArrayList<String>();
                Iterator<String> iterator =  object.keys();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    String value = "";
                    try {
                        // Only string values are kept. A nested value such as friends fails the
                        // cast before either add, so the pair is skipped and keys stay aligned
                        // with values: {"id":"42","name":"Ann","friends":{...}} yields
                        // ["id","42","name","Ann"].
                        value = (String) object.get(key);
                        keys.add(key);
                        keys.add(value);
                    } catch (JSONException | ClassCastException e) {
                    }
                }

                onUserDataReceived(keys.toArray(new String[keys.size()]));

            }
        });

        Bundle parameters = new Bundle();
        // A requested field that the response omits is simply absent from the array, not present
        // with an empty value.
        parameters.putString("fields", "id,name,first_name, last_name, email, gender, friends");

        request.setParameters(parameters);
        request.executeAsync();
    }


    /**
     * The cost is logged as whole US dollars, so a cost of 5 records a purchase of 5 USD, with the
     * item name attached under the key item.
     */
    public static void logPurchase(int cost, String name){
        Bundle params = new Bundle();
        params.putString("item", name);
        BigDecimal price = BigDecimal.valueOf(cost);
        Currency usd = Currency.getInstance("USD");
        logger.logPurchase(price, usd, params);

    }

    /**
     * Shares a link to this app's store page, built from the package name, with message as the
     * quote. A fresh ShareDialog is created on each call, and nothing happens if link content
     * can't be shown.
     */
    public static void PublicWithFriends(String message){

        String packageName = appActivity.getPackageName();
        shareDialog = new ShareDialog(appActivity);

        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id="+packageName))
                    .setQuote(message)
                    .build();
            shareDialog.show(content);
        }

    }

    /**
     * Uses the dialog created in Init, so it requires Init first; nothing is shown when the dialog
     * can't present link content.
     */
    static void shareUrl(String url){
        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .build();
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            shareDialog.show(shareLinkContent);
        }

    }


    // NATIVE DEFINES
    public static native void onSuccess();
    /**
     * Implemented in native code; the login callback registered in Init calls these with no
     * arguments.
     */
    public static native void onCancel();
    public static native void onError();
    /**
     * Receives alternating key and value strings, so the array length is always even.
     */
    public static native void onUserDataReceived(String[] keyValue);

}
