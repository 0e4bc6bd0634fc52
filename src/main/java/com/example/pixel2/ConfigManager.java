/*
 * Saves a small JSON record to private shared preferences and reads it back as a raw string. The
 * record holds a user ID, an Android ID and the current local time. A later save overwrites the
 * earlier one.
 */
package com.example.pixel2;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ConfigManager {

    private static final String CONFIG_KEY = "config_json";
    private static final String PREFS_NAME = "MyAppConfig";

    public static void saveConfigToSharedPreferences(Context context, String userID, String androidID) {
        // Any failure while building or saving is printed and swallowed, so the method returns
        // normally either way.
        try {
            // Create JSON object
            JSONObject configJson = new JSONObject();
            configJson.put("userID", userID);
            configJson.put("DateTime", getCurrentDateTime());
            configJson.put("AndroidID", androidID);

            // Convert JSON object to string
            String configString = configJson.toString();

            // Save JSON string in SharedPreferences
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(CONFIG_KEY, configString);
            // apply writes to disk in the background, but a read made right after already sees the
            // new string.
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getCurrentDateTime() {
        // The pattern has no zone offset, so the stored time is in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return sdf.format(date);
    }

    public static String getConfigFromSharedPreferences(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns null until a first save. Callers must parse the JSON themselves.
        return sharedPreferences.getString(CONFIG_KEY, null);
    }
}
