package com.example.pixel2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (the README's start command): Robolectric stands in for the device. Like the home
 * screen, it asks the package manager for the manifest's MAIN/LAUNCHER activity, starts it by
 * that intent and prints what came up. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        System.out.println("activity: " + activity.getClass().getName());
        if (activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).getSupportFragmentManager().getFragments()
                    .forEach(fragment -> System.out.println("fragment: " + fragment.getClass().getName()));
        }
        String page = shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
        System.out.println("web UI: " + page);
        HttpURLConnection root = (HttpURLConnection) new URL(page + "/").openConnection();
        System.out.println("local server, GET /: " + root.getResponseCode() + " " + root.getContentType()
                + ", " + root.getContentLength() + " bytes");
    }
}
