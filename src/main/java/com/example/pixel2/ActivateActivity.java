/*
 * Hosts an ActivateFragment in the activate_fragment container of the activity_activate layout.
 */
package com.example.pixel2;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class ActivateActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate);
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.activate_fragment, new ActivateFragment()).commitNow();
        }


    }

}
