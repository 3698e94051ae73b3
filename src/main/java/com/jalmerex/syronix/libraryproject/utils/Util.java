/*
 * Lazily opens one private preferences store named by StringsConstant and returns it on every
 * later call.
 */
package com.jalmerex.syronix.libraryproject.utils;

import android.content.Context;

import in.divum.shared_prefs.SharedPreferences;

public class Util {
    private static SharedPreferences preferences;

    public static SharedPreferences getPreferences(Context context) {
        // Only the first call's context is used.
        if (preferences == null) {
            preferences = SharedPreferences.getSharedPreferences(context, StringsConstant.SYRONIX_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        }

        return preferences;
    }
}
