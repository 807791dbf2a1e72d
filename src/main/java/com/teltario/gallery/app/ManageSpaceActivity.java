/*
 * Shows ManageSpaceFragment as a dialog over this otherwise empty activity and logs the activity's
 * create, pause and destroy steps.
 */
package com.teltario.gallery.app;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

public class ManageSpaceActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ManageSpace", "onCreate");
        // Only on a fresh start: after recreation the fragment manager restores the dialog already
        // shown, so showing it again would stack a second copy.
        if (savedInstanceState == null) {
            ManageSpaceFragment manageSpaceFragment = new ManageSpaceFragment();
            manageSpaceFragment.show(getSupportFragmentManager(), "ManageSpaceFragment");
        }
    }

    @Override
    protected void onPause() {
        Log.d("ManageSpace", "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d("ManageSpace", "onDestroy");
        super.onDestroy();
    }
}
