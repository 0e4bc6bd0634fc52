package com.example.pixel2;

import androidx.fragment.app.Fragment;

/**
 * The activation screen's content: shows the fragment_activate layout.
 */
public class ActivateFragment extends Fragment {

    public ActivateFragment() {
        super(R.layout.fragment_activate);
    }
}
