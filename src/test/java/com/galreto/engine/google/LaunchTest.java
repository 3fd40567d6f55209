/*
 * Runs Robolectric tests on the launch path and the game activity. The splash asks for storage
 * permission, shows a retry dialog on denial, cancels scheduled local pushes on a cold start, and
 * starts the game when an OBB is readable or the permission is held. The game activity is checked
 * for its setup, the advertising-id lookup and its fallback to ANDROID_ID, OBB mounting, asset
 * listing and the billing start. Tests read results back through Robolectric shadows, logs and
 * Engine's record of native calls.
 */
package com.galreto.engine.google;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galreto.TestHost;
import com.galreto.fbn_push_notifications.FBNLocalPush;
import com.galreto.fivebn.R;
import com.galreto.standin.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private Application app;

    @Before
    public void setUp() {
        app = TestHost.start();
        // Gives every test a non-empty IDFA and no pending lookup. The advertising-id test clears
        // it to "" to make a lookup happen.
        setIdfa("known", null);
    }

    /**
     * Writes the two private static fields directly, bypassing any lookup logic.
     */
    private static void setIdfa(String idfa, Object lookup) {
        ReflectionHelpers.setStaticField(FbnNativeActivity.class, "IDFA", idfa);
        ReflectionHelpers.setStaticField(FbnNativeActivity.class, "_getIDFA", lookup);
    }

    /**
     * Matches a whole log message, across every line ShadowLog has captured so far.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(message));
    }

    /** Whether the splash started the game activity, by its action. */
    private boolean startedGame(Activity splash) {
        // Drains the queue of started intents, so a later call sees only newer starts. A match
        // must also resolve, through the manifest, to FbnNativeActivity.
        for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null; ) {
            if ((app.getPackageName() + ".Game").equals(started.getAction())) {
                assertEquals(FbnNativeActivity.class.getName(), app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
                return true;
            }
        }
        return false;
    }

    private void assertStartsGame(Activity splash) {
        assertTrue(startedGame(splash));
        // The splash is expected to finish itself once the game is started.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launchAsksForStorageAndStartsTheGameWhenGranted() {
        Activity splash = Robolectric.buildActivity(FbnPermissionsSplash.class).setup().get();
        // On create the splash asks for WRITE_EXTERNAL_STORAGE alone and starts nothing until it
        // hears the answer.
        PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertFalse(startedGame(splash));

        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_GRANTED});
        assertStartsGame(splash);
    }

    @Test
    public void coldStartSplashCancelsScheduledLocalPushes() {
        // Schedules two pushes, then nulls FBNLocalPush's static context and prefs as a new
        // process would have them. Creating the splash is expected to cancel every scheduled
        // alarm.
        FBNLocalPush.Initialize(app);
        FBNLocalPush.ShedulePush("T", "B", 5, 7);
        FBNLocalPush.ShedulePush("T", "B", 5, 8);
        ReflectionHelpers.setStaticField(FBNLocalPush.class, "m_context", null);
        ReflectionHelpers.setStaticField(FBNLocalPush.class, "m_sPref", null);
        Robolectric.buildActivity(FbnPermissionsSplash.class).setup();
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void deniedShowsTheDialogWhoseTryAgainAsksAgain() {
        Activity splash = Robolectric.buildActivity(FbnPermissionsSplash.class).setup().get();
        PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        // A denial is expected to open the dialog whose title, message and two buttons come from
        // the app's strings.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_DENIED});

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.app_name), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(app.getString(R.string.permission_denied_text), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app.getString(R.string.permission_close_text), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(app.getString(R.string.permission_tryagain_text), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Try again posts its work to the main looper, so the looper is idled before a new,
        // distinct permission request is expected.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PermissionsRequest again = shadowOf(splash).getLastRequestedPermission();
        assertNotSame(asked, again);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, again.requestedPermissions);
        assertFalse(startedGame(splash));
    }

    @Test
    public void readableObbOrHeldPermissionStartsTheGameWithoutAsking() throws IOException {
        // A one-byte main.1.<package>.obb in the app's OBB folder counts as readable, so no
        // permission is asked. The second half deletes it and grants the permission instead.
        File obb = new File(app.getObbDir(), "main.1." + app.getPackageName() + ".obb");
        Files.write(obb.toPath(), new byte[]{1});
        Activity splash = Robolectric.buildActivity(FbnPermissionsSplash.class).setup().get();
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertStartsGame(splash);

        assertTrue(obb.delete());
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        splash = Robolectric.buildActivity(FbnPermissionsSplash.class).setup().get();
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertStartsGame(splash);
    }

    @Test
    public void gameActivityStarts() {
        // setup runs create, start and resume. The activity is expected to register itself as the
        // static current activity.
        FbnNativeActivity game = Robolectric.buildActivity(FbnNativeActivity.class).setup().get();
        assertSame(game, FbnNativeActivity.getActivity());
        assertTrue(FbnNativeActivity.getAbsPathPicturesJNI().endsWith("/Pictures"));
        // Starting the game is expected to turn on Crashlytics collection in its shared
        // preferences.
        assertTrue(app.getSharedPreferences("com.google.firebase.crashlytics", 0).getBoolean("firebase_crashlytics_collection_enabled", false));
        assertTrue((game.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        // Back is expected to be handled as not consumed.
        assertFalse(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        // Each trim level is expected to write an INFO line, which is read back from ShadowLog.
        game.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        game.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertTrue(logged("INFO: TRIM_MEMORY_UI_HIDDEN"));
        assertTrue(logged("INFO: TRIM_MEMORY_RUNNING_CRITICAL"));
    }

    @Test
    public void advertisingIdFallsBackToAndroidIdAndIsKept() throws Exception {
        // With IDFA "" and no lookup, creating the game starts a background lookup, and getIDFA
        // stays "" until it ends. The lookup is expected to fall back to ANDROID_ID, tell native
        // code once, store the id under "IDFA" in default preferences, and set it as the
        // Crashlytics user id in the session's user-data file.
        setIdfa("", null);
        Robolectric.buildActivity(FbnNativeActivity.class).create();
        assertEquals("", FbnNativeActivity.getIDFA());
        TestHost.await(() -> Engine.last("reciveIDFAAsync") != null);
        assertArrayEquals(new Object[]{TestHost.ANDROID_ID}, Engine.last("reciveIDFAAsync"));
        assertEquals(TestHost.ANDROID_ID, PreferenceManager.getDefaultSharedPreferences(app).getString("IDFA", null));
        File sessions = new File(app.getFilesDir(), ".com.google.firebase.crashlytics.files.v2:" + app.getPackageName() + "/open-sessions");
        TestHost.await(() -> sessions.list() != null && sessions.list().length > 0 && new File(sessions.listFiles()[0], "user-data").exists());
        assertTrue(new String(Files.readAllBytes(new File(sessions.listFiles()[0], "user-data").toPath())).contains(TestHost.ANDROID_ID));

        // Once the id is known, getIDFA returns it without replacing the lookup object.
        Object lookup = ReflectionHelpers.getStaticField(FbnNativeActivity.class, "_getIDFA");
        assertEquals(TestHost.ANDROID_ID, FbnNativeActivity.getIDFA());
        assertSame(lookup, ReflectionHelpers.getStaticField(FbnNativeActivity.class, "_getIDFA"));

        // With the field cleared again, getIDFA is expected to read the stored "IDFA" preference
        // and start no lookup, so native code still heard only once.
        setIdfa("", null);
        assertEquals(TestHost.ANDROID_ID, FbnNativeActivity.getIDFA());
        assertNull(ReflectionHelpers.getStaticField(FbnNativeActivity.class, "_getIDFA"));
        assertEquals(1, Engine.calls("reciveIDFAAsync").size());

        // FbnAsync run by itself is expected to pass the stored id to Flurry as the user id.
        new FbnAsync().execute();
        TestHost.await(() -> logged("Flurry setUserId =" + TestHost.ANDROID_ID));

        // no advertising id and no ANDROID_ID: the lookup ends without an id, and without a crash
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // Also removes the stored id, so the preference fallback cannot supply one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("IDFA").commit();
        setIdfa("", null);
        assertEquals("", FbnNativeActivity.getIDFA());
        TestHost.await(() -> logged("onPostExcute idfa=null"));
        shadowOf(Looper.getMainLooper()).idle();
        // The lookup that ends without an id must not call native code again.
        assertEquals(1, Engine.calls("reciveIDFAAsync").size());
    }

    @Test
    public void nativeHelpers() throws Exception {
        FbnNativeActivity game = Robolectric.buildActivity(FbnNativeActivity.class).setup().get();
        File obb = new File(app.getObbDir(), "main.3." + app.getPackageName() + ".obb");
        Files.write(obb.toPath(), new byte[]{1});
        // Clears the callback flag, mounts the OBB, and idles the main looper so the mount
        // callback can run. The mounted path is expected under /mnt/obb/.
        FbnNativeActivity.mntClbFlag = false;
        FbnNativeActivity.mountObbJNI(obb.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FbnNativeActivity.isMountCallbackHappend());
        assertEquals("/mnt/obb/" + obb.getName(), FbnNativeActivity.getMountedObbPathJNI());

        // The test assets hold a single file, music.ogg, under fbndata.
        assertArrayEquals(new String[]{"music.ogg"}, FbnNativeActivity.getListOfAssetsJNI("fbndata"));
        // Replaces the asset manager with a mock whose list throws. The JNI helper is expected to
        // return null rather than throw.
        FbnNativeActivity.assetMgr = mock(AssetManager.class);
        when(FbnNativeActivity.assetMgr.list("broken")).thenThrow(new IOException("broken"));
        assertNull(FbnNativeActivity.getListOfAssetsJNI("broken"));

        // The app's own package counts as installed; a made-up one does not.
        assertTrue(game.isPackageExisted(app.getPackageName()));
        assertFalse(game.isPackageExisted("com.example.absent"));
    }

    @Test
    public void billingStartConnectsThroughTheGameActivity() {
        // With no game activity, the billing start must not reach native code. Once a game
        // activity exists, the client connects and reports true.
        ReflectionHelpers.setStaticField(FbnNativeActivity.class, "mActivity", null);
        FbnNativeActivity.androidBillingInitialize("key", false);
        assertNull(Engine.last("cppInitializedCallback"));

        Robolectric.buildActivity(FbnNativeActivity.class).setup();
        FbnNativeActivity.androidBillingInitialize("key", false);
        assertArrayEquals(new Object[]{true}, Engine.last("cppInitializedCallback"));
    }
}
