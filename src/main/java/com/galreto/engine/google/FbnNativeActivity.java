/*
 * Native activity that loads the Game library and offers static helpers, mostly suffixed JNI,
 * through which native code reaches OBB mounting, asset listing, the pictures path and reflective
 * billing setup. onCreate stores the instance, storage manager and asset manager in static fields,
 * so the helpers that use them depend on it having run. The advertising identifier lives in a
 * static field backed by shared preferences. getIDFA returns what is cached and otherwise starts
 * one GetIDFAAsync, whose result comes back through setIDFA. The screen is kept in immersive full
 * screen, and activity results are passed on to FbnFacebook.
 */
package com.galreto.engine.google;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.galreto.engine.FbnHelper;
import com.galreto.facebook.FbnFacebook;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class FbnNativeActivity extends NativeActivity implements ComponentCallbacks2 {

	private final static String LOG_TAG = "five-bn:java";

	private static GetIDFAAsync _getIDFA;

	private static String IDFA = "";

	private static String _text;

	public static StorageManager strgMgr;
	public static AssetManager assetMgr;
	public static String sObbPath = "";
	public static String sMntPath = "";
	public static boolean mntClbFlag = false;
	static String absPathPictures ="";

	protected static Activity mActivity = null;

	public static Activity getActivity() {
		return mActivity;
	}

	static {
		// A load failure is logged instead of thrown, so class initialization still completes.
		try {
			System.loadLibrary("Game");
		} catch (UnsatisfiedLinkError e) {
			Log.e(LOG_TAG, "INFO: UnsatisfiedLinkError");
			e.printStackTrace();
			if (mActivity != null) {
				mActivity.finish();
			}
		}
	}

	@Override
	public void onTrimMemory(int level) {
		switch (level) {
			case TRIM_MEMORY_RUNNING_MODERATE:
			case TRIM_MEMORY_RUNNING_LOW:
			case TRIM_MEMORY_RUNNING_CRITICAL:
				Log.v(LOG_TAG, "INFO: TRIM_MEMORY_RUNNING_CRITICAL");
				break;
			case TRIM_MEMORY_UI_HIDDEN:
				Log.v(LOG_TAG, "INFO: TRIM_MEMORY_UI_HIDDEN");
				break;
			case TRIM_MEMORY_BACKGROUND:
			case TRIM_MEMORY_MODERATE:
			case TRIM_MEMORY_COMPLETE:
				Log.v(LOG_TAG, "INFO: TRIM_MEMORY_COMPLETE");
				break;
			default:
				Log.v(LOG_TAG, "INFO: TRIM_MEMORY_DEFAULT");
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that getActivity, GetIDFAAsync and androidBillingInitialize can reach this
		// instance.
		mActivity = this;

		strgMgr = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
		assetMgr = getAssets();
		absPathPictures = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_PICTURES;

		hideVirtualButton();
		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		crashlytics.setCrashlyticsCollectionEnabled(true);

		Log.v(LOG_TAG, "FbnNativeActivity->onCreate");
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.v(LOG_TAG, "FbnNativeActivity->onStart");
		// Loads the cached identifier or starts the lookup early; the returned value is not used
		// here.
		getIDFA();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FbnFacebook.GetActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is logged and not passed to super, so the base class's back handling is skipped for
		// it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.v(LOG_TAG, "Back pressed");
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Requests immersive sticky full screen with both system bars hidden, on KitKat or later only.
	 * It reapplies the same flags whenever the system reports the fullscreen bit cleared, for
	 * example after the user swipes the bars in.
	 */
	protected void hideVirtualButton() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
								| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

				final View decorView = getWindow().getDecorView();
				decorView
						.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
							@Override
							public void onSystemUiVisibilityChange(int visibility) {
								// After the flags are reapplied, the next callback sees the bit
								// set and does nothing, so this does not loop.
								if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
									decorView
											.setSystemUiVisibility(
													View.SYSTEM_UI_FLAG_LAYOUT_STABLE
															| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
															| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
															| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
															| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
															| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

								}
							}
						});

			} catch (NullPointerException ex) {
				Log.e(LOG_TAG, "hideVirtualButton", ex);
			}
		}
	}

	/**
	 * Checks the static field first, then the stored preference. With neither, it returns the
	 * empty string and starts the lookup. Because _getIDFA is never reset, the lookup starts only
	 * once per class load, even if it yields nothing.
	 */
	public static String getIDFA() {
		if(IDFA.isEmpty()) {
			String storedIDFA = FbnHelper.getSharedPrefValue("IDFA");
			if(!storedIDFA.isEmpty()) {
				Log.i(LOG_TAG, "cached IDFA: " + storedIDFA);
				IDFA = storedIDFA;
			}
			else {
				if( _getIDFA == null) {
					_getIDFA = new GetIDFAAsync();
					_getIDFA.execute();
				}
			}
		}
		return IDFA;
	}

	/**
	 * Updates the field, persists it under the key IDFA for later getIDFA calls, and sets it as
	 * the Crashlytics user ID.
	 */
	public static void setIDFA(String value){
		IDFA = value;
		FbnHelper.setSharedPrefValue("IDFA", IDFA);

		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		crashlytics.setUserId(IDFA);
	}

	public static void setText(String text) {
		_text = text;
	}

	/**
	 * Turns true after the first OBB state callback of any state, not only after a successful
	 * mount.
	 */
	public static boolean isMountCallbackHappend(){
		return mntClbFlag;
	}

	/**
	 * Returns "error" before onCreate has set the storage manager. Otherwise it returns the mount
	 * path of the OBB last given to mountObbJNI, or null if that OBB is not mounted.
	 */
	public static String getMountedObbPathJNI(){
		if(strgMgr == null) {
			Log.v(LOG_TAG, "FbnNativeActivity getMountedObbPathJNI storageManager is null");
			return "error";
		}

		sMntPath = strgMgr.getMountedObbPath(sObbPath);
		Log.v(LOG_TAG, "FbnNativeActivity getMountedObbPathJNI getMountedObbPath: " + sMntPath);

		return sMntPath;
	}

	public static void mountObbJNI(String rawPath){

		Log.v(LOG_TAG, "FbnNativeActivity mountObbJNI rawPath: " + rawPath);
		// Stored first so that getMountedObbPathJNI later queries the same file. Without a storage
		// manager nothing mounts and mntClbFlag stays false.
		sObbPath = rawPath;
		if(strgMgr != null) {
			strgMgr.mountObb(sObbPath, null, new OnObbStateChangeListener() {
				@Override
				public void onObbStateChange(String path, int state) {
					super.onObbStateChange(path, state);
					Log.v(LOG_TAG, "FbnNativeActivity mountObbJNI onObbStateChange state: " + state);
					if (state == OnObbStateChangeListener.MOUNTED)
						Log.v(LOG_TAG, "FbnNativeActivity mountObbJNI onObbStateChange - OBB mount: successfully mounted");
					mntClbFlag = true;
				}
			});
		}
	}

	static String[] assetsList = null;

	/**
	 * Needs assetMgr from onCreate. Returns the entry names under path, or null if listing fails,
	 * and keeps the array in assetsList.
	 */
	public static String[] getListOfAssetsJNI(String path){
		try {
			assetsList = assetMgr.list(path);
			return assetsList;
		} catch (IOException e) {
			Log.v(LOG_TAG, "FbnNativeActivity getListOfAssetsJNI error getting the list of assets for path: " + path);
		}
		return null;
	}

	public boolean isPackageExisted(String targetPackage){
		List<ApplicationInfo> packages;
		PackageManager pm;
		pm = getPackageManager();
		packages = pm.getInstalledApplications(0);
		for (ApplicationInfo packageInfo : packages) {
			if(packageInfo.packageName.equals(targetPackage))
				return true;
		}
		return false;
	}

	/**
	 * Loads billing by reflection so this compiles without that module. After checking that the
	 * class exists, it invokes the class's static initialize(Activity, String, boolean) with the
	 * current activity. All failures are only logged, so callers cannot tell whether billing
	 * started.
	 */
	public static void androidBillingInitialize(String apiKey, boolean isDebugEnabled) {
		Log.v(LOG_TAG, "androidBillingInitialize apiKey=" + apiKey);
		boolean classExists = FbnHelper.checkClassExistence("com.galreto.android_billing.FBNAndroidBilling");
		if (classExists) {
			if (mActivity != null) {
				try {
					Class<?> c = Class.forName("com.galreto.android_billing.FBNAndroidBilling");
					Method m = c.getMethod("initialize", Activity.class, String.class, boolean.class);
					m.invoke(null, mActivity, apiKey, isDebugEnabled);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.e(LOG_TAG, "androidBillingInitialize - thisActivity is null");
			}
		} else {
			Log.e(LOG_TAG, "androidBillingInitialize - com.galreto.android_billing.FBNAndroidBilling class does not exist");
		}
	}

	public static String getAbsPathPicturesJNI(){
		return absPathPictures;
	}
}
