/*
 * Resolves sound file names to AssetFileDescriptor objects from a source chosen in Init: for
 * OBB_ZIP the main APK expansion zip of the given version, otherwise the app's bundled assets.
 * mountObb separately asks StorageManager to mount the main OBB file and sets mountedObb when the
 * later callback reports success. All state is static, so the last Init call decides the source
 * for every caller.
 */
package com.galreto.soundlib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.IOException;

public class AssetsManager {

	public static final String LOG_TAG_ = "five-bn:AssetsManager";

    private static AssetManager _am;
    private static ZipResourceFile _expansionFile;
    public static int _obbVersion;
    public static StoreType _storeType;

    public static void Init(Context ctx, StoreType st, int obbVersion){

        _obbVersion = obbVersion;

        _storeType = st;
        if(st == StoreType.OBB_ZIP){
            try {
                // Patch version 0 means only the main expansion file is opened; if this throws,
                // _expansionFile keeps its previous value.
                _expansionFile = APKExpansionSupport.getAPKExpansionZipFile(ctx, _obbVersion, 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else { // ASSETS or OBB_NATIVE
            _am = ctx.getAssets();
        }
    }


    /**
     * Returns null instead of throwing when the file is absent, the chosen source was never
     * opened, or Init has not run, because every exception is caught here.
     */
    public static AssetFileDescriptor getAsfdByName(String filename){
        AssetFileDescriptor ra = null;
        try {
            if(_storeType == StoreType.OBB_ZIP)
                ra = _expansionFile.getAssetFileDescriptor(filename);
            else // ASSETS or OBB_NATIVE
                ra = _am.openFd(filename);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ra;
    }


	public static boolean mountedObb = false;

	public static void mountObb(Context ctx, final int obbVersion){
    	// MOUNT OBB FILE
		final String rawPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + ctx.getPackageName() + "/main." + String.valueOf(obbVersion)+"."+ctx.getPackageName()+".obb";
		StorageManager storageManager = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);

		Log.d(LOG_TAG_, "mountObb rawPath: " + rawPath);

		if (storageManager != null){
			// The null key supplies no decryption key. The listener fires later, so mountedObb is
			// still false when this call returns.
			storageManager.mountObb(rawPath, null, new OnObbStateChangeListener() {
				@Override
				public void onObbStateChange(String rawObbPath, int state) {
					super.onObbStateChange(rawObbPath, state);
					Log.d(LOG_TAG_, "mountObb onObbStateChange state: " + state);
					if (state == OnObbStateChangeListener.MOUNTED) {
						Log.d(LOG_TAG_, "mountObb onObbStateChange - OBB_ZIP mount: successfully mounted");
						mountedObb = true;
					};
				}
			});
		};

    }
}
