/*
 * Drives the Facebook bridge FbnFacebook under Robolectric and checks what it hands to native code
 * through the calls Engine records. setUp starts the test host, grants network permission,
 * registers the SDK's init provider so FacebookSdk is set up, and builds a plain Activity. The
 * login, purchase and share tests call Init with an activity before the feature they check. Login
 * results come back through GetActivityResult, user data through a captured Graph callback,
 * purchases through a mocked AppEventsLogger, and shares through mocked ShareDialog constructions.
 */
package com.galreto.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.login.LoginEdge;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.galreto.TestHost;
import com.galreto.engine.google.FbnNativeActivity;
import com.galreto.standin.Engine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Currency;

@RunWith(RobolectricTestRunner.class)
public class FbnFacebookTest {

    /**
     * Request code that the login intent is started with, asserted on the intent and fed back to
     * GetActivityResult.
     */
    private static final int LOGIN_REQUEST = 64206;

    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        app = TestHost.start();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // Setting up this content provider runs its onCreate, which initialises FacebookSdk, so
        // getApplicationId in token() and the login flow find an application id.
        Robolectric.setupContentProvider(FacebookInitProvider.class, app.getPackageName() + ".FacebookInitProvider");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Token for user 42 holding only the email permission, bound to the SDK's own application id;
     * the remaining arguments are null.
     */
    private static AccessToken token() {
        return new AccessToken("token", FacebookSdk.getApplicationId(), "42", Collections.singletonList("email"), null, null, null, null, null, null);
    }

    @Test
    public void loginHandsItsOutcomeToNativeCode() {
        // With callbackManager cleared, a result that arrives before Init must be dropped and
        // record no native call.
        ReflectionHelpers.setStaticField(FbnFacebook.class, "callbackManager", null);
        FbnFacebook.GetActivityResult(LOGIN_REQUEST, Activity.RESULT_CANCELED, null);
        assertTrue(Engine.calls.isEmpty());

        ReflectionHelpers.setStaticField(FbnNativeActivity.class, "IDFA", "known");
        FbnNativeActivity game = Robolectric.buildActivity(FbnNativeActivity.class).setup().get();
        FbnFacebook.Init(game);
        // Adding email twice leaves a single entry, so the login intent and the stored permissions
        // list both hold it once.
        FbnFacebook.AddLoginPermission("email");
        FbnFacebook.AddLoginPermission("email");
        FbnFacebook.Login();
        IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(LOGIN_REQUEST, login.requestCode);
        assertEquals(Collections.singleton("email"), LoginEdge.permissions(login.intent));
        assertEquals(Collections.singletonList("email"), ReflectionHelpers.getStaticField(FbnFacebook.class, "permissions"));

        // Delivering the result to the game activity rather than to GetActivityResult checks that
        // the activity forwards results to the bridge, which reports onCancel.
        shadowOf(game).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(Engine.last("onCancel"));
        // An error result reports onError, and onSuccess stays unrecorded until a result carrying
        // a token arrives.
        FbnFacebook.GetActivityResult(LOGIN_REQUEST, Activity.RESULT_OK, LoginEdge.error(login.intent));
        assertNotNull(Engine.last("onError"));
        assertNull(Engine.last("onSuccess"));
        FbnFacebook.GetActivityResult(LOGIN_REQUEST, Activity.RESULT_OK, LoginEdge.success(login.intent, token()));
        assertNotNull(Engine.last("onSuccess"));

        // The successful login left a current token, so IsLogin is true until Logout clears it.
        assertTrue(FbnFacebook.IsLogin());
        FbnFacebook.Logout();
        assertFalse(FbnFacebook.IsLogin());
    }

    @Test
    public void userDataHandsTheStringFieldsToNativeCode() throws Exception {
        AccessToken token = token();
        // RequestUserData builds its request from the current token, so the token is set before
        // the call.
        AccessToken.setCurrentAccessToken(token);
        GraphRequest request = mock(GraphRequest.class);
        ArgumentCaptor<GraphRequest.GraphJSONObjectCallback> answer = ArgumentCaptor.forClass(GraphRequest.GraphJSONObjectCallback.class);
        // Only newMeRequest is stubbed in this scope; its mock lets the test check the parameters
        // and the async run, and the captor keeps the callback to answer afterwards.
        try (MockedStatic<GraphRequest> graph = mockStatic(GraphRequest.class)) {
            graph.when(() -> GraphRequest.newMeRequest(eq(token), answer.capture())).thenReturn(request);
            FbnFacebook.RequestUserData();
        }
        ArgumentCaptor<Bundle> parameters = ArgumentCaptor.forClass(Bundle.class);
        verify(request).setParameters(parameters.capture());
        assertEquals("id,name,first_name, last_name, email, gender, friends", parameters.getValue().getString("fields"));
        verify(request).executeAsync();

        // The answer holds two strings and a nested friends object; only the string fields reach
        // native code, flattened into key, value pairs: id, 42, name, Ann.
        answer.getValue().onCompleted(new JSONObject("{\"id\":\"42\",\"name\":\"Ann\",\"friends\":{\"data\":[]}}"), null);
        assertArrayEquals(new String[]{"id", "42", "name", "Ann"}, (String[]) Engine.last("onUserDataReceived")[0]);
    }

    @Test
    public void purchaseEventIsLoggedInDollars() {
        AppEventsLogger logger = mock(AppEventsLogger.class);
        try (MockedStatic<AppEventsLogger> loggers = mockStatic(AppEventsLogger.class)) {
            // Init must build its logger from the activity it is given; the bridge keeps this mock
            // and still uses it after the static mock scope closes.
            loggers.when(() -> AppEventsLogger.newLogger(activity)).thenReturn(logger);
            FbnFacebook.Init(activity);
        }
        // A purchase of 5 is logged as 5 US dollars, with one item parameter holding the name.
        FbnFacebook.logPurchase(5, "gems");
        verify(logger).logPurchase(eq(BigDecimal.valueOf(5)), eq(Currency.getInstance("USD")),
                argThat(params -> params.size() == 1 && "gems".equals(params.getString("item"))));
    }

    @Test
    public void shareShowsLinksThroughTheShareDialog() {
        // Every ShareDialog built in this scope is a mock, kept in creation order, so each share
        // call is seen building its own dialog: index 0 for shareUrl, index 1 for
        // PublicWithFriends.
        try (MockedConstruction<ShareDialog> dialogs = mockConstruction(ShareDialog.class)) {
            FbnFacebook.Init(activity);
            ArgumentCaptor<ShareLinkContent> shared = ArgumentCaptor.forClass(ShareLinkContent.class);
            FbnFacebook.shareUrl("https://example.com/level/3");
            verify(dialogs.constructed().get(0)).show(shared.capture());
            assertEquals(Uri.parse("https://example.com/level/3"), shared.getValue().getContentUrl());

            // PublicWithFriends shares the store page for this app's package and carries the
            // message as the quote.
            FbnFacebook.PublicWithFriends("msg");
            verify(dialogs.constructed().get(1)).show(shared.capture());
            assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()), shared.getValue().getContentUrl());
            assertEquals("msg", shared.getValue().getQuote());
        }
    }
}
