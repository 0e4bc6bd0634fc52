/*
 * Shows the activity_vod layout without creating a player or reading intent extras.
 */
package com.example.pixel2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class activity_vod extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod);

    }
}
