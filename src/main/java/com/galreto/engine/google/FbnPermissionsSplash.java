/*
 * Entry activity that clears pending notifications and then starts the game activity, either at
 * once or after obtaining the write-storage permission. It starts the game when any readable .obb
 * file exists in the app's OBB directory, or when the permission is already held. Otherwise it
 * requests the permission and continues in onRequestPermissionsResult. A denial shows a
 * non-cancelable dialog that either asks again or exits the process. The game is launched by an
 * implicit intent whose action is the package name plus .Game, after which this activity finishes.
 */
package com.galreto.engine.google;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.galreto.fbn_push_notifications.FBNLocalPush;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FbnPermissionsSplash extends AppCompatActivity {

	/**
	 * Request codes passed to requestPermissions; GetManifestPermission maps them to manifest
	 * permission names.
	 */
	public static final int MY_WRITE_EXTERNAL_STORAGE = 1;
	public static final int MY_READ_EXTERNAL_STORAGE = 2;

	/**
	 * Example: for package com.example.app the action becomes com.example.app.Game, so the game
	 * activity needs that action in its intent filter.
	 */
	private static final String INTENT_ACTION_PATTERN = "%s.Game";

	/**
	 * Static, so it is filled once per class load and shared by every instance; only the
	 * write-storage code gets a text.
	 */
	private static Map<Integer, String> mPermissionDeniedText;

	private boolean hasFocus = false;
	private boolean showVirtualButton = false;

	private static String TAG = "five-bn: java";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Failures here are only logged, so a notification problem never blocks the launch.
			FBNLocalPush.Initialize(getApplicationContext());
			FBNLocalPush.ClearAll();
			NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nMgr.cancelAll();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// If the string resource is missing, getString throws after the map is already
			// created, so the map stays empty and the dialog uses its default message.
			if (mPermissionDeniedText == null) {
				mPermissionDeniedText = new HashMap<>();
				mPermissionDeniedText.put(MY_WRITE_EXTERNAL_STORAGE, getResources().getString(GetResourceId("string", "permission_denied_text")));
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		hideVirtualButton();

		// listFiles returns null when the directory cannot be listed, which the check treats like
		// an empty directory.
		File[] files = getApplicationContext().getObbDir().listFiles();
		if(files != null && files.length > 0) {
			for (File f : files) {
				// Matches ".obb" anywhere in the path after its first character, not only at the
				// end.
				if (f.toString().indexOf(".obb") > 0) {

					try {
						// Opening the OBB only succeeds if it is readable without asking for the permission
						BufferedReader br = new BufferedReader(new FileReader(f));
						br.close();
						Log.v(TAG, "WRITE_EXTERNAL_STORAGE granted 1");

						runGameActivity(this);
						// Returning here skips the permission check below, which runs only when no
						// OBB file could be opened.
						return;
					} catch (IOException e) {
						Log.v(TAG, "WRITE_EXTERNAL_STORAGE NOT GRANTED 1 !!!");
					}
				}
			}
		}

		Log.v(TAG, "WRITE_EXTERNAL_STORAGE NOT GRANTED 2 !!!");

		if (CheckPermission(MY_WRITE_EXTERNAL_STORAGE)) {
			Log.v(TAG, "WRITE_EXTERNAL_STORAGE granted 2");
			try {
				runGameActivity(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// If the system dialog is shown, control continues in onRequestPermissionsResult with
			// this same code.
			requestPermission(this, MY_WRITE_EXTERNAL_STORAGE);
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();
		hideVirtualButton();
		resumeIfHasFocus();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d(TAG, "onWindowFocusChanged() hasFocus=" + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		this.hasFocus = hasFocus;
		resumeIfHasFocus();
	}

	/**
	 * Both onResume and a focus gain route through here, and full screen is reapplied only while
	 * the window holds focus.
	 */
	private void resumeIfHasFocus() {
		if (hasFocus) {
			hideVirtualButton();
		}
	}

	/**
	 * Once showVirtualButton is true, this never changes system UI. Nothing in this class sets it.
	 */
	protected void hideVirtualButton() {
		if (showVirtualButton) {
			return;
		}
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
				Log.e(TAG, "hideVirtualButton", ex);
			}
		}
	}

	/**
	 * getIdentifier returns 0 when no resource of that name and type exists, and getString then
	 * throws Resources.NotFoundException.
	 */
	private int GetResourceId(String typeId, String name) {
		return getResources().getIdentifier(name, typeId, getPackageName());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {

		// A cancelled request can deliver empty arrays, so these are rejected before index 0 is
		// read.
		if (permissions == null || permissions.length == 0 || grantResults == null || grantResults.length == 0) {
			Log.e(TAG, "onRequestPermissionsResult collections are empty");
			return;
		}

		Log.d(TAG, "onRequestPermissionsResult " + permissions[0] + " - PERMISSION_GRANTED");

		// Only the write-storage request code is handled; results for any other code are ignored.
		switch (requestCode) {
			case MY_WRITE_EXTERNAL_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted.
					Log.v(TAG, "onRequestPermissionsResult finish proxy activity.");
					try {
						runGameActivity(this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// permission denied.
					ShowPermissoinDeniedDialogue(requestCode, this);
				}
				return;
			}
		}
	}


	/**
	 * Finishing right after starting takes the splash off the back stack, so Back from the game
	 * does not return here.
	 */
	private static void runGameActivity(Activity activity) {
		Intent gameActivityIntent = new Intent();
		gameActivityIntent.setAction(String.format(INTENT_ACTION_PATTERN, activity.getPackageName()));
		activity.startActivity(gameActivityIntent);
		activity.finish();
	}

	/**
	 * Does nothing for unknown codes or when the permission is already granted.
	 */
	private void requestPermission(Activity activity, int myPermission) {
		String permission = GetManifestPermission(myPermission);
		if (permission == null) {
			return;
		}
		if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[]{permission}, myPermission);
		}
	}


	private boolean CheckPermission(int myPermission) {
		String permission = GetManifestPermission(myPermission);
		if (permission == null) {
			return false;
		}

		int permissionCheck = ActivityCompat.checkSelfPermission(this.getBaseContext(), permission); // Check Permission
		return (permissionCheck == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * The dialog cannot be cancelled, so the user must pick a button. Close finishes this activity
	 * and ends the process with System.exit(0). Try again re-requests the same permission, which
	 * loops back through onRequestPermissionsResult.
	 */
	private void ShowPermissoinDeniedDialogue(final int myPermission, final Activity activity) {
		String message = GetPermissionDeniedText(myPermission);
		if (message == null) {
			message = "Permission denied.";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle(activity.getResources().getString(GetResourceId("string", "app_name")));
		builder.setCancelable(false);

		builder.setNegativeButton(activity.getResources().getString(GetResourceId("string", "permission_close_text")),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

						Log.d(TAG, "ShowPermissoinDeniedDialogue - exit application.");

						FbnPermissionsSplash.this.finish();
						System.exit(0);
					}
				});
		builder.setPositiveButton(activity.getResources().getString(GetResourceId("string", "permission_tryagain_text")),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						String permission = GetManifestPermission(myPermission);
						if (permission == null) {
							return;
						}
						ActivityCompat.requestPermissions(activity, new String[]{permission}, myPermission);
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Returns null for codes with no stored text and relies on onCreate having created the map.
	 */
	private static String GetPermissionDeniedText(int myPermission) {
		return mPermissionDeniedText.containsKey(myPermission) ? mPermissionDeniedText.get(myPermission) : null;
	}

	/**
	 * Unknown codes map to null, which callers treat as nothing to request or as a permission not
	 * held.
	 */
	public static String GetManifestPermission(int myPermission) {
		switch (myPermission) {
			case MY_WRITE_EXTERNAL_STORAGE:
				return Manifest.permission.WRITE_EXTERNAL_STORAGE;
			case MY_READ_EXTERNAL_STORAGE:
				return Manifest.permission.READ_EXTERNAL_STORAGE;
			default:
				break;
		}
		return null;
	}
}
