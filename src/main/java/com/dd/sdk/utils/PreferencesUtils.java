package com.dd.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings stored in the SDK's private preferences file, kept across restarts.
 */
public class PreferencesUtils {
    private static final String PREFERENCE_NAME = "dd_sdk";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the value stored under key, or null if there is none
     */
    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes to disk before returning, so the value is kept even if the process ends
        // right after this call.
        getPreferences(context).edit().putString(key, value).commit();
    }
}
