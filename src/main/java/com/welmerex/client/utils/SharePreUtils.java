/*
 * Keeps two values in the private my_pref preferences file: a flag marking that the first launch
 * has happened and the last advert JSON. Writes use commit, so they finish before the method
 * returns.
 */
package com.welmerex.client.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreUtils {
    private static final String SHAREDPREFERENCES_NAME = "my_pref";
    private static final String KEY_GUIDE_ACTIVITY = "guide_activity";
    private static final String KEY_AD = "KEY_AD";

    /**
     * Returns true only the first time the flag is found unset, setting it at once; className must
     * be non-empty but is not part of the key, so all callers share one flag. A null context or
     * name returns false.
     */
    public static boolean isFirstEnter(Context context, String className) {
        if (context == null || className == null || "".equalsIgnoreCase(className))
            return false;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        boolean entered = sharedPreferences.getBoolean(KEY_GUIDE_ACTIVITY, false);
        if (!entered) {
            sharedPreferences.edit().putBoolean(KEY_GUIDE_ACTIVITY, true).commit();
        }
        return !entered;
    }

    public static void saveAd(Context context, String className, String text) {
        if (context == null || className == null || "".equalsIgnoreCase(className))
            return ;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(KEY_AD, text).commit();
    }

    /**
     * Returns an empty string when nothing is saved, which StartingActivity treats as no advert.
     */
    public static String getAd(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY_AD, "");
    }
}
