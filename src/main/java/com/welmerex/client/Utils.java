/*
 * Looks up the running app's own PackageInfo by its package name, with no flags, and hands back
 * only its versionCode; the ad tests compare this number with the versionCode the server sends.
 */
package com.welmerex.client;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {

    /**
     * The versionCode that the manifest gives, or 0 when the package info cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
