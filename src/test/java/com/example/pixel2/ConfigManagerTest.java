/*
 * Checks that ConfigManager keeps one JSON config in SharedPreferences. The JSON holds the user
 * ID, the Android ID and a timestamp, and a second save replaces the first rather than adding to
 * it.
 */
package com.example.pixel2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    @Test
    public void savedConfigIsReadBackAndALaterSaveOverwritesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a fresh application, so nothing is stored yet and the read
        // returns null.
        assertNull(ConfigManager.getConfigFromSharedPreferences(context));
        ConfigManager.saveConfigToSharedPreferences(context, "user-1", "android-1");
        JSONObject config = new JSONObject(ConfigManager.getConfigFromSharedPreferences(context));
        assertEquals("user-1", config.getString("userID"));
        assertEquals("android-1", config.getString("AndroidID"));
        // The timestamp is stored as "yyyy-MM-dd HH:mm:ss" text, for example four digits, dash,
        // two digits, and so on.
        assertTrue(config.getString("DateTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The stored value is the JSON text itself, kept in the private "MyAppConfig" file under
        // "config_json".
        assertEquals(config.toString(), context.getSharedPreferences("MyAppConfig", Context.MODE_PRIVATE).getString("config_json", null));

        ConfigManager.saveConfigToSharedPreferences(context, "user-2", "android-2");
        assertEquals("user-2", new JSONObject(ConfigManager.getConfigFromSharedPreferences(context)).getString("userID"));
    }
}
