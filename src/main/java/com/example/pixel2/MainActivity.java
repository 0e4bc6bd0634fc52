package com.example.pixel2;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * The launcher screen: hosts the VODFragment (player with the web UI over it).
 */
public class MainActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on first creation; after recreation the fragment manager restores the existing
        // VODFragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_browse_fragment, new VODFragment()).commitNow();
        }
    }
}
