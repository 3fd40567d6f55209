/*
 * Stand-ins for the parts of an Android device that Robolectric lacks: NativeActivity's loading of
 * native code (the engine itself is not rebuilt), the app's OBB folder and the mounting of OBB
 * files.
 */
package com.galreto.standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Device {

    /** NativeActivity without its native code: onCreate runs Activity's own onCreate alone. */
    @Implements(NativeActivity.class)
    public static class Native extends ShadowActivity {
        @Implementation
        protected void onCreate(Bundle savedInstanceState) {
            reflector(DirectActivity.class, realActivity).onCreate(savedInstanceState);
        }
    }

    @ForType(Activity.class)
    interface DirectActivity {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }

    /** The app's OBB folder, which Robolectric leaves out: <external storage>/Android/obb/<package>. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ObbFolder extends ShadowContextImpl {
        @RealObject
        private Context context;

        @Implementation
        protected File[] getObbDirs() {
            File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
            dir.mkdirs();
            return new File[]{dir};
        }
    }

    /**
     * OBB mounting: a readable file mounts, under /mnt/obb/<file name>; the listener hears the
     * state on the main thread afterwards, as from the device's storage service.
     */
    @Implements(StorageManager.class)
    public static class Storage extends ShadowStorageManager {
        private static final Map<String, String> mounted = new HashMap<>();

        @Implementation
        protected boolean mountObb(final String rawPath, String key, final OnObbStateChangeListener listener) {
            final File obb = new File(rawPath);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    boolean readable = obb.canRead();
                    if (readable) {
                        synchronized (mounted) {
                            mounted.put(rawPath, "/mnt/obb/" + obb.getName());
                        }
                    }
                    listener.onObbStateChange(rawPath, readable
                            ? OnObbStateChangeListener.MOUNTED : OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT);
                }
            });
            return true;
        }

        @Implementation
        protected String getMountedObbPath(String rawPath) {
            synchronized (mounted) {
                return mounted.get(rawPath);
            }
        }
    }
}
