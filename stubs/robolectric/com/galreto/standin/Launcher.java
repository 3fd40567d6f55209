/*
 * The start of the app under Robolectric, standing in for Android's launcher and for the user:
 * it creates the libraries' content providers as Android would, launches the manifest's launcher
 * activity, grants the storage permission that the splash asks for, follows the intent that the
 * splash fires into the game activity and shows that activity running. Run: see README.md.
 */
package com.galreto.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import com.facebook.internal.FacebookInitProvider;
import com.galreto.engine.google.FbnNativeActivity;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private static void say(String line) {
        System.out.println("[launcher] " + line);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a device has an ANDROID_ID; Robolectric's has none until one is given
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new Random().nextLong()));
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        Robolectric.setupContentProvider(FacebookInitProvider.class, app.getPackageName() + ".FacebookInitProvider");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        say("launcher activity of " + app.getPackageName() + ": " + launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();

        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        say("the splash asks for " + String.join(", ", asked.requestedPermissions) + "; the user grants it");
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

        Intent game = shadowOf(splash).getNextStartedActivity();
        ResolveInfo target = app.getPackageManager().resolveActivity(game, PackageManager.MATCH_DEFAULT_ONLY);
        say("the splash starts action " + game.getAction() + " -> " + target.activityInfo.name
                + "; splash finishing: " + splash.isFinishing());

        Activity running = Robolectric.buildActivity(
                Class.forName(target.activityInfo.name).asSubclass(Activity.class), game).setup().get();
        // the advertising id lookup that the game activity starts ends on the main thread
        for (int i = 0; i < 100 && Engine.last("reciveIDFAAsync") == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        say(running.getClass().getSimpleName() + " is running: "
                + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(running)
                + ", FbnNativeActivity.getActivity() is it: " + (FbnNativeActivity.getActivity() == running)
                + ", pictures at " + FbnNativeActivity.getAbsPathPicturesJNI());
        for (Object[] call : Engine.calls) {
            say("native code heard: " + call[0] + " " + java.util.Arrays.toString(java.util.Arrays.copyOfRange(call, 1, call.length)));
        }
    }
}
