/*
 * One app-private SharedPreferences file named "preferences", of which AppModule makes one
 * instance. A missing key reads as an empty string, and apply writes to disk in the background
 * while the new value is readable at once.
 */
package mds.dragonlords.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    private final SharedPreferences sharedPreferences;

    public Preferences(Context context) {
        sharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return sharedPreferences.getString(key, "");
    }

    public void putString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }
}
