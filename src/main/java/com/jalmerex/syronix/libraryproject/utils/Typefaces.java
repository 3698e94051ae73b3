/*
 * Loads typefaces from app assets once per asset path and serves later requests from a static,
 * process-wide cache guarded by its own lock.
 */
package com.jalmerex.syronix.libraryproject.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class Typefaces {
    private static final String TAG = "Typefaces";

    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static Typeface get(Context c, String assetPath) {
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(c.getAssets(),
                            assetPath);
                    cache.put(assetPath, t);
                } catch (Exception e) {
                    Log.e(TAG, "Could not get typeface '" + assetPath
                            + "' because " + e.getMessage());
                    // A failed load is logged and nothing is cached, so the next call with the
                    // same path tries again.
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }
}
