/*
 * Stand-in for the APK Expansion zip library (not served here): only what the sound library
 * calls. It opens main.<version>.<package>.obb from the app's OBB folder.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    /**
     * Returns null when there is no main expansion file; patch files are not looked for.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        File main = new File(ctx.getObbDir(), "main." + mainVersion + "." + ctx.getPackageName() + ".obb");
        return main.isFile() ? new ZipResourceFile(main) : null;
    }
}
