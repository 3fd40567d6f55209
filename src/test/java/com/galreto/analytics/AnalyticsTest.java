/*
 * Runs Robolectric tests on the analytics and logging bridges. Firebase Analytics is checked
 * through a mocked static getInstance. Crashlytics custom keys are read back from the keys file
 * the SDK writes. The Flurry builder and static agent are mocked. FbnLogger's output file is read
 * line by line. Each test starts from TestHost.start and a freshly set-up plain Activity.
 */
package com.galreto.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.withSettings;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.galreto.TestHost;
import com.galreto.engine.google.FbnFirebase;
import com.galreto.flurry.FbnFlurry;
import com.galreto.logging.FbnLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Answers;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        // Gives each test a freshly started Firebase, the fixed ANDROID_ID and an empty
        // native-call record.
        app = TestHost.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds a Mockito matcher that accepts a Bundle holding exactly the given key/value pairs.
     * The size check rejects extra keys, so bundleOf("level","3","mode","hard") needs size 2 and
     * both strings. argThat records the matcher and returns a placeholder, so call this only
     * inside a verify argument list.
     */
    private static Bundle bundleOf(String... keyValues) {
        return argThat(bundle -> {
            if (bundle.size() * 2 != keyValues.length) return false;
            for (int i = 0; i < keyValues.length; i += 2) {
                if (!keyValues[i + 1].equals(bundle.getString(keyValues[i]))) return false;
            }
            return true;
        });
    }

    @Test
    public void firebaseAnalyticsGetsUserEventsAndProperties() {
        FirebaseAnalytics analytics = mock(FirebaseAnalytics.class);
        // getInstance is mocked only inside this block, so Init and Start must run here. The later
        // calls outside still reach the mock, which relies on FbnFirebase keeping the instance it
        // got at Init.
        try (MockedStatic<FirebaseAnalytics> edge = mockStatic(FirebaseAnalytics.class)) {
            edge.when(() -> FirebaseAnalytics.getInstance(activity)).thenReturn(analytics);
            FbnFirebase.Init(activity);
            FbnFirebase.Start("user-1");
        }
        verify(analytics).setUserId("user-1");

        FbnFirebase.LogEvent("level_up");
        // An event with no parameters is expected to carry a single value of "1".
        verify(analytics).logEvent(eq("level_up"), bundleOf("value", "1"));
        FbnFirebase.LogEventParams("level_end", "level|3|mode|hard");
        // The parameter string alternates key and value, separated by "|".
        verify(analytics).logEvent(eq("level_end"), bundleOf("level", "3", "mode", "hard"));
        FbnFirebase.LogEventParams("odd", "a|1|b");
        // A trailing key without a value is expected to be dropped: "a|1|b" yields only a=1.
        verify(analytics).logEvent(eq("odd"), bundleOf("a", "1"));

        FbnFirebase.SetUserId("user-2");
        verify(analytics).setUserId("user-2");
        FbnFirebase.SetUserProperty("tier", "gold");
        verify(analytics).setUserProperty("tier", "gold");
    }

    @Test
    public void crashlyticsKeysReachItsKeysFile() throws Exception {
        // Crashlytics is not mocked here. The SDK started by TestHost writes its keys to files in
        // the background.
        FbnFirebase.CrashlyticsLog("a log line");
        FbnFirebase.CrashlyticsSetCustomKey("s", "text");
        FbnFirebase.CrashlyticsSetCustomKey("i", 7);
        FbnFirebase.CrashlyticsSetCustomKey("d", 2.5d);
        FbnFirebase.CrashlyticsSetCustomKey("f", 1.5f);
        FbnFirebase.CrashlyticsSetCustomKey("l", 9000000000L);
        // The open-sessions folder under the app's files directory holds one folder per session.
        // Its first session's "keys" file is read below.
        File sessions = new File(app.getFilesDir(), ".com.google.firebase.crashlytics.files.v2:" + app.getPackageName() + "/open-sessions");
        // A one-element array lets the lambda hand the file's text out of the wait.
        String[] keys = new String[1];
        // The long key is set last. Its value showing up in the file is taken as the sign that the
        // earlier keys were written too.
        TestHost.await(() -> {
            if (sessions.list() == null || sessions.list().length == 0) return false;
            File file = new File(sessions.listFiles()[0], "keys");
            try {
                keys[0] = file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            return keys[0].contains("9000000000");
        });
        // Every value is stored as a JSON string, so int 7 appears as "7" and 2.5d as "2.5".
        for (String key : new String[]{"\"s\":\"text\"", "\"i\":\"7\"", "\"d\":\"2.5\"", "\"f\":\"1.5\""}) {
            assertTrue(keys[0], keys[0].contains(key));
        }
    }

    @Test
    public void flurryBuildsTheAgentOnlyWithAKey() {
        // RETURNS_SELF makes each chained builder call return the same mock, so build can be
        // verified on the first constructed builder.
        try (MockedConstruction<FlurryAgent.Builder> builders = mockConstruction(FlurryAgent.Builder.class,
                withSettings().defaultAnswer(Answers.RETURNS_SELF))) {
            FbnFlurry.Init(activity, "");
            // An empty key is expected to build no agent at all.
            assertTrue(builders.constructed().isEmpty());
            FbnFlurry.Init(activity, "flurry-key");
            verify(builders.constructed().get(0)).build(activity, "flurry-key");
        }
    }

    @Test
    public void flurryDropsEventsBeforeStart() {
        try (MockedStatic<FlurryAgent> agent = mockStatic(FlurryAgent.class)) {
            // With an empty key and no Start yet, neither form of logEvent may reach FlurryAgent.
            FbnFlurry.Init(activity, "");
            FbnFlurry.LogEvent("early");
            FbnFlurry.LogEventParams("early", "a|1");
            agent.verify(() -> FlurryAgent.logEvent(anyString()), never());
            agent.verify(() -> FlurryAgent.logEvent(anyString(), any(Map.class)), never());

            // After Start, events pass through, and the "a|1|b|2" string becomes a two-entry
            // parameter map.
            FbnFlurry.Start("Game", "user-1");
            FbnFlurry.LogEvent("level_up");
            agent.verify(() -> FlurryAgent.logEvent("level_up"));
            FbnFlurry.LogEventParams("level_end", "a|1|b|2");
            Map<String, String> params = new HashMap<>();
            params.put("a", "1");
            params.put("b", "2");
            agent.verify(() -> FlurryAgent.logEvent("level_end", params));

            FbnFlurry.SetUserId("user-2");
            agent.verify(() -> FlurryAgent.setUserId("user-2"));
            // Both spellings of the user-id setter are expected to reach the same
            // FlurryAgent.setUserId.
            FbnFlurry.setUserID("user-3");
            agent.verify(() -> FlurryAgent.setUserId("user-3"));
        }
    }

    @Test
    public void fileLogAppendsInfoAndErrorLines() throws Exception {
        // Removes Timber trees left by earlier tests so the file holds only what this Init plants.
        // The debug and verbose lines below are expected to stay out of the file, which is why
        // exactly three lines are expected.
        Timber.uprootAll();
        FbnLogger.Init(activity, "project");
        FbnLogger.i("Shop", "opened");
        FbnLogger.e("Shop", "failed");
        Timber.tag("Shop").d("a debug line");
        Timber.tag("Shop").v("a verbose line");

        // The log file sits in the app's external files directory, and its lines end in CRLF.
        String[] lines = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "fbnlogger.txt").toPath())).split("\r\n");
        assertEquals(3, lines.length);
        // The first line is Init's own entry: a date-time stamp, then unknown_user because no user
        // id has been set yet.
        assertTrue(lines[0], lines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d;  info;  FbnLogger;  Log is inited - userID = unknown_user;"));
        assertTrue(lines[1], lines[1].endsWith(";  info;  Shop;  opened;"));
        assertTrue(lines[2], lines[2].endsWith(";  error;  Shop;  failed;"));
    }
}
