// Stand-in for in.divum.shared_prefs.SharedPreferences, a small preferences library that no registry serves:
// a named preference file of Android's SharedPreferences, each put written at once.
package in.divum.shared_prefs;

import android.content.Context;

public class SharedPreferences {

    private final android.content.SharedPreferences preferences;

    private SharedPreferences(android.content.SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
        return new SharedPreferences(context.getSharedPreferences(name, mode));
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
