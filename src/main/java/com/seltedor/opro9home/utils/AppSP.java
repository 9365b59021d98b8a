/*
 * Lazily creates one process-wide instance over a private preferences file named "app", which
 * reads and writes one int under "server_number".
 */
package com.seltedor.opro9home.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App preferences: the server number picked on the sign-in screen (0 until one is picked).
 */
public class AppSP {
    private static AppSP instance;
    private final SharedPreferences preferences;

    private AppSP(Context context) {
        // Keeping the application context means the singleton never holds on to whichever activity
        // first asked for it.
        preferences = context.getApplicationContext().getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public static AppSP getInstance(Context context) {
        if (instance == null) {
            instance = new AppSP(context);
        }
        return instance;
    }

    public int getServerNumber() {
        return preferences.getInt("server_number", 0);
    }

    public void setServerNumber(int serverNumber) {
        // apply() writes to disk in the background, but later reads through the same preferences
        // see the new value at once.
        preferences.edit().putInt("server_number", serverNumber).apply();
    }
}
