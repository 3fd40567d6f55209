package com.galreto.soundlib;

/**
 * Where sound files are read from: the APK assets, the expansion zip, or a natively mounted OBB.
 */
public enum StoreType {
    ASSETS,
    OBB_ZIP,
    OBB_NATIVE
}
